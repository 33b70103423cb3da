/*
 * Reads and writes per-file metadata in a JSON manifest named manifest.json, kept in either the CA
 * folder or the SSL folder. The public CA and SSL methods only choose the folder and hand off to
 * one private reader and one private writer, and both refuse a manifest that is not in a secure
 * directory. The manifest holds a "filelist" object that maps each file name to a flat object of
 * string keys and values. Saving replaces that file's whole entry and rewrites the full manifest,
 * first creating an empty skeleton when the file is missing.
 */
package com.huawei.aamonitor.cert.mgmt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * mgmt manifest file
 *
 */
public final class CertManifestMgmt {
    private static final String MANIFEST_FILE = "manifest.json";

    private static final String FILE_LIST = "filelist";

    private CertManifestMgmt() {

    }

    /**
     * get ssl manifest
     * @param fileName str
     * @param key str
     * @return str
     * @throws IOException ex
     * @throws FileException ex
     */
    public static String getSslManifest(String fileName, String key) throws IOException, FileException {
        return getManifestValue(CertPathUtil.getSslFolder(), fileName, key);
    }

    /**
     * get ca manifest
     * @param fileName str
     * @param key str
     * @return str
     * @throws IOException ex
     * @throws FileException ex
     */
    public static String getCaManifest(String fileName, String key) throws IOException, FileException {
        return getManifestValue(CertPathUtil.getCaFolder(), fileName, key);
    }

    /**
     * Looks up filelist.<fileName>.<key>. A missing file entry or a missing key yields an empty
     * string, not an error. A missing "filelist" object, or a key that is present with a JSON null
     * value, raises FileException. Example: with {"filelist":{"ca.cer":{"format":"PEM"}}},
     * ("ca.cer","format") returns "PEM" and ("ca_key.pem","keyPass") returns "".
     */
    private static String getManifestValue(String folder, String fileName, String key)
            throws IOException, FileException {
        File file = FileUtils.getFile(folder, MANIFEST_FILE);
        // The check runs on the canonical path, so links and ".." segments are resolved before the
        // secure-directory test.
        if (!AAMSecureFileUtil.isInSecureDir(file.getCanonicalPath())) {
            throw new FileException("manifest not in secure dir");
        }
        String content = FileUtils.readFileToString(file, "UTF-8");
        JSONObject jsonObject = JSONObject.parseObject(content);
        if (!jsonObject.containsKey(FILE_LIST)) {
            throw new FileException("invalid manifest");
        }
        JSONObject fileListJsonObj = jsonObject.getJSONObject(FILE_LIST);
        if (!fileListJsonObj.containsKey(fileName) || !fileListJsonObj.getJSONObject(fileName).containsKey(key)) {
            return "";
        }
        String result = fileListJsonObj.getJSONObject(fileName).getString(key);
        if (result == null) {
            throw new FileException("invalid key");
        }
        return result;
    }

    /**
     * save ca manifest
     * @param fileName file name
     * @param items items
     * @throws FileException ex
     */
    public static void saveCaManifest(String fileName, Map<String, String> items) throws FileException {
        saveOrCreateManifest(CertPathUtil.getCaFolder(), fileName, items);
    }

    /**
     * save ssl manifest
     * @param fileName file name
     * @param items items
     * @throws FileException ex
     */
    public static void saveSslManifest(String fileName, Map<String, String> items) throws FileException {
        saveOrCreateManifest(CertPathUtil.getSslFolder(), fileName, items);
    }

    /**
     * The secure-directory check comes before the existence check, so a skeleton is only ever
     * created inside a secure directory. After createManifest the read always finds "filelist",
     * because the skeleton contains it.
     */
    private static void saveOrCreateManifest(String certPath, String fileName, Map<String, String> items)
            throws FileException {
        File file = FileUtils.getFile(certPath, MANIFEST_FILE);
        if (!AAMSecureFileUtil.isInSecureDir(file)) {
            throw new FileException("not in secure dir");
        }
        if (!AAMFileUtil.exists(file)) {
            createManifest(certPath);
        }
        String content;
        try {
            content = FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            throw new FileException("read content failed, ", ExceptionStackLogger.getCallStack(e));
        }
        JSONObject jsonObject = JSONObject.parseObject(content);
        if (jsonObject == null || !jsonObject.containsKey(FILE_LIST)) {
            throw new FileException("invalid manifest");
        }
        // Copying the items into a fresh object replaces fileName's previous entry entirely rather
        // than merging keys. Keys saved earlier but absent from items are dropped.
        JSONObject storedItems = new JSONObject();
        items.forEach(storedItems::put);
        jsonObject.getJSONObject(FILE_LIST).put(fileName, storedItems);
        // The whole manifest is written back pretty-printed, and WriteMapNullValue keeps keys
        // whose value is null in the output.
        AAMFileUtil.writeStringToFile(certPath, MANIFEST_FILE,
                JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat));
    }

    /**
     * Writes the minimal document {"filelist":{}} so that the FILE_LIST checks pass on a fresh
     * manifest.
     */
    private static void createManifest(String path) throws FileException {
        JSONObject fileListJsonObj = new JSONObject();
        fileListJsonObj.put(FILE_LIST, new JSONObject());
        AAMFileUtil.writeStringToFile(path, MANIFEST_FILE, fileListJsonObj.toJSONString());
    }
}
