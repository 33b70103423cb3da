package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.constanst.FwConstanst.Env;

/**
 * The deploy environment of the current process, read from the variables named in FwConstanst.Env.
 */
public class SystemEnvVariablesImpl {
    /**
     * Each getter reads its variable again on every call and returns null when the variable is not
     * set.
     */
    public String getUdsRoot() {
        return SystemUtil.getenv(Env.UDS_ROOT);
    }

    public String getOssuserUdsRoot() {
        return SystemUtil.getenv(Env.UDS_ROOT_OSSUSER);
    }

    public String getProcessName() {
        return SystemUtil.getenv(Env.PROCESS_INSTANCE_ID);
    }

    public String getAppName() {
        return SystemUtil.getenv(Env.APP_NAME);
    }

    public String getNodeId() {
        return SystemUtil.getenv(Env.NODE_ID);
    }
}
