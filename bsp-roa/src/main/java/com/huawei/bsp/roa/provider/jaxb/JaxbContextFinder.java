/*
 * Caches a JAXBContext per class or per ordered set of classes and hands out a new Marshaller or
 * Unmarshaller from it on each call. Both caches are WeakHashMaps holding WeakReference values, so
 * a context can be garbage-collected and is then quietly rebuilt on the next lookup. Each lookup
 * and insert runs inside a lock on its own map, because WeakHashMap is not thread-safe.
 * Marshallers from either overload have formatted output switched on.
 */
package com.huawei.bsp.roa.provider.jaxb;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Find out JAXBContext according to class.
 */
public class JaxbContextFinder {
    /**
     * Shared by getUnmarshaller and the single-class getMarshaller, so both reuse one context per
     * class; the weak key lets an unloaded class drop out.
     */
    private static Map<Class<?>, WeakReference<JAXBContext>> jaxbContextsCache = new WeakHashMap<>();

    /**
     * Keyed by the class names concatenated in array order, so {A, B} and {B, A} are separate
     * entries.
     */
    private static Map<String, WeakReference<JAXBContext>> jaxbContextsCacheforArray = new WeakHashMap<>();

    /**
     * Get the unmarshaller according to class
     * 
     * @param type class
     * @return Unmarshaller unmarshaller
     * @throws JAXBException JAXBException
     */
    public static Unmarshaller getUnmarshaller(Class<?> type) throws JAXBException {
        synchronized (jaxbContextsCache) {
            JAXBContext jaxc = null;
            WeakReference<JAXBContext> ref = jaxbContextsCache.get(type);
            if (ref != null) {
                // The referent may already have been collected, leaving jaxc null so the context
                // is rebuilt below.
                jaxc = ref.get();
            }
            if (jaxc == null) {
                jaxc = JAXBContext.newInstance(type);
                jaxbContextsCache.put(type, new WeakReference<JAXBContext>(jaxc));
            }
            // A new unmarshaller on every call, since JAXB unmarshallers are not thread-safe while
            // the context is.
            return jaxc.createUnmarshaller();
        }
    }

    /**
     * Overload method, get the marshaller according to class
     * 
     * @param type class
     * @return Marshaller marshaller
     * @throws JAXBException JAXBException
     */
    public static Marshaller getMarshaller(Class<?> type) throws JAXBException {
        synchronized (jaxbContextsCache) {
            Marshaller result = null;
            JAXBContext jaxc = null;
            WeakReference<JAXBContext> ref = jaxbContextsCache.get(type);
            if (ref != null) {
                jaxc = ref.get();
            }
            if (jaxc == null) {
                jaxc = JAXBContext.newInstance(type);
                jaxbContextsCache.put(type, new WeakReference<JAXBContext>(jaxc));
            }
            result = jaxc.createMarshaller();
            // Pretty-prints the XML with line breaks and indentation.
            result.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            return result;
        }
    }

    /**
     * Overload method, get the marshaller according to class
     * 
     * @param type class
     * @return Marshaller marshaller
     * @throws JAXBException JAXBException
     */
    public static Marshaller getMarshaller(Class<?>[] type) throws JAXBException {
        // For com.a.X and com.a.Y the key becomes "com.a.Xcom.a.Y"; an empty array gives the empty
        // string.
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < type.length; i++) {
            strBuilder.append(type[i].getName());
        }
        String keyValue = strBuilder.toString();
        synchronized (jaxbContextsCacheforArray) {
            Marshaller result = null;
            JAXBContext jaxc = null;
            WeakReference<JAXBContext> ref = jaxbContextsCacheforArray.get(keyValue);
            if (ref != null) {
                jaxc = ref.get();
            }
            if (jaxc == null) {
                // One context that knows all the classes in the array.
                jaxc = JAXBContext.newInstance(type);
                jaxbContextsCacheforArray.put(keyValue, new WeakReference<JAXBContext>(jaxc));
            }
            result = jaxc.createMarshaller();
            result.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            return result;
        }
    }
}
