package com.rallafen.weather.forecast.weather.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Test helper: a callback (a Context, as the app's callers are) that records what the network
 * classes hand it, and {@link #idleUntil}, which runs the main looper (where Volley delivers
 * replies) until a condition holds.
 */
public class ReplyWaiter extends ContextWrapper implements GeocodeCallback, Response.ErrorListener {

    public LocationSource source;
    public String response, extra, message;
    public int code = -1;
    public VolleyError error;
    private boolean done;

    public ReplyWaiter() {
        super(RuntimeEnvironment.getApplication());
    }

    @Override
    public void onLocationSuccess(LocationSource source, String response, String extra) {
        this.source = source;
        this.response = response;
        this.extra = extra;
        done = true;
    }

    @Override
    public void onLocationFailed(LocationSource source, int code, String message) {
        this.source = source;
        this.code = code;
        this.message = message;
        done = true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.error = error;
    }

    /** Waits (10 s at most) for the success or failure method. */
    public ReplyWaiter await() {
        idleUntil(() -> done);
        return this;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no reply from the stand-in server within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
