package com.huawei.bsp.roa.util;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * Checks the rights of a caller; the class URLAuthFilter loads needs a public no-argument
 * constructor.
 */
public interface Authentication {
    /**
     * @param operationIds operations guarding the requested URL
     * @param roles the caller's roles (header x-user-roles), may be null
     * @return one flag per operation id, true when the roles grant it
     * @throws ServiceException when the authentication service is not available
     */
    boolean[] auth(String[] operationIds, String roles) throws ServiceException;
}
