/*
 * Searches for annotations on a class, its superclass chain and its interfaces, depth first.
 * findAnnotation stops at the first match, while findAnnotations collects every match along the
 * same walk. getAnnotation does a plain scan of an array that has already been fetched.
 */
package com.huawei.bsp.roa.util;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AnnotationUtils {
    public static final <A extends Annotation> A findAnnotation(Object obj, Class<A> aClass) {
        if (obj == null) {
            return null;
        }
        return findAnnotation(obj.getClass(), aClass);
    }

    public static final <A extends Annotation> A findAnnotation(Class<?> clazz,
            Class<A> aClass) {
        if (clazz == null) {
            return null;
        }

        // Class.getAnnotation also returns @Inherited annotations from superclasses.
        A annotation = clazz.getAnnotation(aClass);
        if (annotation != null) {
            return annotation;
        }

        // The whole superclass chain, including its interfaces, is searched before this class's
        // own interfaces.
        annotation = findAnnotation(clazz.getSuperclass(), aClass);
        if (annotation != null) {
            return annotation;
        }

        for (Class<?> iface : clazz.getInterfaces()) {
            annotation = findAnnotation(iface, aClass);
            if (annotation != null) {
                return annotation;
            }
        }
        return null;
    }

    public static final <A extends Annotation> Collection<A> findAnnotations(Class<?> clazz,
            Class<A> aClass) {

        List<A> coll = new ArrayList<A>();
        // Order is the class, then its superclass chain, then its own interfaces; an @Inherited
        // annotation, or an interface reached by two paths, can appear more than once.
        allAnnotation(clazz, aClass, coll);
        return coll;
    }

    private static final <T extends Annotation> void allAnnotation(Class<?> clazz,
            Class<T> aClass, Collection<T> coll) {
        if (clazz == null) {
            return;
        }

        T annotation = clazz.getAnnotation(aClass);
        if (annotation != null) {
            coll.add(annotation);
        }

        allAnnotation(clazz.getSuperclass(), aClass, coll);

        for (Class<?> iface : clazz.getInterfaces()) {
            allAnnotation(iface, aClass, coll);
        }
    }

    public static <T> T getAnnotation(Annotation[] anns, Class<T> type) {
        if (anns == null) {
            return null;
        }
        for (Annotation ann : anns) {
            // Needs an exact annotation type match, not a subtype.
            if (ann.annotationType() == type) {
                return type.cast(ann);
            }
        }
        return null;
    }
}
