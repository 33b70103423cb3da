/*
 * Static helpers that close a resource while discarding any IOException, and zero in place the
 * bytes held in a key's declared "key" field through reflection. Each catches its listed
 * exceptions and returns normally, so callers get no sign whether the close or the wipe happened.
 */
package com.huawei.bsp.encrypt.cbb;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.Key;
import java.security.PrivilegedAction;

public class CommonUtil {
    private static void pass(){}

    /**
     * close
     * 
     * @param object Closeable
     */
    public static void close(Closeable object) {
        // A null argument is skipped, so callers can pass a resource that may never have been
        // opened.
        if (object != null) {
            try {
                object.close();
            } catch (IOException e) {
                pass();
            }
        }
    }

    /**
     * clearSecret
     * 
     * @param secret secret
     */
    public static void clearSecret(Key secret) {
        try {
            // getDeclaredField searches only the key's own runtime class, so a key whose byte
            // array sits in a superclass or under another name gives NoSuchFieldException and
            // nothing is wiped.
            final Field valueFieldOfSecret = secret.getClass().getDeclaredField("key");
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    // 启动私有值读取
                    valueFieldOfSecret.setAccessible(true);
                    return null;
                }
            });
            byte[] keyValue = (byte[]) valueFieldOfSecret.get(secret);
            // 进行内存擦除
            int len = keyValue.length;
            for (int i = 0; i < len; i++) {
                keyValue[i] = 0;
            }
        } catch (NoSuchFieldException e) {
            pass();
        } catch (SecurityException e) {
            pass();
        } catch (IllegalArgumentException e) {
            pass();
        } catch (IllegalAccessException e) {
            pass();
        }
    }
}
