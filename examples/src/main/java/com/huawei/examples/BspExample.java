/*
 * Creates the files key management needs, if missing, then signs and verifies text under
 * datasign_local. It classifies two local times on a daylight-saving switch day in Berlin and
 * reads database and process entries from a temporary app-version JSON.
 */
package com.huawei.examples;

import com.huawei.bsp.as.time.DaylightTimeUtil;
import com.huawei.bsp.deploy.util.AppVersionJson;
import com.huawei.bsp.encrypt.cbb.CipherManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

/**
 * bsp: key management on a new key store under $CIPHER_ROOT, a DST switch day, an app-version
 * file.
 */
public class BspExample {
    public static void main(String[] args) throws Exception {
        Path keyStore = Path.of(System.getenv("CIPHER_ROOT"), "master", "master.ksf");
        Path env = Path.of(System.getenv("APP_ROOT"), "envs", "env.properties");
        // Existing files are left as they are, so a key store from a previous run keeps its keys.
        for (Path file : new Path[]{keyStore, env}) {
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
        }
        char[] text = "hello audit".toCharArray();
        byte[] mac = CipherManager.getInstance().hmacByteV2(text, "datasign_local");
        System.out.println("HMAC of 'hello audit': " + mac.length + " bytes");
        // The same text verifies and the text with one extra character does not.
        System.out.println("verify same text: " + CipherManager.getInstance().hmacVerifyV2(mac, text, "datasign_local"));
        System.out.println("verify other text: "
            + CipherManager.getInstance().hmacVerifyV2(mac, "hello audit!".toCharArray(), "datasign_local"));

        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        // Two wall-clock times an hour apart on the switch day; getTime lists the instants each
        // local time maps to.
        for (String time : new String[]{"2024-10-27 01:30:00", "2024-10-27 02:30:00"}) {
            System.out.println(time + " Europe/Berlin: class " + DaylightTimeUtil.judgeDaylightTime(time, berlin)
                + ", instants " + DaylightTimeUtil.getTime(time, berlin));
        }

        File appVersion = File.createTempFile("appversion", ".json");
        Files.writeString(appVersion.toPath(), "{\"fileVersion\":\"1.0.3\",\"databases\":{\"main\":[{\"dbName\":"
            + "\"auditdb\",\"type\":\"postgres\",\"serverName\":\"db1\",\"port\":5432,\"user\":\"audit\","
            + "\"passwd\":\"-\"}]},\"processes\":{\"auditsvc\":{\"rest\":{\"ip\":\"127.0.0.1\",\"port\":\"8080\"}}}}");
        // The parser is given the temp file path, and lookups go by database name and process
        // name.
        AppVersionJson json = new AppVersionJson(appVersion.getPath());
        System.out.println("app version " + json.getFileVersion() + ", database auditdb on "
            + json.getDatabase("auditdb").getServerName() + ":" + json.getDatabase("auditdb").getPort()
            + ", process auditsvc " + (json.getProcessInfo("auditsvc") != null ? "found" : "missing"));
        Files.delete(appVersion.toPath());
        // initKmc leaves its hourly mask refresh thread running
        System.exit(0);
    }
}
