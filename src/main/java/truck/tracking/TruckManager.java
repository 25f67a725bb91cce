/*
 * Tracks named events with optional values and sends them asynchronously together with an
 * advertising ID. The constructor starts the ID fetch. AdvertisingIdFetcher and AdIdRetryHandler
 * later write its volatile ID fields. Each event is checked, debounced by name, wrapped with its
 * values and handed to RequestSender with the current ID, or with a placeholder while the ID is
 * not ready.
 */
package truck.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import callback.ResponseCallback;
import com.wax.truck.RequestSender;
import core.TrackerBase;

public final class TruckManager extends TrackerBase
{
    public final Context appContext;
    public volatile String advertisingId = null;
    public volatile boolean adIdReady = false;
    public volatile boolean fetchInProgress = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each event name to the last time, in milliseconds, it was seen. EventTrackingCallback
     * clears the map after each response.
     */
    public final ConcurrentHashMap<String, Long> lastEventTimes = new ConcurrentHashMap<>();
    /**
     * Counts failed fetches since the last success; AdIdRetryHandler stops retrying at 3.
     */
    public int fetchAttempts = 0;

    public TruckManager(Context context)
    {
        this.appContext = context.getApplicationContext();

        initAdvertisingId();
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public void logEvent(String event)
    {
        logEventWithValues(event, null, null);
    }

    public void initAdvertisingId()
    {
        Context context = getContext();

        try
        {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            TruckLogger.log(TruckLogger.minLevel, "TruckAdIdUtil", "Google Play Services is not available.");

            // Without Play Services the placeholder is set at once; fetchInProgress stays false
            // and no fetch starts.
            advertisingId = "00000000-0000-0000-0000-000000000000";
            adIdReady = true;

            TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "Google Play Services is not available. Using placeholder Advertising ID.");

            return;
        }

        // This prevents overlapping fetches. The flag is cleared only when a fetch succeeds or
        // AdIdRetryHandler gives up.
        if (fetchInProgress)
        {
            return;
        }

        fetchInProgress = true;
        AdvertisingIdFetcher.fetchAdvertisingId(getContext(), new AdIdRetryHandler(this));
    }

    public void logEventWithValues(String event, Map<String, Object> eventValues, ResponseCallback callback)
    {
        try
        {
            if (event.isEmpty())
            {
                TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "Event name is null or empty. Ignoring logEvent request.");
                return;
            }

            if (eventValues == null)
            {
                eventValues = new ConcurrentHashMap<>();
            }
            else
            {
                for (Map.Entry<String, Object> entry : eventValues.entrySet())
                {
                    String key = entry.getKey();
                    if (key.isEmpty())
                    {
                        TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "EventValues key is null or empty. Ignoring logEvent request.");
                        return;
                    }
                }
            }

            // Drop repeats of the same event that arrive within one second
            long currentTime = System.currentTimeMillis();
            // put stores the new time and returns the previous one in one step, so even a dropped
            // call moves the time forward. For example, calls at 0 ms and 900 ms drop the second,
            // and a call at 1500 ms is also dropped, being 600 ms after 900, unless a response
            // cleared the map in between.
            Long lastTime = lastEventTimes.put(event, currentTime);

            if (lastTime != null && (currentTime - lastTime < 1000))
            {
                TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "Event is being debounced: " + event);
                return;
            }

            // The event name and its values are stored under two fixed keys.
            ConcurrentHashMap<String, Object> eventData = new ConcurrentHashMap<>();
            eventData.put("xw9abc", event);
            eventData.put("zt8vnl", eventValues);

            Context context = getContext();
            String currentAdId;

            if (adIdReady && advertisingId != null)
            {
                currentAdId = advertisingId;
            }
            else
            {
                TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "Advertising ID not available. Triggering fetch.");

                // Until the ID is ready, events go out with the placeholder, and each one starts a
                // fetch unless one is already running.
                initAdvertisingId();
                currentAdId = "00000000-0000-0000-0000-000000000000";
            }

            RequestSender.sendAsync(eventData, context, currentAdId, new EventTrackingCallback(this, event, callback));
        }
        catch (Exception e)
        {
            // Any Exception, including one from a null event name or key, is logged here and not
            // rethrown to the caller.
            TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "logEvent error: " + e.getMessage());

            e.printStackTrace();
        }
    }

    public Context getContext()
    {
        if (appContext != null) {
            return appContext;
        } else {
            TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "Context is null. This should never happen.");

            throw new IllegalStateException("Application Context is null. TruckManager was not initialized properly.");
        }
    }
}
