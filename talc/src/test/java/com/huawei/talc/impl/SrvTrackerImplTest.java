/*
 * Drives SrvTrackerImpl end to end. Each test writes a policy file through TalcTestSupport, runs
 * begin/end pairs on this thread, then reads the JSON lines that the background save threads
 * appended under APP_ROOT. Every test uses its own url path and finds its lines by that text, so
 * lines left in the same files by other tests do not interfere. The two records implement
 * TrackerContext and AppPoint with accessor-named components, so test input is a single
 * constructor call.
 */
package com.huawei.talc.impl;

import static com.huawei.talc.TalcTestSupport.await;
import static com.huawei.talc.TalcTestSupport.policy;
import static com.huawei.talc.TalcTestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.woodpecker.model.Context;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SrvTrackerImplTest {
    /**
     * Component names match TrackerContext's getters, so each record accessor implements one
     * interface method directly.
     */
    record Ctx(String getTraceID, String getParentID, String getSpanID, boolean getSampling,
               String getSolutionVersion, String getSolutionOrg, String getTraceBizID, List<String> getRefTraceId,
               String getTraceBusiness) implements TrackerContext {
    }

    record Ep(String getAppName, String getProcessName, String getMessageIP, int getMessagePort) implements AppPoint {
    }

    private static final Ep EP = new Ep("shop", "shop-0", "127.0.0.1", 8080);
    /**
     * All ids null and sampling false, as for a request arriving with no upstream trace.
     */
    private static final Ctx NO_IDS = new Ctx(null, null, null, false, null, null, null, null, null);

    /**
     * Upstream ids 11/22/33 and a percent-encoded business value; the reference list is an
     * ArrayList, a mutable list the thread context can clear when the request ends.
     */
    private static Ctx upstream(boolean sampled) {
        return new Ctx("11", "22", "33", sampled, "v1", "org", "biz", new ArrayList<>(List.of("ref-1")), "a%20b");
    }

    /**
     * Runs one begin/end pair on a fresh tracker and ends it as a success.
     */
    private static void request(Ctx ctx, String path) {
        SrvTrackerImpl tracker = new SrvTrackerImpl();
        tracker.begin(ctx, EP, "http", path, "GET");
        tracker.end(true);
    }

    @AfterEach
    void clear() {
        // Clears woodpecker's thread context so Context ids added in one test do not leak into the
        // next test on the same thread.
        Context.removeInheritableThreadLocal();
    }

    @Test
    void serverSpanIsSavedWithIdsNameTypeAndExtInfo() throws Exception {
        // The policy is applied before the tracker is created, and talc_env_name becomes the
        // span's env field.
        policy("talc_enable=1", "talc_env_name=prod");
        SrvTrackerImpl tracker = new SrvTrackerImpl();
        // The span name uses the path argument, not the full url with its query.
        tracker.begin(upstream(true), EP, "HTTPS", "/saved/orders", "/saved/orders?id=1", "GET");
        tracker.appendExtInfo("user", "bob");
        // A null value is still recorded and is saved as an empty string, as the second extinfo
        // entry checked below shows.
        tracker.appendExtInfo("none", null);
        tracker.end(true, 201);

        // await polls because the background save thread writes the span after end returns.
        JsonNode span = await("talc_span.log", "/saved/orders").get(0);
        assertEquals(11, span.get("traceId").asLong());
        assertEquals(33, span.get("id").asLong());
        assertEquals(22, span.get("parentId").asLong());
        // The name joins app name, process name and path with colons.
        assertEquals("shop:shop-0:/saved/orders", span.get("name").asText());
        assertEquals(1, span.get("type").asInt());
        assertEquals("127.0.0.1", span.get("ip").asText());
        assertEquals(8080, span.get("port").asInt());
        // business is URL-decoded: a%20b becomes "a b".
        assertEquals("a b", span.get("business").asText());
        assertEquals("prod", span.get("env").asText());
        // The http method is saved in the append field, and end's second argument becomes
        // resultCode.
        assertEquals("GET", span.get("append").asText());
        assertEquals(201, span.get("resultCode").asInt());
        assertTrue(span.get("end").asLong() >= span.get("begin").asLong());
        // the saved span keeps its reference ids although the thread context clears its list at end
        assertEquals("ref-1", span.get("refTraceId").get(0).asText());
        assertEquals("user", span.get("extinfo").get(0).get("key").asText());
        assertEquals("bob", span.get("extinfo").get(0).get("value").asText());
        assertEquals("STRING", span.get("extinfo").get(0).get("annotationType").asText());
        assertEquals("", span.get("extinfo").get(1).get("value").asText());
    }

    @Test
    void blacklistAndSampleRateDecideButBrowserRequestsAreAlwaysSampled() throws Exception {
        // Rate 0 drops every sampled root: nextInt(100) yields 0 to 99, never below 0. The policy
        // file also blacklists /health.* by default.
        policy("talc_enable=1", "talc_sample_rate=0");
        // The upstream context is sampled, yet the span is dropped by the blacklist.
        request(upstream(true), "/health/live");
        // With no upstream ids, the 0 rate decides and the span is dropped.
        request(NO_IDS, "/sampling/root");
        SrvTrackerImpl browser = new SrvTrackerImpl();
        // The browser flag gets this span saved despite rate 0.
        browser.setFromBrowser();
        browser.begin(NO_IDS, EP, "http", "/sampling/browser", null);
        browser.end(true);

        assertEquals(1, await("talc_span.log", "/sampling/browser").size());
        // The absent spans are checked with read, not await, since waiting for a line that never
        // comes would always take the full 5 seconds.
        assertTrue(read("talc_span.log", "/health/live").isEmpty());
        assertTrue(read("talc_span.log", "/sampling/root").isEmpty());
    }

    @Test
    void slaItemIsSavedEvenWithSpanTracingOff() throws Exception {
        // Span tracing is off and SLA is on, so only the SLA file gets a line.
        policy("talc_enable=0", "talc_sla_enable=1");
        request(upstream(true), "/sla/item");

        // FileSave writes the SLA name first, then merges the SLAItem fields such as result,
        // startTime and endTime into the same JSON object.
        JsonNode item = await("talc_sla.log", "/sla/item").get(0);
        assertEquals("shop:shop-0:/sla/item", item.get("name").asText());
        // A request ended with end(true) is recorded with result "0".
        assertEquals("0", item.get("result").asText());
        assertTrue(item.get("endTime").asLong() >= item.get("startTime").asLong());
    }

    @Test
    void threadContextCarriesTheSpanDuringTheRequestAndIsClearedAtEnd() throws Exception {
        policy("talc_enable=1");
        SrvTrackerImpl tracker = new SrvTrackerImpl();
        tracker.begin(upstream(true), EP, "http", "/context", null);
        // Reads the talc thread context while the span is still open.
        TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
        assertEquals(11, ctx.getTraceID());
        // The parent id here is the upstream span id 33, the current span's id, not the upstream
        // parent 22.
        assertEquals(33, ctx.getParentID());
        assertTrue(ctx.getSampling());
        assertEquals("v1", ctx.getSolutionVersion());

        // end resets the same object: ids become 0, sampling false and the reference list null.
        tracker.end(true);
        assertEquals(0, ctx.getTraceID());
        assertEquals(0, ctx.getParentID());
        assertFalse(ctx.getSampling());
        assertNull(ctx.getRefTraceId());
    }

    @Test
    void requestsAreForwardedToWoodpeckerWhenTalcIsOff() throws Exception {
        // With talc off and woodpecker on, the span goes to woodpecker_span.log.
        policy("talc_enable=0", "global_enable=1");
        // The woodpecker ids come from Context, not from the TrackerContext passed to begin, as
        // the asserts on t5, s5 and p5 show.
        Context.addTraceID("t5");
        Context.addSpanID("s5");
        Context.addParentID("p5");
        Context.addSampling("1");
        SrvTrackerImpl tracker = new SrvTrackerImpl();
        tracker.begin(upstream(true), EP, "http", "/forwarded/orders", "/forwarded/orders?x=1", "POST");
        // errCode and errDesc become ExtInfo fields; any other key goes into annotationMap.
        tracker.appendExtInfo("errCode", "E5");
        tracker.appendExtInfo("errDesc", "disk full");
        tracker.appendExtInfo("tenant", "t1");
        // end(false, 200) still records httpCode 200.
        tracker.end(false, 200);

        JsonNode span = await("woodpecker_span.log", "/forwarded/orders").get(0);
        assertEquals("/forwarded/orders?x=1", span.get("url").asText());
        assertEquals("POST", span.get("method").asText());
        assertEquals("t5", span.get("traceId").asText());
        assertEquals("s5", span.get("id").asText());
        assertEquals("p5", span.get("parentSpan").asText());
        assertEquals("false", span.get("isRootSpan").asText());
        assertEquals(200, span.get("httpCode").asInt());
        assertEquals("E5", span.get("extInfo").get("errCode").asText());
        assertEquals("disk full", span.get("extInfo").get("errDesc").asText());
        assertEquals("t1", span.get("extInfo").get("annotationMap").get("tenant").asText());
        // Nothing reaches talc_span.log while talc is disabled.
        assertTrue(read("talc_span.log", "/forwarded/orders").isEmpty());
    }

    @Test
    void invalidIdsStartARootTraceWhileUnsampledOrDisabledRequestsSaveNothing() throws Exception {
        // talc_enable=0 saves nothing even for a sampled upstream request.
        policy("talc_enable=0");
        request(upstream(true), "/invalid/disabled");

        policy("talc_enable=1");
        // An unsampled upstream context is not saved either.
        request(upstream(false), "/invalid/unsampled");
        // Parent id x2 is not numeric, so the upstream ids 1 and 3 are discarded and a root span
        // starts: its trace id equals its span id and its parent is 0.
        request(new Ctx("1", "x2", "3", true, null, null, null, null, null), "/invalid/root");

        JsonNode root = await("talc_span.log", "/invalid/root").get(0);
        assertEquals(root.get("traceId").asLong(), root.get("id").asLong());
        assertEquals(0, root.get("parentId").asLong());
        assertTrue(read("talc_span.log", "/invalid/unsampled").isEmpty());
        assertTrue(read("talc_span.log", "/invalid/disabled").isEmpty());
    }

    @Test
    void businessValueWithAMalformedEscapeStillSavesTheSpan() throws Exception {
        policy("talc_enable=1");
        // "100%" is not a valid percent escape; the span is still saved, with business written as
        // an empty string.
        request(new Ctx("11", "22", "33", true, null, null, null, null, "100%"), "/malformed/business");
        assertEquals("", await("talc_span.log", "/malformed/business").get(0).get("business").asText());
    }
}
