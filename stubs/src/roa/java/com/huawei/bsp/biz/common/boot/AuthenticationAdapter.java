/*
 * Stand-in for the sign-in/role service adapter (outside code that no registry serves), the default
 * Authentication of URLAuthFilter. It implements bsp-roa's Authentication, so bsp-roa compiles this folder
 * as an extra source root. Only the members that this project calls are here.
 */
package com.huawei.bsp.biz.common.boot;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.Authentication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Grants operations by role from $APP_ROOT/etc/framework/roles.properties: each line is
 * role=operationId,operationId,... ("*" grants all). Without the file the service is not available.
 */
public class AuthenticationAdapter implements Authentication {
    @Override
    public boolean[] auth(String[] operationIds, String roles) throws ServiceException {
        Properties grants = new Properties();
        try (InputStream in = new FileInputStream(DefaultEnvUtil.getAppRoot() + "/etc/framework/roles.properties")) {
            grants.load(in);
        } catch (IOException e) {
            throw new ServiceException("auth service not available: " + e.getMessage());
        }
        boolean[] result = new boolean[operationIds.length];
        for (String role : roles == null ? new String[0] : roles.split(",")) {
            List<String> ops = Arrays.asList(grants.getProperty(role.trim(), "").split(","));
            for (int i = 0; i < operationIds.length; i++) {
                result[i] |= ops.contains("*") || ops.contains(operationIds[i]);
            }
        }
        return result;
    }
}
