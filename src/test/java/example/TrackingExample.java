/*
 * Demo run under Robolectric that sets up an app with a tracking endpoint, a Play Services package
 * and an advertising ID. It then logs two events through TruckManager and prints each callback. It
 * pumps the main looper first until the ID fetch finishes, then until both Printer callbacks have
 * raised the shared heard counter to 2. The requests go over real HTTP, so a server must be
 * listening at the endpoint.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import callback.ResponseCallback;
import truck.tracking.TruckManager;

/**
 * The library's example: an app's part, under Robolectric. Run it with
 * `mvn -q test -Dtest=TrackingExample` while the tracking server's stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample
{
    private int heard = 0;

    @Test
    public void run() throws InterruptedException
    {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // The app's manifest meta-data names the tracking server.
        Bundle metaData = new Bundle();
        metaData.putString("com.wax.truck.endpoint", System.getProperty("endpoint", "http://127.0.0.1:8765/events"));
        app.getApplicationInfo().metaData = metaData;

        // A device with Play Services and an advertising ID.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // An installed com.google.android.gms package sends TruckManager down the Play Services
        // path, as in TruckManagerTest.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");

        TruckManager tracker = new TruckManager(app);
        // Waiting here makes both events carry the fetched ID instead of the placeholder
        // TruckManager uses until the fetch completes.
        runMainLooperUntil(() -> tracker.adIdReady);

        Map<String, Object> values = new HashMap<>();
        values.put("item", "coffee");
        values.put("price", 3.5);
        tracker.logEventWithValues("purchase", values, new Printer("purchase"));
        tracker.logEventWithValues("app_open", null, new Printer("app_open"));
        runMainLooperUntil(() -> heard == 2);
    }

    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException
    {
        // This stops after 1000 rounds of 10 ms, about 10 s. Unlike TruckManagerTest.waitFor it
        // asserts nothing, so a timeout just ends the run quietly.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            // Callbacks are posted to the main looper, which Robolectric runs only when idled;
            // without this, heard would never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private final class Printer implements ResponseCallback
    {
        private final String event;

        Printer(String event)
        {
            this.event = event;
        }

        @Override
        public void onSuccess()
        {
            System.out.println("callback for " + event + ": success");
            // Both callbacks run on the main looper, so this increment never races with the other
            // Printer.
            heard++;
        }

        @Override
        public void onFailure(int statusCode, String errorMessage)
        {
            System.out.println("callback for " + event + ": failure " + statusCode + " " + errorMessage);
            heard++;
        }
    }
}
