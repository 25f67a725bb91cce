/*
 * Sends one tracking event as a JSON POST and reports the outcome through a ResponseCallback.
 * sendAsync reads the endpoint from the app's manifest meta-data at every call, adds the
 * advertising ID to the event map to form the body, and posts it from a fresh background thread.
 * It then hands the status and message to the main looper, so callers' callbacks run on the UI
 * thread. Calls share no state, and each call opens its own connection.
 */
package com.wax.truck;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import callback.ResponseCallback;

/**
 * Posts one event to the tracking server, whose URL is the app's manifest meta-data
 * "com.wax.truck.endpoint".
 */
public abstract class RequestSender
{
    public static final String ENDPOINT_KEY = "com.wax.truck.endpoint";

    /**
     * The request runs on a new thread and the callback on the main thread. A 2xx reply is a
     * success, any other status a failure with it, and an exception a failure with status -1.
     */
    public static void sendAsync(Map<String, Object> eventData, Context context, String adId, ResponseCallback callback)
    {
        new Thread(() ->
        {
            int statusCode = -1;
            String errorMessage;
            try
            {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String endpoint = info.metaData == null ? null : info.metaData.getString(ENDPOINT_KEY);
                if (endpoint == null)
                {
                    throw new IllegalStateException("No tracking endpoint: meta-data " + ENDPOINT_KEY + " is not set.");
                }

                // The map's entries are copied into a new JSONObject, and put then adds
                // "advertising_id" or overwrites it, so the adId argument wins over any key of
                // that name in eventData.
                JSONObject body = new JSONObject(eventData);
                body.put("advertising_id", adId);

                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The body must be written before getResponseCode, which sends the request and
                // reads the status line.
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // For example, a 503 reply gives status 503 with the reason phrase "Service
                // Unavailable" as the message.
                statusCode = connection.getResponseCode();
                errorMessage = connection.getResponseMessage();
                connection.disconnect();
            }
            catch (Exception e)
            {
                // An exception's message can be null, so onFailure may get status -1 with a null
                // message.
                errorMessage = e.getMessage();
            }

            // These copies are effectively final because the lambda below cannot capture the
            // reassigned statusCode and errorMessage.
            int status = statusCode;
            String message = errorMessage;
            new Handler(Looper.getMainLooper()).post(() ->
            {
                if (status >= 200 && status < 300)
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onFailure(status, message);
                }
            });
        }).start();
    }
}
