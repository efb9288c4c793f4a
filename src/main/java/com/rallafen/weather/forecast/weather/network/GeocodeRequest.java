package com.rallafen.weather.forecast.weather.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.realtimeforecast.weather.R;

/**
 * A GET request to the web server (base address: string resource server_base_url) through Volley.
 * The reply's body goes to the callback's success method. A failure goes to its failure method
 * with the HTTP status (0 when no reply came) and, when the callback is also a Volley
 * {@link Response.ErrorListener}, the VolleyError to its onErrorResponse first. Replies are
 * delivered on the main thread.
 */
public class GeocodeRequest {

    private static RequestQueue queue;

    /**
     * Sends {@code url} (relative to the base address, see {@link LatLngQuery}); success hands
     * the body with {@code searchText}. The callback is the activity or service that asks.
     */
    public void execute(String url, String tag, boolean shouldCache, GeocodeCallback callback, LocationSource source, String searchText) {
        Context context = (Context) callback;
        request(context, url, tag, shouldCache, callback, source, searchText, context.getString(R.string.net_request_failed));
    }

    public void send(String url, String tag, boolean shouldCache, GeocodeCallback callback, LocationSource source) {
        execute(url, tag, shouldCache, callback, source, "");
    }

    /** Success hands {@code extra} as the third argument, failure {@code failureText}. */
    void request(Context context, String url, String tag, boolean shouldCache, final GeocodeCallback callback,
                 final LocationSource source, final String extra, final String failureText) {
        StringRequest request = new StringRequest(context.getString(R.string.server_base_url) + url,
                response -> callback.onLocationSuccess(source, response, extra),
                error -> {
                    if (callback instanceof Response.ErrorListener) {
                        ((Response.ErrorListener) callback).onErrorResponse(error);
                    }
                    callback.onLocationFailed(source, error.networkResponse != null ? error.networkResponse.statusCode : 0, failureText);
                });
        request.setTag(tag);
        request.setShouldCache(shouldCache);
        queue().add(request);
    }

    private static synchronized RequestQueue queue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }
}
