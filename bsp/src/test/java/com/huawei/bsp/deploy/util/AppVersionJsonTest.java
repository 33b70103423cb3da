/*
 * Writes app version files into a temporary directory and reads them through AppVersionJson,
 * checking which entries survive and how lookups behave. One file carries deliberate gaps and
 * extra keys, and the others are truncated or absent, which the reader turns into empty results
 * instead of an exception.
 */
package com.huawei.bsp.deploy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.deploy.model.Database;
import com.huawei.bsp.deploy.model.ProcessInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

class AppVersionJsonTest {
    @TempDir
    Path dir;

    @Test
    void readsDatabasesProcessesAndResources() throws Exception {
        Path file = dir.resolve("appversion.json");
        // The nameless database, the loci endpoint without a port, the extra uds field and the
        // nice and hosts keys are expected to be dropped or ignored below.
        Files.writeString(file, "{\"fileVersion\":\"2.1\",\"databases\":{\"main\":["
            + "{\"dbName\":\"auditdb\",\"type\":\"sqldb\",\"serverName\":\"db1\",\"port\":5432,\"user\":\"u\","
            + "\"passwd\":\"p\"},{\"type\":\"nameless\"}]},"
            + "\"processes\":{\"auditsvc\":{\"MQ\":[{\"ip\":\"127.0.0.1\",\"port\":\"9092\"},"
            + "{\"ip\":\"127.0.0.2\",\"port\":\"9093\"}],\"rest\":{\"ip\":\"127.0.0.1\",\"port\":\"8080\"},"
            + "\"loci\":{\"ip\":\"x\"},\"uds\":[{\"name\":\"WoodpeckerAgent\",\"path\":\"wp.sock\",\"extra\":1},"
            + "{\"name\":\"Cache\",\"path\":\"cache.sock\"}],\"nice\":3,\"hosts\":[\"h1\"]}}}");
        AppVersionJson json = new AppVersionJson(file.toString());

        assertEquals("2.1", json.getFileVersion());
        Database db = json.getDatabase("auditdb");
        assertEquals("db1", db.getServerName());
        assertEquals(5432, db.getPort());
        // Only the entry with a dbName is counted.
        assertEquals(1, json.getAllDataBase().size());

        ProcessInfo process = json.getProcessInfo("auditsvc");
        assertEquals(2, process.getMQAddress().size());
        assertEquals("8080", process.getValues().get("rest").getPort());
        // Of rest and loci, only rest, which has both ip and port, becomes a named endpoint.
        assertEquals(1, process.getValues().size());
        // WoodpeckerAgent resolves under the UDS root, the other resource under the ossuser UDS
        // root.
        assertEquals(new SystemEnvVariablesImpl().getUdsRoot() + File.separator + "wp.sock",
            json.getResourceMeta("auditsvc", "woodpeckeragent").getUds());
        assertEquals(new SystemEnvVariablesImpl().getOssuserUdsRoot() + File.separator + "cache.sock",
            json.getResourceMeta("auditsvc", "cache").getUds());
        // Lookup names must be lower case, so the mixed-case name finds nothing.
        assertNull(json.getResourceMeta("auditsvc", "Cache"));
        assertNull(json.getResourceMeta("other", "cache"));
        assertNull(json.getProcessInfo(null));
    }

    @Test
    void malformedOrMissingFileLeavesItEmpty() throws Exception {
        Path file = dir.resolve("broken.json");
        Files.writeString(file, "{\"fileVersion\": ");
        AppVersionJson broken = new AppVersionJson(file.toString());
        assertTrue(broken.getAllDataBase().isEmpty());
        assertNull(broken.getProcessInfo("auditsvc"));
        // With nothing parsed, getFileVersion throws NullPointerException instead of returning
        // null.
        assertThrows(NullPointerException.class, broken::getFileVersion);
        assertTrue(new AppVersionJson(dir.resolve("none.json").toString()).getAllDataBase().isEmpty());
    }
}
