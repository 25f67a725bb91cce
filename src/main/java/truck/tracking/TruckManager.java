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

/**
 * This tracker sends events tagged with the advertising ID. It starts fetching the ID at
 * construction, and events logged before then still go out with the fallback ID.
 */
public final class TruckManager extends TrackerBase
{
    public final Context appContext;
    public volatile String advertisingId = null;
    public volatile boolean adIdReady = false;
    public volatile boolean fetchInProgress = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ConcurrentHashMap<String, Long> lastEventTimes = new ConcurrentHashMap<>();
    public int fetchAttempts = 0;

    public TruckManager(Context context)
    {
        // Only the application context is kept, so the manager never holds a shorter-lived context
        // such as an Activity.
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

    /**
     * Without Play Services, the fallback ID is set and marked ready at once, so no fetch or retry
     * runs. Otherwise at most one fetch chain is started. fetchInProgress stays set across retries
     * until success or the final failure.
     */
    public void initAdvertisingId()
    {
        Context context = getContext();

        try
        {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            String message = "Google Play Services is not available.";
            TruckLogger.log(TruckLogger.minLevel, "TruckAdIdUtil", message);

            advertisingId = "00000000-0000-0000-0000-000000000000";
            adIdReady = true;

            message = "Google Play Services is not available. Using placeholder Advertising ID.";
            TruckLogger.log(TruckLogger.minLevel, "TruckLogger", message);

            return;
        }

        if (fetchInProgress)
        {
            return;
        }

        fetchInProgress = true;
        AdvertisingIdFetcher.fetchAdvertisingId(getContext(), new AdIdRetryHandler(this));
    }

    /**
     * An empty event name or any empty key rejects the whole event, while null values are allowed.
     * Exceptions, including one from a null name, are logged and not rethrown, so callback is not
     * called on those paths.
     */
    public void logEventWithValues(String event, Map<String, Object> eventValues, ResponseCallback callback)
    {
        try
        {
            if (event.isEmpty())
            {
                String message = "Event name is null or empty. Ignoring logEvent request.";
                TruckLogger.log(TruckLogger.minLevel, "TruckLogger", message);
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
                        String message = "EventValues key is null or empty. Ignoring logEvent request.";
                        TruckLogger.log(TruckLogger.minLevel, "TruckLogger", message);
                        return;
                    }
                }
            }

            // Drop repeats of the same event that arrive within one second
            long currentTime = System.currentTimeMillis();
            // The time is stored before the check, so a dropped repeat also restarts the window.
            // With sends at 0, 600 and 1200 ms, both later ones are dropped, since 1200 − 600 <
            // 1000. A reply clears the map and ends the window early.
            Long lastTime = lastEventTimes.put(event, currentTime);

            if (lastTime != null && (currentTime - lastTime < 1000))
            {
                String message = "Event is being debounced: " + event;
                TruckLogger.log(TruckLogger.minLevel, "TruckLogger", message);
                return;
            }

            ConcurrentHashMap<String, Object> eventData = new ConcurrentHashMap<>();
            eventData.put("xw9abc", event);
            eventData.put("zt8vnl", eventValues);

            Context context = getContext();
            String currentAdId;

            // The event does not wait for the ID. It is sent with the fallback ID, and a fetch is
            // triggered, which is a no-op while one is running.
            if (adIdReady && advertisingId != null)
            {
                currentAdId = advertisingId;
            }
            else
            {
                String message = "Advertising ID not available. Triggering fetch.";
                TruckLogger.log(TruckLogger.minLevel, "TruckLogger", message);

                initAdvertisingId();
                currentAdId = "00000000-0000-0000-0000-000000000000";
            }

            RequestSender.sendAsync(eventData, context, currentAdId, new EventTrackingCallback(this, event, callback));
        }
        catch (Exception e)
        {
            String message = "logEvent error: " + e.getMessage();
            TruckLogger.log(TruckLogger.minLevel, "TruckLogger", message);

            e.printStackTrace();
        }
    }

    /**
     * This throws IllegalStateException rather than returning null.
     */
    public Context getContext()
    {
        if (appContext != null) {
            return appContext;
        } else {
            String message = "Context is null. This should never happen.";
            TruckLogger.log(TruckLogger.minLevel, "TruckLogger", message);

            throw new IllegalStateException("Application Context is null. TruckManager was not initialized properly.");
        }
    }
}
