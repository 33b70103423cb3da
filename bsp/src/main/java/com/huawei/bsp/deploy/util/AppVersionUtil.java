/*
 * Eager singleton: the file is parsed once when the class initializes, while each lookup reads the
 * process name from the environment anew.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.constanst.FwConstanst.Env;
import com.huawei.bsp.deploy.exception.DeployException;
import com.huawei.bsp.deploy.model.ResourceMeta;

import java.io.File;
import java.util.Locale;

/**
 * The app version file of the current process, $APP_ROOT/appversion.json, loaded once.
 */
public final class AppVersionUtil {
    private static final AppVersionUtil INSTANCE = new AppVersionUtil();

    private AppVersionJson appVersionJson;

    private AppVersionUtil() {
        String appRoot = SystemUtil.getenv(Env.APP_ROOT);
        // A null APP_ROOT passes a null path on; a DeployException leaves the field null, after
        // which every lookup returns null.
        try {
            appVersionJson = new AppVersionJson(appRoot == null ? null : appRoot + File.separator + "appversion.json");
        } catch (DeployException e) {
            appVersionJson = null;
        }
    }

    public static AppVersionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The resource of that name of this process (PROCESS_INSTANCE_ID), or null.
     */
    public ResourceMeta getResourceMeta(String resourceName) {
        String processName = new SystemEnvVariablesImpl().getProcessName();
        if (appVersionJson == null || processName == null || resourceName == null) {
            return null;
        }
        // Stored resource names are matched in lower case, so lowering here lets callers pass
        // WoodpeckerAgent and still find woodpeckeragent.
        return appVersionJson.getResourceMeta(processName, resourceName.toLowerCase(Locale.ENGLISH));
    }
}
