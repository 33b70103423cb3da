package com.huawei.talc;

import com.huawei.talc.woodpecker.talc.Config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Points APP_ROOT at target/talc-test, writes the policy file there and reads back span lines.
 */
public final class TalcTestSupport {
    public static final Path ROOT = Paths.get("target", "talc-test").toAbsolutePath();
    private static final Path LOGS = ROOT.resolve("var/log/talcmon");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static long stamp = 1_000_000L;

    static {
        // Runs on first use of the class, before any policy is written, so every span file lands
        // under target/talc-test.
        System.setProperty("APP_ROOT", ROOT.toString());
        for (String name : new String[] {"talc_span.log", "talc_sla.log", "woodpecker_span.log"}) {
            // Removes lines from earlier runs so substring matches only see this run; a missing
            // file is ignored.
            LOGS.resolve(name).toFile().delete();
        }
    }

    private TalcTestSupport() {
    }

    /** Writes the policy file (with the blacklist /health.*) in dir and applies woodpecker's switches. */
    public static void policy(Path dir, String... lines) throws IOException {
        Path file = dir.resolve("talcmon_data_policy.cfg");
        Files.createDirectories(dir);
        Files.write(file, ("talc_black_list=/health.*\n" + String.join("\n", lines)).getBytes(StandardCharsets.UTF_8));
        // Each write gets a strictly later modification time, 10 s apart; the first is 1,000,010
        // s, i.e. 1,000,010,000 ms.
        file.toFile().setLastModified((stamp += 10) * 1000);
        new Config().loadConfig();
    }

    public static void policy(String... lines) throws IOException {
        policy(ROOT.resolve("etc/talcmon"), lines);
    }

    /** The lines of a span file containing the text, waiting up to 5 s for one (spans are saved in the background). */
    public static List<JsonNode> await(String file, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        List<JsonNode> found = read(file, text);
        // Polls every 20 ms. After 5 s it returns the empty list, so a caller's get(0) fails.
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            found = read(file, text);
        }
        return found;
    }

    public static List<JsonNode> read(String file, String text) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        Path path = LOGS.resolve(file);
        if (Files.exists(path)) {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                // A plain substring match on the raw line, so each test uses path text no other
                // test writes.
                if (line.contains(text)) {
                    found.add(MAPPER.readTree(line));
                }
            }
        }
        return found;
    }
}
