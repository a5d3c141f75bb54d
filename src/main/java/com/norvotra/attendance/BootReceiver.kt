/*
 * Restores the daily reminder alarm after a reboot, using the same prefs file, keys and defaults
 * as the reminder receiver.
 */
package com.norvotra.attendance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 기기 재부팅 시 저장된 매일 오늘몇공 알림을 다시 예약한다.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = context.getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE)
        // The toggle defaults to on, so a missing key still schedules an alarm for 18:00.
        if (prefs.getBoolean("daily_enabled", true)) {
            val h = prefs.getInt("daily_hour", 18)
            val m = prefs.getInt("daily_minute", 0)
            DailyReminderReceiver.scheduleNext(context, h, m)
        }
    }
}
