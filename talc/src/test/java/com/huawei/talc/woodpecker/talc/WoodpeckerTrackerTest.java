/*
 * Tests the tracker layer end to end: each test enables tracing with policy, seeds the thread's
 * Context with ids and a sampling flag, drives server and client trackers through begin and end,
 * then reads the JSON span that await returns from the span log. The checks cover several things.
 * A server span carries its ext info, and end clears the per-thread span state. A client call
 * begun inside a server tracker nests as a subSpan. A ThreadExchangeInfo carries context to a pool
 * thread. Feature files under ConfFilePath give a span its featureId. clear runs after every test
 * so ids from one test stay out of the next.
 */
package com.huawei.talc.woodpecker.talc;

import static com.huawei.talc.TalcTestSupport.ROOT;
import static com.huawei.talc.TalcTestSupport.await;
import static com.huawei.talc.TalcTestSupport.policy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.ThreadExchangeInfo;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.impl.ClientTrackerImpl;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WoodpeckerTrackerTest {
    /**
     * Sets sampling to "1" along with the three ids. A null parentId is accepted, and the first
     * test then expects parentSpan "0" and isRootSpan "true".
     */
    private static void traced(String traceId, String spanId, String parentId) {
        Context.addTraceID(traceId);
        Context.addSpanID(spanId);
        Context.addParentID(parentId);
        Context.addSampling("1");
    }

    /**
     * Begins the factory's server tracker with only a method and url. The url is also what the
     * tests pass to await to find the span in the log.
     */
    private static WoodpeckerTracker server(String method, String url) {
        WoodpeckerTracker tracker = WoodpeckerTrackerFactory.getTrackerManager().getServerTracker();
        tracker.begin(TrackerBeginInput.builder().method(method).url(url).build());
        return tracker;
    }

    @AfterEach
    void clear() {
        // The Context is inheritable and thread-local, so removing it here keeps one test's ids
        // out of the spans of the next test run on this thread.
        Context.removeInheritableThreadLocal();
    }

    @Test
    void serverSpanIsWrittenWithItsExtInfo() throws Exception {
        policy("global_enable=1");
        traced("t6", "s6", null);
        WoodpeckerTracker tracker = server("GET", "/server/orders/7");
        // Called with no tracker argument between begin and end. The span written at end still
        // carries these values under extInfo. The annotations are passed as a mutable HashMap
        // rather than the immutable Map.of.
        WoodpeckerTrackerFactory.appendExtInfo(OpsStatus.FAIL, "E42", "boom", new HashMap<>(Map.of("k", "v")));
        tracker.end(TrackerEndInput.builder().httpCode(500).build());

        // await is given the log file name and the request url, and the first entry returned is
        // taken as this request's span.
        JsonNode span = await("woodpecker_span.log", "/server/orders/7").get(0);
        assertEquals("t6", span.get("traceId").asText());
        assertEquals("s6", span.get("id").asText());
        assertEquals("0", span.get("parentSpan").asText());
        assertEquals("true", span.get("isRootSpan").asText());
        assertEquals(500, span.get("httpCode").asInt());
        assertEquals(5, span.get("traceResult").asInt());
        assertEquals("shop", span.get("serviceName").asText());
        assertEquals("talc-0", span.get("processId").asText());
        assertEquals("manager", span.get("productName").asText());
        JsonNode ext = span.get("extInfo");
        assertEquals("1", ext.get("opsStatus").asText());
        assertEquals("E42", ext.get("errCode").asText());
        assertEquals("v", ext.get("annotationMap").get("k").asText());
        // className is expected to be this test class, the caller of appendExtInfo, and threadName
        // the thread that ran it.
        assertEquals(getClass().getName(), ext.get("className").asText());
        assertEquals(Thread.currentThread().getName(), ext.get("threadName").asText());
        // The two timestamps must not run backwards: ss is never earlier than sr.
        assertTrue(span.get("ss").asLong() >= span.get("sr").asLong());
        // After end, both the Context's span log and the factory's current tracker are null, so a
        // later request on this thread starts with no open span.
        assertNull(Context.getSpanLog());
        assertNull(WoodpeckerTrackerFactory.getCurrentTracker());
    }

    @Test
    void clientCallAddsASubSpanAndAFailedCallFailsTheRootSpan() throws Exception {
        policy("global_enable=1");
        traced("t7", "s7", null);
        WoodpeckerTracker tracker = server("GET", "/client/orders");
        // Built directly and begun while the server tracker is still open, so its call is written
        // into the server span as a subSpan.
        ClientTrackerImpl client = new ClientTrackerImpl();
        client.begin(TrackerBeginInput.builder().kind("db").method("SELECT").url("jdbc:orders").objectId("orders").build());
        // The client call ends with reqResult "fail". Although the server then ends with httpCode
        // 200, the root span gets traceResult 5, the same value the first test gets from
        // OpsStatus.FAIL with code 500.
        client.end(TrackerEndInput.builder().id("c1").httpCode(0).isEnableTrace("true").reqResult("fail").build());
        tracker.end(TrackerEndInput.builder().httpCode(200).build());

        JsonNode span = await("woodpecker_span.log", "/client/orders").get(0);
        assertEquals(5, span.get("traceResult").asInt());
        JsonNode sub = span.get("subSpan").get(0);
        assertEquals("db", sub.get("kind").asText());
        assertEquals("orders", sub.get("objectId").asText());
        assertEquals("jdbc:orders", sub.get("url").asText());
        // The sub-span's parent is the server span's id s7, and its own id is the one given at
        // client end, c1.
        assertEquals("s7", sub.get("parentSpan").asText());
        assertEquals("c1", sub.get("id").asText());
        assertEquals("true", sub.get("isEnableTrace").asText());
        assertTrue(sub.get("cr").asLong() >= sub.get("cs").asLong());
        assertNull(Context.getSubSpan());
    }

    @Test
    void contextIsHandedToAnotherThreadWhichWritesAnAsynSpan() throws Exception {
        policy("global_enable=1");
        traced("t9", "s9", "p9");
        Context.addSolutionVersion("v9");
        // Taken on the test thread after every id and the solution version are set. The lambda
        // captures it for the other thread.
        ThreadExchangeInfo info = WoodpeckerTrackerFactory.getThreadExchangeInfo();

        String[] seen = CompletableFuture.supplyAsync(() -> {
            // A pool thread may hold context inherited from an earlier task, so it is cleared
            // first and only info supplies the values read below.
            Context.removeInheritableThreadLocal();
            WoodpeckerTrackerFactory.setThreadExchangeInfo(info);
            // Snapshot taken right after setThreadExchangeInfo. As asserted below, the trace id is
            // a fresh all-digit value, the span id stays s9, the reference id becomes the old
            // trace id t9, and sampling and solution version carry over unchanged.
            String[] ctx = {Context.getTraceID(), Context.getSpanID(), Context.getReferenceID(),
                Context.getSampling(), Context.getSolutionVersion()};
            ClientTrackerImpl client = new ClientTrackerImpl();
            client.begin(TrackerBeginInput.builder().kind("rest").method("GET").url("/asyn/stock").build());
            client.end(TrackerEndInput.builder().id("c9").httpCode(200).build());
            // The last element is read after client end. It is null, so ending a client call on a
            // thread with no server tracker clears that thread's context.
            return new String[] {ctx[0], ctx[1], ctx[2], ctx[3], ctx[4], Context.getTraceID()};
        }).get();
        assertTrue(seen[0].matches("[0-9]+"));
        assertEquals("s9", seen[1]);
        assertEquals("t9", seen[2]);
        assertEquals("1", seen[3]);
        assertEquals("v9", seen[4]);
        assertNull(seen[5]);

        // With no server tracker open, the client call is logged as its own root span. That span
        // has method "asyn", traceId t9 and id s9 from the exchanged context, traceResult 0, and
        // the call itself as its first subSpan.
        JsonNode span = await("woodpecker_span.log", "/asyn/stock").get(0);
        assertEquals("asyn", span.get("method").asText());
        assertEquals("t9", span.get("traceId").asText());
        assertEquals("s9", span.get("id").asText());
        assertEquals("true", span.get("isRootSpan").asText());
        assertEquals(0, span.get("traceResult").asInt());
        assertEquals("/asyn/stock", span.get("subSpan").get(0).get("url").asText());
    }

    @Test
    void policySwitchesAndFeatureFilesFromConfFilePath() throws Exception {
        Path dir = ROOT.resolve("feature-conf");
        Files.createDirectories(dir.resolve("order"));
        // One feature file sits in the subdirectory "order" and one directly in dir. The later
        // lookups expect both F-ORDER and F-STOCK to be found.
        Files.write(dir.resolve("order/shop_trace_feature.xml"), ("<features><feature id=\"F-ORDER\" "
            + "url=\"/feature/orders/{id}\" method=\"GET\"/></features>").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("stock_trace_feature.xml"), ("<features><feature id=\"F-STOCK\" "
            + "url=\"/feature/stock\"/></features>").getBytes(StandardCharsets.UTF_8));
        // Set before policy and loadFeatureConfig read it, and cleared in finally so later tests
        // do not load from this directory.
        System.setProperty("ConfFilePath", dir.toString());
        try {
            // "mq_enable=1 " carries a trailing space, yet enableMqTracker is still expected to be
            // true.
            policy(dir, "global_enable=1", "db_enable=1", "mq_enable=1 ", "redis_enable=0");
            new Config().loadFeatureConfig();
            Context.addSampling("1");
            assertTrue(WoodpeckerTrackerFactory.enableDBTracker());
            assertTrue(WoodpeckerTrackerFactory.enableMqTracker());
            assertFalse(WoodpeckerTrackerFactory.enableRedisTracker());
            // The switches depend on sampling as well as policy: with sampling "0", DB tracking
            // reads false even though db_enable=1.
            Context.addSampling("0");
            assertFalse(WoodpeckerTrackerFactory.enableDBTracker());
        } finally {
            System.clearProperty("ConfFilePath");
        }
        // F-STOCK declares no method, so a POST still matches it. F-ORDER declares GET, so DELETE
        // on a url matching its {id} pattern gives null.
        assertEquals("F-STOCK", ParseFeatureConfig.getFeatureIdByUri("/feature/stock", "POST"));
        assertNull(ParseFeatureConfig.getFeatureIdByUri("/feature/orders/42", "DELETE"));
        traced("t10", "s10", null);
        // The query string "?full=1" does not stop "/feature/orders/{id}" from matching, so the
        // span still gets F-ORDER.
        server("GET", "/feature/orders/42?full=1").end(TrackerEndInput.builder().httpCode(200).build());

        JsonNode span = await("woodpecker_span.log", "/feature/orders/42").get(0);
        assertEquals("F-ORDER", span.get("featureId").asText());
    }
}
