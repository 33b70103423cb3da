package com.huawei.bsp.roa.provider;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * Parses a Content-Type header value without a JAX-RS runtime.
 */
public final class MediaTypeHeaderDelegate {
    private MediaTypeHeaderDelegate() {
    }

    /**
     * @param contentType "type/subtype;name=value;..."; a missing subtype is "*"
     * @return the media type
     */
    public static MediaType mediaType(String contentType) {
        String[] parts = contentType.split(";");
        // The limit of 2 keeps any further '/' inside the subtype; a null contentType throws a
        // NullPointerException.
        String[] types = parts[0].trim().split("/", 2);
        String subtype = types.length > 1 ? types[1].trim() : MediaType.MEDIA_TYPE_WILDCARD;
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            int idx = parts[i].indexOf('=');
            // Parameters without '=' or with an empty name are dropped; a repeated name keeps the
            // last value.
            if (idx > 0) {
                params.put(parts[i].substring(0, idx).trim(), parts[i].substring(idx + 1).trim());
            }
        }
        return new MediaType(types[0].trim(), subtype, params);
    }
}
