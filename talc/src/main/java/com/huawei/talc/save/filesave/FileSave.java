package com.huawei.talc.save.filesave;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.impl.SpanData;
import com.huawei.talc.save.Save;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * FileSave 把每个span和SLA项作为一行JSON追加到 $APP_ROOT/var/log/talcmon 下的 talc_span.log 和
 * talc_sla.log (APP_ROOT is the system property, else user.dir is the root).
 */
public class FileSave implements Save {
    private static final OssLog LOGGER = OssLogFactory.getLogger(FileSave.class);
    /**
     * With field visibility ANY, private fields are serialized directly, so classes without
     * getters still appear in the JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    @Override
    public void saveSpan(SpanData span) {
        try {
            // A serialization failure is also an IOException, so it is logged here and the span is
            // dropped.
            write("talc_span.log", MAPPER.writeValueAsString(span));
        } catch (IOException e) {
            LOGGER.error("save talc span {} failed, {}", span.getTraceId(), e.getMessage());
        }
    }

    @Override
    public void saveSLA(String slaName, SLAItem item) {
        // The name is put first, so it leads the line. A field named name in the item replaces it
        // during setAll.
        ObjectNode line = MAPPER.createObjectNode().put("name", slaName);
        line.setAll((ObjectNode) MAPPER.valueToTree(item));
        try {
            write("talc_sla.log", MAPPER.writeValueAsString(line));
        } catch (IOException e) {
            LOGGER.error("save talc sla item {} failed, {}", slaName, e.getMessage());
        }
    }

    /**
     * Appends one line to a file under $APP_ROOT/var/log/talcmon; woodpecker's span log is written here too.
     *
     * @param fileName name of the file
     * @param line the line, without its separator
     * @throws IOException when the directory or file cannot be written
     */
    public static synchronized void write(String fileName, String line) throws IOException {
        String appRoot = System.getProperty("APP_ROOT");
        // The root is read on every call, so a changed APP_ROOT takes effect on the next write.
        Path dir = Paths.get(appRoot == null ? System.getProperty("user.dir") : appRoot, "var", "log", "talcmon");
        Files.createDirectories(dir);
        // With CREATE and APPEND, the first write creates the file and later writes add to its
        // end.
        Files.write(dir.resolve(fileName), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
