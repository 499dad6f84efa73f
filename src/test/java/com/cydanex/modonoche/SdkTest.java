package com.cydanex.modonoche;

import android.content.Intent;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.CallbackService;
import com.belbelix.sdk.banner.LoggerSettings;
import com.belbelix.sdk.logger.LogLevel;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.NetworkRequest;
import com.belbelix.standin.BelbelixServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SdkTest extends AppTestCase {
    private BelbelixServer server;

    @After
    public void stopServer() throws Exception {
        // The endpoint is reset through reflection; null removes any endpoint injected by a test.
        setInsightsEndpoint(null);
        Belbelix.setTestMode(false);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void rootActivityStateIsSentAsInsightsToTheSdkServerThroughTheCallbackService() throws Exception {
        server = host.startAdServer();
        // Test mode is on here; the resumed event below reports it as testMode true.
        Belbelix.setTestMode(true);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        host.settle();
        main.pause();
        host.settle();

        // Resume and pause each send one insight, in that order, and the test waits up to ten
        // seconds for both.
        List<String> events = server.awaitInsights(2, 10000);
        assertEquals(2, events.size());
        JSONObject resumed = new JSONObject(events.get(0));
        assertEquals("resumed", resumed.getString("state"));
        assertEquals(MainActivity.class.getName(), resumed.getString("activity"));
        // The bundle field carries the app's package name.
        assertEquals("com.cydanex.modonoche", resumed.getString("bundle"));
        assertTrue(resumed.getBoolean("testMode"));
        assertEquals("paused", new JSONObject(events.get(1)).getString("state"));

        // An injected endpoint wins over the server's own.
        BelbelixServer injected = new BelbelixServer();
        try {
            setInsightsEndpoint(injected.url() + "/insights");
            main.resume();
            host.settle();
            assertEquals("resumed", new JSONObject(injected.awaitInsights(1, 10000).get(0)).getString("state"));
        } finally {
            // The injected server is stopped even when an assertion above fails.
            injected.stop();
        }
    }

    @Test
    public void withoutTheServerSettingInsightsAreNotSentAndThatIsLoggedOnce() {
        host.setAdServerUrl(null);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Several lifecycle changes happen here without a server, yet the message must appear
        // exactly once.
        main.pause().resume();
        host.settle();

        int logged = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Belbelix")) {
            logged += item.msg.contains("Insights not sent") ? 1 : 0;
        }
        assertEquals(1, logged);
    }

    @Test
    public void callbackServiceRetriesAFailedSendAfterItsBackOff() throws Exception {
        int port;
        // A free port is found by binding to port 0 and closing the socket, so nothing listens
        // there yet.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Nothing listens yet: the first send fails.
        host.application().startService(CallbackService.buildIntent(host.application(),
                new NetworkRequest("http://127.0.0.1:" + port + "/insights", "{\"n\":1}")));
        host.settle();
        // The failure is logged on another thread, so the test polls the log for it.
        awaitLog("Failed to send network request");

        server = new BelbelixServer(port);
        // Once a server listens on the same port, advancing the clock by one second is enough for
        // the retry to reach it.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
        assertEquals("{\"n\":1}", server.awaitInsights(1, 10000).get(0));
    }

    @Test
    public void refusedRequestIsNotRetried() throws Exception {
        server = new BelbelixServer();
        host.application().startService(CallbackService.buildIntent(host.application(),
                new NetworkRequest(server.url() + "/unknown", "{}")));
        host.settle();
        // A path the server does not know is refused with 404, and the log line names the full
        // URL.
        awaitLog("Request refused with 404 by " + server.url() + "/unknown");
        ShadowSystemClock.advanceBy(1, TimeUnit.HOURS);
        // An hour of test clock plus half a second of real time gives any retry a chance to be
        // logged.
        Thread.sleep(500);
        assertTrue(ShadowLog.getLogsForTag("Belbelix").toString(), !logged("Next attempt"));
    }

    @Test
    public void loggerSendsDecoratedBatchesToItsSink() throws Exception {
        server = new BelbelixServer();
        // The batch the server receives holds only the WARN and ERROR entries; the INFO entry
        // falls below the sink's level.
        Logger.configure(host.application(), new LoggerSettings(2, server.url() + "/logs", LogLevel.WARN, 0));
        try {
            Logger.info("below the sink's level");
            Logger.warn("first", "key", "value");
            Logger.error("second");
            JSONArray batch = new JSONArray(server.awaitLogs(1, 10000).get(0));
            assertEquals(2, batch.length());
            JSONObject first = batch.getJSONObject(0);
            assertEquals("first", first.getString("message"));
            assertEquals("WARN", first.getString("level"));
            // A key and value passed with the message become a field of the entry.
            assertEquals("value", first.getString("key"));
            assertEquals("com.cydanex.modonoche", first.getString("bundle"));
            assertEquals(Belbelix.sdkVersion(), first.getString("sdkVersion"));
            assertEquals("second", batch.getJSONObject(1).getString("message"));
        } finally {
            // The sink is removed in finally so later tests log without it.
            Logger.configure(host.application(), null);
        }
    }

    @Test
    public void debugModeLetsDebugMessagesIntoTheDeviceLog() {
        // Logged before debug mode is on, this message must not reach the device log.
        Logger.debug("quiet");
        Belbelix.setDebugMode(true);
        try {
            Logger.debug("heard");
        } finally {
            Belbelix.setDebugMode(false);
        }
        assertTrue(logged("heard"));
        assertTrue(!logged("quiet"));
    }

    /**
     * setInsightsEndpoint is not public, so it is looked up and invoked on the class with a null
     * target.
     */
    private static void setInsightsEndpoint(String endpoint) throws Exception {
        Method method = Belbelix.class.getDeclaredMethod("setInsightsEndpoint", String.class);
        method.setAccessible(true);
        method.invoke(null, endpoint);
    }

    /**
     * Polls every 50 ms for up to ten seconds of real time, then fails with the awaited message.
     */
    private static void awaitLog(String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!logged(message) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(message, logged(message));
    }

    /**
     * A message counts if any Belbelix log entry contains it as a substring.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Belbelix")) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
