/*
 * Refreshes the app's widgets from a repeating alarm, but only when they have gone stale.
 * registerAlarm first cancels any earlier alarm, then schedules this receiver to fire 15 minutes
 * later and every 15 minutes after that. On each alarm, onReceive measures the time since
 * BaseWidgetProvider.getLastUpdateTime and calls WeatherUtils.refreshWidgets only when that gap is
 * over 15 minutes. Both static methods build the PendingIntent from the same request code and
 * receiver intent, so cancelAlarm removes exactly what registerAlarm set.
 */
package com.rallafen.weather.forecast.weather.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.widgets.base.BaseWidgetProvider;

public class BackupUpdateWidgetRecver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent _intent) {
      Log.d("BkUpdateWidgetReceiver", "alarm trigger: " + _intent);
      // The check below is strict: a gap of exactly 900000 ms (15 * 60 * 1000) does not refresh,
      // while 900001 ms does.
      long _now = System.currentTimeMillis();
      // if the widgets were last updated more than 15' ago => call update
      if (_now - BaseWidgetProvider.getLastUpdateTime(context) > 15 * 60 * 1000L) {
         Log.d("BkUpdateWidgetReceiver", "call update widget");
         WeatherUtils.refreshWidgets(context);
      }
   }
   
   public static void registerAlarm(Context context) {
      Log.d("BkUpdateWidgetReceiver", "register alarm");
      // Cancelling first means that calling registerAlarm again leaves one schedule rather than
      // two.
      cancelAlarm(context);
      AlarmManager _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      int alarmId = 588722;
      PendingIntent _pendingIntent = PendingIntent.getBroadcast(context, alarmId,
              new Intent(context, BackupUpdateWidgetRecver.class),
              WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
      // ELAPSED_REALTIME counts from boot and does not wake the device, so an alarm that falls due
      // during sleep is delivered after the device next wakes.
      _am.setRepeating(AlarmManager.ELAPSED_REALTIME,
              SystemClock.elapsedRealtime() + 15 * 60 * 1000L, 15 * 60 * 1000L,
              _pendingIntent);
   }

   public static void cancelAlarm(Context context) {
      try {
         Log.d("BkUpdateWidgetReceiver", "unregist alarm");
         AlarmManager _am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         // The request code and intent must equal those in registerAlarm, so that getBroadcast
         // yields a PendingIntent that AlarmManager.cancel matches. Any exception is swallowed, so
         // a cancel never fails its caller.
         int alarmId = 588722;
         _am.cancel(PendingIntent.getBroadcast(context, alarmId,
                 new Intent(context, BackupUpdateWidgetRecver.class),
                 WeatherUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT)));
      } catch (Exception _ignore) {
      }
   }
}
