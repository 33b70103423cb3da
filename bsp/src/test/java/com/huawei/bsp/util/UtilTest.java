/*
 * Checks JsonUtil's compact and readable output and its parsing on a nested public-field bean.
 * Also checks StackDumpUtil's log output, captured through an OssLog proxy.
 */
package com.huawei.bsp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.log.OssLog;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class UtilTest {
    /**
     * Defaults are chosen to exercise escaping (a quote in name), a char field, a list, a map and
     * a null child.
     */
    public static class Item {
        public String name = "a\"b";

        public int count = 2;

        public List<String> tags = List.of("x");

        public Map<String, Integer> map = Map.of("k", 1);

        public char letter = 'z';

        public Item child;
    }

    /**
     * Adds no fields; test formatting must give the same output as for Item.
     */
    public static class Named extends Item {
    }

    @Test
    void formatsAndParsesJson() throws Exception {
        Item item = new Item();
        item.child = new Item();
        item.child.count = 5;
        // The quote in name is escaped, the char is written in single quotes, the map is nested,
        // and the unset child prints as null.
        assertEquals("{\"name\":\"a\\\"b\",\"count\":2,\"tags\":[\"x\"],\"map\":{\"k\":1},\"letter\":'z',\"child\":"
            + "{\"name\":\"a\\\"b\",\"count\":5,\"tags\":[\"x\"],\"map\":{\"k\":1},\"letter\":'z',\"child\":null}}",
            JsonUtil.formatObject(item));
        String readable = JsonUtil.formatReadable(item);
        // Readable form puts a tab indent per level and " : " between key and value.
        assertTrue(readable.startsWith("{\n\t\"name\" : \"a\\\"b\",\n\t\"count\" : 2,"), readable);
        assertTrue(readable.contains("\t\"map\" : {\n\t\t\"k\" : 1\n\t},"), readable);
        assertEquals(JsonUtil.formatReadable(new Item()), JsonUtil.formatReadable(new Named()));

        assertEquals(3, JsonUtil.parseJsonToJava("{\"name\":\"n\",\"count\":3}", Item.class).count);
        List<Item> items = JsonUtil.parseJsonToJavaList("[{\"count\":1},{\"count\":2}]", Item.class);
        assertEquals(2, items.get(1).count);
        // Malformed JSON yields null instead of an exception.
        assertNull(JsonUtil.parseJsonToJava("{bad", Item.class));
        // A JSON object where a list is expected also yields null.
        assertNull(JsonUtil.parseJsonToJavaList("{}", Item.class));
    }

    @Test
    void dumpsThreadStacksToTheLog() {
        List<String> lines = new CopyOnWriteArrayList<>();
        // Records each log call as one line. With two or more arguments it joins the first
        // argument and the first element of the second (the varargs array); otherwise it takes the
        // first argument alone.
        OssLog log = (OssLog) Proxy.newProxyInstance(OssLog.class.getClassLoader(), new Class<?>[]{OssLog.class},
            (proxy, method, args) -> lines.add(args.length > 1 ? args[0] + " " + ((Object[]) args[1])[0] : "" + args[0]));
        StackDumpUtil.dumpAllStackTraces(log);
        // All threads' stacks arrive in a single log call, which includes this test method's
        // frame.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("The full stack is follow:"));
        assertTrue(lines.get(0).contains("dumpsThreadStacksToTheLog"));

        lines.clear();
        // An empty id array logs nothing; one thread id gives a header line naming the thread and
        // a line with its block time.
        StackDumpUtil.dumpStackTraces(log, new long[0]);
        assertTrue(lines.isEmpty());
        StackDumpUtil.dumpStackTraces(log, new long[]{Thread.currentThread().getId()});
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("The deadlock thread are : {} " + Thread.currentThread().getName()));
        assertTrue(lines.get(1).contains("blockTime: "));
    }
}
