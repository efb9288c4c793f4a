// Stand-in for the maker's exit-promotion library (not served by any registry). No promotion
// is served here: handleExit answers false, so the app shows its own exit dialog. sendEmail
// opens the mail app through Android's mailto intent.
package com.rallafen.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class ExitHelper {
    private static volatile boolean exiting;

    private ExitHelper() {
    }

    /** True once an exit that handleExit took over has ended; the caller then finishes. */
    public static boolean isExiting() {
        return exiting;
    }

    public static void setExiting(boolean value) {
        exiting = value;
    }

    /**
     * Would show the exit promotion described by {@code data} and take over the exit; answers
     * whether it did. No promotion is served, so it never does.
     */
    public static boolean handleExit(Activity activity, int mode, Object data, String appName) {
        return false;
    }

    /** Opens the mail app with a message to {@code to}. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("ExitHelper", "no mail app", e);
        }
    }
}
