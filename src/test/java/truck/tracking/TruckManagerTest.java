/*
 * Robolectric tests of TruckManager against a loopback HttpServer that records every request body
 * and answers with the status field. Each test installs or omits a Play Services package and an
 * advertising_id setting to choose the ID path. Requests and fetches run on background threads,
 * and waitFor drives the main looper until an expected state shows. setEndpoint rewrites the
 * shared application's meta-data, which RequestSender reads on every send, so a test can change
 * the endpoint midway.
 */
package truck.tracking;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import callback.ResponseCallback;

@RunWith(RobolectricTestRunner.class)
public class TruckManagerTest
{
    private static final String PLACEHOLDER = "00000000-0000-0000-0000-000000000000";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The server's handler thread writes this list while the test thread reads it, hence a
     * concurrent list.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * This is volatile so a value set by the test thread is seen by the handler thread at the next
     * request.
     */
    private volatile int status = 200;
    private HttpServer server;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 takes a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange ->
        {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/events");
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void withoutPlayServicesPlaceholderIsReadyAtOnce()
    {
        TruckManager tracker = new TruckManager(context);

        assertEquals(1, tracker.getType());
        // Without Play Services the tracker has the placeholder at once and starts no fetch.
        assertEquals(PLACEHOLDER, tracker.advertisingId);
        assertTrue(tracker.adIdReady);
        assertFalse(tracker.fetchInProgress);
    }

    @Test
    public void earlyEventGoesWithPlaceholderThenFetchedIdTagsEvents() throws Exception
    {
        TruckManager tracker = trackerWithPlayServices("device-id");
        // Setting 2 lets the later check show that a successful fetch resets the count to 0.
        tracker.fetchAttempts = 2;
        send(tracker, "early", null);
        assertEquals(PLACEHOLDER, new JSONObject(bodies.get(0)).getString("advertising_id"));

        waitFor(() -> tracker.adIdReady);
        assertEquals(0, tracker.fetchAttempts);
        assertFalse(tracker.fetchInProgress);

        Map<String, Object> values = new HashMap<>();
        values.put("item", "tea");
        // A null value still reaches the body, as JSON null.
        values.put("note", null);
        Heard heard = send(tracker, "purchase", values);

        assertEquals("success", heard.result);
        assertTrue(heard.onMainThread);
        JSONObject body = new JSONObject(bodies.get(1));
        // These assertions show the event name under "xw9abc" and the values map under "zt8vnl".
        assertEquals("purchase", body.getString("xw9abc"));
        assertEquals("tea", body.getJSONObject("zt8vnl").getString("item"));
        assertTrue(body.getJSONObject("zt8vnl").isNull("note"));
        assertEquals("device-id", body.getString("advertising_id"));
    }

    @Test
    public void failedFetchRetriesThreeSecondsApartThenUsesPlaceholder() throws Exception
    {
        // A null setting makes the AdvertisingIdClient stub throw, so every fetch fails.
        TruckManager tracker = trackerWithPlayServices(null);
        waitFor(() -> tracker.fetchAttempts == 1);

        // The retry is due 3 s after the first failure, so at 2.9 s of looper time it has not run.
        // The real 200 ms sleep gives any stray background attempt time to show up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, tracker.fetchAttempts);

        // The last 100 ms reaches the 3 s mark, so the second attempt starts; the third is due at
        // 6 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> tracker.fetchAttempts == 2);
        assertFalse(tracker.adIdReady);
        // After the third failure the tracker gives up and falls back to the placeholder, which
        // counts as ready.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> tracker.fetchAttempts == 3);
        assertEquals(PLACEHOLDER, tracker.advertisingId);
        assertTrue(tracker.adIdReady);
        assertFalse(tracker.fetchInProgress);
    }

    @Test
    public void failuresReachCallerWithStatus() throws Exception
    {
        TruckManager tracker = new TruckManager(context);

        status = 503;
        // The result is the status plus the HTTP reason phrase from getResponseMessage.
        assertEquals("503 Service Unavailable", send(tracker, "open", null).result);

        // A null URL makes RequestSender throw before connecting, which is reported as -1 plus the
        // exception's message.
        setEndpoint(null);
        assertTrue(send(tracker, "open", null).result.startsWith("-1 "));
    }

    @Test
    public void invalidEventsSendNothingRepeatsAreDroppedUntilReply() throws Exception
    {
        TruckManager tracker = new TruckManager(context);
        Heard rejected = new Heard();
        Heard repeat = new Heard();
        // An empty event name or an empty value key is rejected: nothing is sent and no callback
        // fires.
        tracker.logEvent("");
        tracker.logEventWithValues("bad", Collections.singletonMap("", 1), rejected);

        tracker.logEvent("open");
        // The same event, logged while the first is in flight, is dropped without a callback;
        // lastEventTimes empties once the reply arrives.
        tracker.logEventWithValues("open", null, repeat);
        waitFor(() -> tracker.lastEventTimes.isEmpty());
        Heard afterReply = send(tracker, "open", null);

        assertEquals("success", afterReply.result);
        assertNull(rejected.result);
        assertNull(repeat.result);
        // There are two bodies: the first "open" and the one sent after its reply.
        assertEquals(2, bodies.size());
    }

    private TruckManager trackerWithPlayServices(String adId)
    {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        Settings.Secure.putString(context.getContentResolver(), "advertising_id", adId);
        return new TruckManager(context);
    }

    private void setEndpoint(String url)
    {
        Bundle metaData = new Bundle();
        metaData.putString("com.wax.truck.endpoint", url);
        context.getApplicationInfo().metaData = metaData;
    }

    private static Heard send(TruckManager tracker, String event, Map<String, Object> values) throws Exception
    {
        Heard heard = new Heard();
        tracker.logEventWithValues(event, values, heard);
        waitFor(() -> heard.result != null);
        return heard;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // This allows 500 rounds of 10 ms, about 5 s. idle runs only tasks already due, so delayed
        // retries need idleFor. The test fails if the condition is still false afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static final class Heard implements ResponseCallback
    {
        volatile String result;
        volatile boolean onMainThread;

        @Override
        public void onSuccess()
        {
            // Only onSuccess records the thread, so onMainThread stays false after a failure.
            onMainThread = Looper.getMainLooper().isCurrentThread();
            result = "success";
        }

        @Override
        public void onFailure(int statusCode, String errorMessage)
        {
            result = statusCode + " " + errorMessage;
        }
    }
}
