/*
 * Locates and loads the tracker policy properties file and the feature XML directory, reloading
 * only when a file's modification time changes. loadConfig resolves the directory from the
 * ConfFilePath system property, else APP_ROOT, else the working directory; loadFileList compares
 * timestamps; loadFile merges the properties into props and pushes each *_enable flag into
 * WoodpeckerTrackerFactory. loadFeatureConfig resolves a pub/features directory the same way.
 * fileDir then picks a file ending in trace_feature.xml, passes its path to ParseFeatureConfig and
 * records its timestamp in CONFIG_MAP.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.woodpecker.util.FileLoadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class Config {
    private static final String TALC_CONF_FILE = "talcmon_data_policy.cfg";
    private static final String PUB = "pub";
    private static final String FEATURE = "features";
    /**
     * Static, so it is shared by every Config instance: it maps each checked feature file path to
     * the last modification time seen for it.
     */
    private static final Map<String, Long> CONFIG_MAP = new ConcurrentHashMap<>();
    private static final OssLog LOGGER = OssLogFactory.getLogger(Config.class);
    /**
     * Created on the first load and kept across reloads; loadFile only puts entries, so a key
     * removed from the file keeps its earlier value here.
     */
    private Properties props = null;
    /**
     * Per-instance timestamp of the last policy file load; 0 means no load has happened yet.
     */
    private long lastModify = 0;

    /**
     * load talc-config
     *
     * @return boolean
     */
    public boolean loadConfig() {
        // folder
        String confDir = System.getProperty("ConfFilePath");
        // Only null counts as unset here, so an empty ConfFilePath is used as the directory; e.g.
        // with APP_ROOT=/opt/app the file becomes /opt/app/etc/talcmon/talcmon_data_policy.cfg.
        if (confDir == null) {
            String appRoot = System.getProperty("APP_ROOT");
            if (appRoot == null) {
                confDir = System.getProperty("user.dir") + File.separator + "etc" + File.separator + "talcmon";
            } else {
                confDir = appRoot + File.separator + "etc" + File.separator + "talcmon";
            }
        }
        String talcConfFile = FileLoadUtil.checkFilePath(confDir + File.separator + TALC_CONF_FILE);

        // The result is true when the file is missing or unchanged; it is false only when reading
        // the file fails.
        return loadFileList(talcConfFile);
    }

    /**
     * load feature-config
     *
     * @return boolean true
     */
    public boolean loadFeatureConfig() {
        // folder
        String confDir = System.getProperty("ConfFilePath");
        // Unlike loadConfig, an empty ConfFilePath is treated the same as an unset one.
        if (StringUtils.isEmpty(confDir)) {
            String appRoot = System.getProperty("APP_ROOT");
            if (appRoot == null) {
                confDir = System.getProperty("user.dir") + File.separator + PUB + File.separator + FEATURE;
            } else {
                confDir = appRoot + File.separator + PUB + File.separator + FEATURE;
            }
        }

        File file = new File(confDir);
        return fileDir(file);
    }

    /**
     * direction
     * @param dir file direction
     * @return boolean
     */
    public boolean fileDir(File dir){
        // 列出file路径下所有文件和路径
        File[] files = dir.listFiles();
        // Stays empty when no file matches, so filePath becomes the directory plus a trailing
        // separator; if several files match, the last one in listing order wins.
        String realFileName = "";

        if (files != null){
            for (File file : files) {
                if (file.length() == 0) {
                    LOGGER.error("The directory does not exist or is not a directory");
                }
                // A subdirectory goes through a full recursive call that does its own parsing and
                // CONFIG_MAP update; its boolean result is not used here.
                if (file.isDirectory()) {
                    // 递归调用
                    fileDir(file);
                }
                if (file.isFile()) {
                    // 如果以trace_feature.xml结尾
                    String fileName = file.getName();
                    if (fileName.endsWith("trace_feature.xml")) {
                        realFileName = fileName;
                    }
                }
            }
        }
        String filePath = dir + File.separator + realFileName;
        // The checked path is what gets recorded in CONFIG_MAP, while ParseFeatureConfig receives
        // the unchecked filePath.
        String featureConfigFile = FileLoadUtil.checkFilePath(filePath);
        ParseFeatureConfig.parseFeatureInfo(filePath);

        List<String> fileConfigList = new ArrayList<>();
        fileConfigList.add(featureConfigFile);
        return loadFeatureConfigList(fileConfigList);
    }

    /**
     * loadFeatureConfigList
     *
     * @param fileList file List
     * @return boolean
     */
    public boolean loadFeatureConfigList(List<String> fileList) {
        // Only records timestamps: new or changed files get their current lastModified stored,
        // missing files are skipped, and the method returns true in every case.
        long lastModifyTemp;
        for (String fileName : fileList) {
            File doc = new File(fileName);

            if (doc.exists()) {
                lastModifyTemp = doc.lastModified();
                // 已配置成功
                if (CONFIG_MAP.containsKey(fileName)) {
                    if (lastModifyTemp != CONFIG_MAP.get(fileName)) {
                        CONFIG_MAP.put(fileName, lastModifyTemp);
                    }
                    continue;
                } else {
                    CONFIG_MAP.put(fileName, lastModifyTemp);
                }
            }
        }
        return true;
    }

    /**
     * loadFileList
     *
     * @param file 配置文件路径
     * @return boolean
     */
    private boolean loadFileList(String file) {
        boolean result = true;
        File doc = new File(file);

        if (doc.exists()) {
            // 本次修改时间不等于上次修改时间，才重新加载配置
            if (lastModify != doc.lastModified()) {
                // The timestamp is stored before reading, so a failed read is not retried until
                // the file changes again.
                lastModify = doc.lastModified();

                result = loadFile(file);
            }
        }
        return result;
    }

    /**
     * loadFile
     *
     * @param confFile 配置文件路径
     * @return boolean
     */
    private boolean loadFile(String confFile) {
        if (props == null) {
            props = new Properties();
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(confFile);
            // Parsing goes into a temporary Properties first, so a read that fails partway leaves
            // props without entries from this attempt.
            Properties ppt = new Properties();
            ppt.load(fis);
            for (Map.Entry entry : ppt.entrySet()) {
                props.put(entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            // Returning here skips the flag updates below, so the tracker switches keep their
            // previous values.
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    fis = null;
                }
            }
        }

        // A flag is on only when its trimmed value equals "1"; a missing key defaults to "0".
        // Example: "db_enable=1 " trims to "1" and enables it, while "true" disables it.
        WoodpeckerTrackerFactory.setIsEnableTracker("1".equals(getProprty("global_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableDBTracker("1".equals(getProprty("db_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableRedisTracker("1".equals(getProprty("redis_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableJaxTracker("1".equals(getProprty("jax_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableHofsTracker("1".equals(getProprty("hofs_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableWatchTracker("1".equals(getProprty("watch_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableMqTracker("1".equals(getProprty("mq_enable", "0")));
        return true;
    }

    /**
     * getProprty
     *
     * @param key from talc's config
     * @param defaultValue value returned when the key is absent
     * @return String
     */
    private String getProprty(String key, String defaultValue) {
        // props is null only until the first successful loadFile.
        if (props != null) {
            return props.getProperty(key, defaultValue).trim();
        }
        return defaultValue;
    }
}
