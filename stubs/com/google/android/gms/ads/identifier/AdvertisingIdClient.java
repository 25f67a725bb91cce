/*
 * Stand-in for Google Play Services' advertising ID client, an ad service that the package
 * registries here don't serve. It stands for the device's Play Services: the ID it gives is the one
 * the device keeps in Settings.Secure under "advertising_id".
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

public class AdvertisingIdClient
{
    /**
     * This blocks in the real client, so callers run it off the main thread. It throws IOException
     * when the device keeps no advertising ID.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException
    {
        // There is no thread check here; the real client throws IllegalStateException when called
        // on the main thread.
        String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        if (id == null || id.isEmpty())
        {
            throw new IOException("No advertising ID on this device.");
        }
        return new Info(id);
    }

    public static final class Info
    {
        private final String id;

        public Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }
}
