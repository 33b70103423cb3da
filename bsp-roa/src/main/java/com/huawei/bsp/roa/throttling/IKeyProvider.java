package com.huawei.bsp.roa.throttling;

import com.huawei.bsp.roa.common.HttpContext;

/**
 * Gives the caller's key of an identity type, appended to the limiter key of a method.
 */
public interface IKeyProvider {
    /**
     * @return the key of the caller, such as the user name; null counts as ""
     */
    String getAppendKey(HttpContext context, Identity identity);
}
