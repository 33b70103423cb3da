/*
 * Holds one span key-value annotation with its type; the three fields can only be set, since the
 * class offers no getters.
 */
package com.huawei.talc.bean;

/**
 * BinaryAnnotation span的扩展信息，一个键值对
 */
public class BinaryAnnotation {
    private String key;

    private String value;

    private String annotationType;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAnnotationType(String annotationType) {
        this.annotationType = annotationType;
    }
}
