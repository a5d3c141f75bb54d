/*
 * Posts the daily work-entry reminder and keeps a chain of one-shot alarms going: each firing
 * shows the notification and books the next day's alarm at the stored hour and minute.
 * scheduleNext and cancel build the same broadcast PendingIntent (request code 2001, same target
 * class), so a new schedule replaces the pending one and cancel clears it. ensureChannel runs
 * before notify so that on Android O and later the channel exists when the notification is posted.
 */
package com.norvotra.attendance

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Calendar

/**
 * 매일 설정된 시각에 울려 "오늘 몇 공 일하셨나요?" 알림을 보낸다.
 */
class DailyReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val prefs = context.getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE)
        // 사용자가 끄면 아무것도 하지 않음 (다음 날 예약도 안 함)
        if (!prefs.getBoolean("daily_enabled", true)) return

        // The "gongsu_daily" channel must exist before the notification is posted, or on O and
        // later nothing is shown.
        ensureChannel(context)

        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 1001 keeps this tap intent separate from the widget's 3001;
        // FLAG_UPDATE_CURRENT reuses the same slot every day.
        val pi = PendingIntent.getActivity(
            context, 1001, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "gongsu_daily")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("오늘몇공")
            .setContentText("오늘 몇 공 일하셨나요? 공수를 입력해 주세요!")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID 1001 replaces an unread reminder from an earlier day instead of stacking a
        // second one.
        nm.notify(1001, notification)

        // 내일도 같은 시각에 울리도록 다시 예약
        val h = prefs.getInt("daily_hour", 18)
        val m = prefs.getInt("daily_minute", 0)
        // forceTomorrow skips the time comparison, so the chain always advances one day even if
        // this runs before the set minute.
        scheduleNext(context, h, m, forceTomorrow = true)
    }

    companion object {
        /**
         * Besides the reminder channel it registers the push service's chat channels with the
         * push service's own settings, since whichever creation runs first fixes a channel's sound
         * and vibration.
         */
        fun ensureChannel(context: Context) {
            // Channels only exist from O on; on older versions this does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.createNotificationChannel(
                    NotificationChannel("gongsu_daily", "매일 오늘몇공 알림", NotificationManager.IMPORTANCE_DEFAULT)
                )
                // 새 채팅 메시지 알림 채널
                MyFirebaseMessagingService.ensureChannels(context)
            }
        }

        /**
         * 설정된 시각에 알림을 1회 예약한다.
         * forceTomorrow=true면 오늘 시각을 지났든 아니든 내일로 예약.
         */
        fun scheduleNext(context: Context, hour: Int, minute: Int, forceTomorrow: Boolean = false) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(
                context, 2001,
                Intent(context, DailyReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Starts from the current date and time and overwrites only the time of day, so the
            // date stays today until the check below.
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // 이미 지난 시각이거나 강제 내일 예약이면 다음 날로
            if (forceTomorrow || cal.timeInMillis <= System.currentTimeMillis()) {
                // Example: at 19:30 with hour 18 and minute 0, today's 18:00 has passed, so the
                // alarm moves to tomorrow 18:00; at 17:00 it stays today. Calendar.add rolls over
                // month and year ends.
                cal.add(Calendar.DATE, 1)
            }
            // Doze 모드에서도 작동하도록 setAndAllowWhileIdle 사용
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi
            )
        }

        /** 알림 예약 취소 */
        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Must match scheduleNext's request code and Intent target exactly, otherwise the
            // system treats it as a different PendingIntent and the pending alarm survives.
            val pi = PendingIntent.getBroadcast(
                context, 2001,
                Intent(context, DailyReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.cancel(pi)
        }
    }
}
