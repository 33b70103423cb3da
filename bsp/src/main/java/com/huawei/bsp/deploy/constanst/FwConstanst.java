/*
 * Holds string constants in two nested groups. Env collects key names, most of them equal to their
 * constant names. APPVERSION holds the top-level field names of the application version JSON,
 * which AppVersionJson reads for the file version, databases and processes.
 */
package com.huawei.bsp.deploy.constanst;

public final class FwConstanst {

    public static class Env {

        public static final String OSS_ROOT = "OSS_ROOT";

        public static final String APP_ROOT = "APP_ROOT";

        public static final String SSL_ROOT = "SSL_ROOT";

        public static final String OSS_PUB_ROOT = "OSS_PUB_ROOT";

        public static final String OSS_SYSCONF_ROOT = "OSS_SYSCONF_ROOT";

        /**
         * The value has a leading underscore and no _PATH suffix, so it differs from the
         * constant's name; the next two follow the same pattern.
         */
        public static final String APP_LOG_DIR_PATH = "_APP_LOG_DIR";

        public static final String APP_TMP_DIR_PATH = "_APP_TMP_DIR";

        public static final String APP_SHARE_DIR_PATH = "_APP_SHARE_DIR";

        public static final String APP_CONF_FILE = "APP_CONF_FILE";

        public static final String RUNTIME_CENTER_PATH = "RUNTIME_CENTER_PATH";

        public static final String KERNEL_RTSP_PATH = "KERNEL_RTSP_PATH";

        public static final String THIRD_PART_PATH = "THIRD_PART_PATH";

        public static final String LOCALHOST_FLOATSERVERNAME = "LOCALHOST_FLOATSERVERNAME";

        public static final String APP_VERSION = "APP_VERSION";

        public static final String APP_NAME = "APP_NAME";

        public static final String NODE_ID = "NODE_ID";

        public static final String OSS_LANG = "OSS_LANG";

        public static final String PID_FILE = "PID_FILE";

        public static final String REGION_NAME = "REGION_NAME";

        public static final String UDS_ROOT = "UDS_ROOT";

        public static final String UDS_ROOT_OSSUSER = "UDS_ROOT_OSSUSER";

        public static final String PROCESS_INSTANCE_ID = "PROCESS_INSTANCE_ID";
    }

    /**
     * Keys looked up directly on the root JSON node.
     */
    public static final class APPVERSION {
        public static final String FILE_VERSION = "fileVersion";
        public static final String DATABASES = "databases";
        public static final String PROCESSES = "processes";
        public static final String RESOURCE = "resources";
    }
}
