package com.huawei.talc.config;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * TalcConfigure talc的配置，读取与woodpecker相同的talcmon_data_policy.cfg，文件修改后重新加载
 */
public final class TalcConfigure {
    private static final String TALC_CONF_FILE = "talcmon_data_policy.cfg";
    private static final OssLog LOGGER = OssLogFactory.getLogger(TalcConfigure.class);
    /**
     * Created eagerly; the file is first read on the first property lookup, not here.
     */
    private static final TalcConfigure INSTANCE = new TalcConfigure();

    private Properties props = new Properties();
    /**
     * Starting as null makes the first load always read the file.
     */
    private String loadedFile = null;
    private long lastModify = 0;

    private TalcConfigure() {
    }

    public static TalcConfigure getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether talc traces spans itself: talc_enable is "1"
     */
    public boolean isTalcEnable() {
        // Only an exact "1" after trimming turns tracing on; "true", a missing key or a missing
        // file leave it off.
        return "1".equals(getProprty("talc_enable", "0"));
    }

    /**
     * @return whether SLA items are recorded: talc_sla_enable is "1"
     */
    public boolean isSlaEnable() {
        return "1".equals(getProprty("talc_sla_enable", "0"));
    }

    public String getEnvName() {
        return getProprty("talc_env_name");
    }

    public String getStageName() {
        return getProprty("talc_stage_name");
    }

    /**
     * @param key key of the policy file
     * @return the trimmed value, or null when the key is absent
     */
    public String getProprty(String key) {
        String value = load().getProperty(key);
        return value == null ? null : value.trim();
    }

    /**
     * @param key key of the policy file
     * @param defaultValue value returned when the key is absent
     * @return the trimmed value or the default
     */
    public String getProprty(String key, String defaultValue) {
        String value = getProprty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Finds the policy file as woodpecker's Config does (the ConfFilePath property, then
     * APP_ROOT/etc/talcmon, then user.dir/etc/talcmon) and reads it again when it changed. A missing
     * file means no keys.
     */
    private synchronized Properties load() {
        // The path is rebuilt on every call, so changing these system properties switches files at
        // the next lookup.
        String confDir = System.getProperty("ConfFilePath");
        if (confDir == null) {
            // APP_ROOT is read as a system property here, not as an environment variable.
            String appRoot = System.getProperty("APP_ROOT");
            String root = appRoot == null ? System.getProperty("user.dir") : appRoot;
            confDir = root + File.separator + "etc" + File.separator + "talcmon";
        }
        File file = new File(confDir, TALC_CONF_FILE);
        // This is 0 when the file is missing, so a missing file caches an empty set until it
        // appears.
        long modified = file.lastModified();
        if (file.getPath().equals(this.loadedFile) && modified == this.lastModify) {
            return this.props;
        }
        Properties ppt = new Properties();
        if (modified != 0) {
            try (InputStream in = new FileInputStream(file)) {
                ppt.load(in);
            } catch (IOException e) {
                LOGGER.error("load talc config {} failed, {}", file, e.getMessage());
                // The old properties and timestamp are kept, so the next call tries the read
                // again.
                return this.props;
            }
        }
        // The new set replaces the old one only after a complete load, so callers never see a
        // partly loaded file.
        this.props = ppt;
        this.loadedFile = file.getPath();
        this.lastModify = modified;
        return this.props;
    }
}
