/*
 * Loads an application version JSON file into maps of databases and processes. The constructor
 * reads the file with retries and then fills the databases map from arrays under databases, keyed
 * by dbName, and the processes map from the fields under processes, keyed by field name. Each
 * process gathers MQ addresses, UDS resources and other ip/port endpoints. The getters only read
 * these maps or the root node, and the maps stay empty when loading fails.
 */
package com.huawei.bsp.deploy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.constanst.FwConstanst.APPVERSION;
import com.huawei.bsp.deploy.exception.DeployException;
import com.huawei.bsp.deploy.model.Database;
import com.huawei.bsp.deploy.model.IpPortPair;
import com.huawei.bsp.deploy.model.ProcessInfo;
import com.huawei.bsp.deploy.model.ResourceMeta;
import com.huawei.bsp.deploy.model.ResourceTemp;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.Json.JsonReader;
import com.huawei.bsp.util.Json.JsonReaderImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppVersionJson {

    private static final OssLog LOGGER = OssLogFactory.getLogger(AppVersionJson.class);

    private static final JsonReader READER = new JsonReaderImpl();

    /**
     * Environment variable read in converResource; when it equals MANAGER_TENANT_NAME every
     * resource uses the plain UDS root.
     */
    private static final String TENANT_NAME = "TENANT_NAME";

    private static final String MANAGER_TENANT_NAME = "manager";

    private static final String LOCI = "loci";

    /**
     * Stays null when the path is null, the file cannot be read or every attempt fails.
     */
    private JsonNode rootNode = null;

    /**
     * A later entry with the same dbName replaces the earlier one.
     */
    private Map<String, Database> databases = new ConcurrentHashMap<String, Database>();

    private Map<String, ProcessInfo> processes = new ConcurrentHashMap<String, ProcessInfo>();

    /**
     * Reads at most five times, pausing one second after each IOException; a successful read ends
     * the loop, and the maps are filled only if a root node was obtained. A null path, or a file
     * that is missing, not a regular file or unreadable, leaves the object empty without throwing.
     */
    public AppVersionJson(String appVersionJsonPath) throws DeployException {
        if (null == appVersionJsonPath) {
            return;
        }
        File file = new File(appVersionJsonPath);
        if (file.exists() && file.isFile() && file.canRead()) {
            boolean successed;
            for (int count = 0; count < 5; count++) {
                successed = true;
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    rootNode = mapper.readTree(file);
                } catch (IOException e) {
                    LOGGER.error("Get json rootNode fail and retry {}", count);
                    successed = false;
                    try {
                        // An interrupt during the pause is logged and the next attempt still runs.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        LOGGER.error("Get json rootNode fail and Interrupted");
                    }
                }
                if (rootNode != null || successed) {
                    break;
                }
            }
            if (rootNode == null) {
                return;
            }
            init();
        } else {
            LOGGER.error(file.getName() + "is not exists or can not read. Please check file name and its permission.");
        }
    }

    private void init() {
        initDatabases();
        initProcesses();
    }

    /**
     * Expects databases to hold named arrays of objects; elements without dbName are skipped and
     * the rest are built by getDbObject.
     */
    private void initDatabases() {
        JsonNode dbsNode = rootNode.get(APPVERSION.DATABASES);
        if (dbsNode == null) {
            LOGGER.warn("databases is empty");
        } else {
            Iterator<String> fieldNames = dbsNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode dbArraysNode = dbsNode.get(fieldName);
                if (dbArraysNode == null) {
                    LOGGER.error(fieldName + "is empty");
                    return;
                } else {
                    Iterator<JsonNode> elements = dbArraysNode.elements();
                    while (elements.hasNext()) {
                        String strMapKey;
                        JsonNode dbNode = elements.next();
                        if (dbNode != null) {
                            strMapKey = null;
                            if (dbNode.get("dbName") != null) {
                                strMapKey = dbNode.get("dbName").asText();
                                Database dbase = getDbObject(dbNode, strMapKey);
                                databases.put(strMapKey, dbase);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each field of processes becomes one ProcessInfo named after that field.
     */
    private void initProcesses() {
        JsonNode processesNode = rootNode.get(APPVERSION.PROCESSES);
        if (processesNode == null) {
            LOGGER.warn("processes is empty.");
        } else {
            Iterator<String> fieldNames = processesNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode processNode = processesNode.get(fieldName);
                if (processNode != null) {
                    ProcessInfo processInfo = getProcessObject(processNode, fieldName);
                    processes.put(fieldName, processInfo);
                }
            }
        }
    }

    /**
     * Needs a loaded root with a fileVersion field; otherwise a null node is dereferenced and a
     * NullPointerException follows.
     */
    public String getFileVersion() {
        return rootNode.get(APPVERSION.FILE_VERSION).asText();
    }

    public Database getDatabase(String name) {
        return databases.get(name);
    }

    /**
     * Returns a read-only view of the map values, or a new mutable empty list when no database was
     * loaded.
     */
    public Collection<Database> getAllDataBase() {
        if (databases.size() > 0) {
            return Collections.unmodifiableCollection(databases.values());
        } else {
            return new LinkedList<>();
        }
    }

    public ProcessInfo getProcessInfo(String processName) {
        if (null == processName) {
            LOGGER.error("the param processName is null");
            return null;
        }
        return processes.get(processName);
    }

    /**
     * Null for an unknown process; getProcessObject registers resources under lower-cased names.
     */
    public ResourceMeta getResourceMeta(String processName, String resourceName) {
        if (null == processes.get(processName)) {
            return null;
        }
        return processes.get(processName).getResourceMeta(resourceName);
    }

    /**
     * dbInstanceName receives the dbName text, so both hold the same value. Every listed key must
     * be present, since get returns null for a missing one and the next call then throws; port is
     * read with asInt.
     */
    private Database getDbObject(JsonNode dbNode, String dbInstanceName) {
        Database db = new Database();
        db.setDbInstanceName(dbInstanceName);
        db.setDbName(dbNode.get("dbName").asText());
        db.setType(dbNode.get("type").asText());
        db.setServerName(dbNode.get("serverName").asText());
        db.setPort(dbNode.get("port").asInt());
        db.setUser(dbNode.get("user").asText());
        db.setXxx(dbNode.get("passwd").asText());
        return db;
    }

    /**
     * MQ becomes an address list, and each uds element becomes a resource registered under its
     * English lower-case name.
     */
    private ProcessInfo getProcessObject(JsonNode processNode, String processName) {
        ProcessInfo info = new ProcessInfo();
        info.setName(processName);
        Iterator<String> fieldNames = processNode.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            if ("MQ".equals(fieldName)) {
                info.setMQAddress(getProcessMQAddress(processNode));
                continue;
            }
            if ("uds".equals(fieldName)) {
                for (int i = 0; i < processNode.get(fieldName).size(); ++i) {
                    ResourceMeta resourceMeta = getResourceInfo(processNode, i);
                    // An element that fails conversion comes back as null and is left out.
                    if (resourceMeta != null) {
                        info.setResourceMeta(resourceMeta.getName().toLowerCase(Locale.ENGLISH), resourceMeta);
                    }
                }
                continue;
            }
            // Only object fields other than MQ, uds and loci are read as ip/port endpoints.
            if (LOCI.equals(fieldName) || !processNode.get(fieldName).isObject()) {
                continue;
            }
            String ip = processNode.get(fieldName).get("ip").asText();
            String port = processNode.get(fieldName).get("port").asText();
            info.setValue(fieldName, ip, port);
        }
        return info;
    }

    /**
     * MQ may be a single object or an array of objects, each giving ip and port as text; the list
     * is empty when MQ is absent or an empty array.
     */
    private List<IpPortPair> getProcessMQAddress(JsonNode processNode) {
        List<IpPortPair> mqAddress = new ArrayList<>();
        JsonNode mqNode = processNode.get("MQ");
        if (mqNode == null) {
            LOGGER.error("Get MQ Node fail");
            return mqAddress;
        }
        if (mqNode.isArray()) {
            Iterator<JsonNode> mqElements = mqNode.elements();
            while (mqElements.hasNext()) {
                JsonNode mqElement = mqElements.next();
                if (mqElement != null) {
                    String ip = mqElement.get("ip").asText();
                    String port = mqElement.get("port").asText();
                    mqAddress.add(new IpPortPair(ip, port));
                }
            }
        } else {
            String ip = mqNode.get("ip").asText();
            String port = mqNode.get("port").asText();
            mqAddress.add(new IpPortPair(ip, port));
        }
        return mqAddress;
    }

    /**
     * Any failure while binding the element to ResourceTemp or building the meta is logged and
     * turned into null.
     */
    private ResourceMeta getResourceInfo(JsonNode processNode, int udsIndex) {
        try {
            return converResource(READER.readValue(processNode.get("uds").get(udsIndex), ResourceTemp.class));
        } catch (Exception e) {
            LOGGER.error("didn't find valid resource in appVersion file of {}");
        }
        return null;
    }

    /**
     * The UDS path joins the chosen root, the platform file separator and the resource path.
     * getUdsRoot serves the manager tenant and the two named agents, matched case-insensitively;
     * every other resource uses getOssuserUdsRoot.
     */
    private ResourceMeta converResource(ResourceTemp resourceTemp) {
        SystemEnvVariablesImpl systemEnvVariablesImpl = new SystemEnvVariablesImpl();

        if (MANAGER_TENANT_NAME.equals(SystemUtil.getenv(TENANT_NAME))
            || "woodpeckeragent".equalsIgnoreCase(resourceTemp.getName())
            || "serviceawarewatchagent".equalsIgnoreCase(resourceTemp.getName())) {
            return ResourceMeta.builder()
                    .uds(systemEnvVariablesImpl.getUdsRoot() + File.separator + resourceTemp.getPath())
                    .name(resourceTemp.getName()).build();
        }
        return ResourceMeta.builder()
                .uds(systemEnvVariablesImpl.getOssuserUdsRoot() + File.separator + resourceTemp.getPath())
                .name(resourceTemp.getName()).build();
    }
}
