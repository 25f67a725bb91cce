/*
 * Fetches the advertising ID off the main thread and delivers the outcome on the main looper. On
 * success the ID is written into the handler's TruckManager and its attempt count is reset. Any
 * failure goes to the retry handler. When Play Services is missing, the fetch fails at once on the
 * calling thread and no thread is started.
 */
package truck.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public abstract class AdvertisingIdFetcher 
{
    public static void fetchAdvertisingId(Context context, AdIdRetryHandler retryHandler) 
    {
        try 
        {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            TruckLogger.log(TruckLogger.minLevel, "TruckAdIdUtil", "Google Play Services is not available.");

            retryHandler.onFetchFailed();
            return;
        }
        // The Play Services client call blocks, so it runs on a new background thread, and the
        // lambda posts its result instead of changing manager state here.
        new Thread(() -> 
        {
            String adId = null;
            String errorMessage = null;
            try 
            {
                if (context == null) 
                {
                    errorMessage = "Context is no longer valid.";
                    postResult(null, retryHandler, errorMessage);
                    return;
                }

                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null) 
                {
                    adId = adInfo.getId();
                } 
                else 
                {
                    errorMessage = "Advertising ID not available.";
                }
            } 
            catch (Exception e) 
            {
                // An exception also reaches postResult, with a null ID, so it takes the retry
                // path.
                errorMessage = "Failed to fetch Advertising ID: " + e.getMessage();
            }

            postResult(adId, retryHandler, errorMessage);
        }).start();
    }

    public static void handleAdIdResult(String adId, AdIdRetryHandler retryHandler, String errorMessage) 
    {
        // Only a null ID decides failure; the error message is never read.
        if (adId != null) 
        {
            retryHandler.manager.advertisingId = adId;
            retryHandler.manager.adIdReady = true;
            retryHandler.manager.fetchInProgress = false;
            retryHandler.manager.fetchAttempts = 0;
            TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "Advertising ID fetched successfully: " + adId);
        } 
        else 
        {
            retryHandler.onFetchFailed();
        }
    }

    public static void postResult(String adId, AdIdRetryHandler retryHandler, String errorMessage) 
    {
        // Posting to the main looper runs the result on the same looper as the retry handler's
        // delayed posts.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            handleAdIdResult(adId, retryHandler, errorMessage);
        });
    }
}
