/*
 * Counts failed advertising-ID fetches on the shared TruckManager and retries through its
 * main-thread handler until the third failure. It then stores a placeholder ID and marks the fetch
 * as finished.
 */
package truck.tracking;

public final class AdIdRetryHandler 
{
    public final TruckManager manager;

    public AdIdRetryHandler(TruckManager manager) 
    {
        this.manager = manager;
    }

    public static void retryFetch(TruckManager manager) 
    {
        AdvertisingIdFetcher.fetchAdvertisingId(manager.getContext(), new AdIdRetryHandler(manager));
    }

    public void onFetchFailed() 
    {
        manager.fetchAttempts++;
        TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "Failed to fetch Advertising ID. Attempt: " + manager.fetchAttempts);

        // Attempts 1 and 2 each schedule another fetch 3000 ms later, and attempt 3 ends the
        // retries.
        if (manager.fetchAttempts < 3) 
        {
            manager.mainHandler.postDelayed(() -> retryFetch(manager), 3000);
        } 
        else 
        {
            manager.advertisingId = "00000000-0000-0000-0000-000000000000";
            manager.adIdReady = true;
            manager.fetchInProgress = false;
            TruckLogger.log(TruckLogger.minLevel, "TruckLogger", "Max retry attempts reached. Using placeholder Advertising ID.");
        }
    }
}
