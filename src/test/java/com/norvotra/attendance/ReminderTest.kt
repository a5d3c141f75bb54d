/*
 * Robolectric tests for DailyReminderReceiver. A fired reminder posts its notification and books
 * the next day, while a disabled reminder does neither. scheduleNext picks today or tomorrow
 * depending on whether the time has passed, and a boot broadcast rebooks from prefs. Broadcasts
 * are delivered through the main looper, so each one is idled before asserting.
 */
package com.norvotra.attendance

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun nextAlarm(): Calendar =
        Calendar.getInstance().apply { timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime }

    /**
     * Counts whole days from today's midnight to the alarm. Integer division by 86,400,000 ms
     * makes any time tomorrow count as 1.
     */
    private fun dayOffset(cal: Calendar): Int {
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        return ((cal.timeInMillis - today.timeInMillis) / 86_400_000L).toInt()
    }

    @Test
    fun reminderPostsNotificationAndBooksTomorrow() {
        prefs.edit().putInt("daily_hour", 23).putInt("daily_minute", 59).commit()
        context.sendBroadcast(Intent(context, DailyReminderReceiver::class.java))
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val posted = notifications.getNotification(1001)
        assertEquals("gongsu_daily", posted.channelId)
        // The chat sound channel it registers first still vibrates for later pushes.
        assertTrue(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("gongsu_chat").shouldVibrate())
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Even though 23:59 today is still ahead, the chain moves on to tomorrow.
        val next = nextAlarm()
        assertEquals(1, dayOffset(next))
        assertEquals(23, next.get(Calendar.HOUR_OF_DAY))
        assertEquals(59, next.get(Calendar.MINUTE))
    }

    @Test
    fun reminderDoesNothingWhenOff() {
        // With daily_enabled false, the receiver neither posts nor rebooks.
        prefs.edit().putBoolean("daily_enabled", false).commit()
        context.sendBroadcast(Intent(context, DailyReminderReceiver::class.java))
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun scheduleRollsToTomorrowOnlyOncePassed() {
        // 00:00 has already passed today except at the exact midnight, so the alarm goes to
        // tomorrow.
        DailyReminderReceiver.scheduleNext(context, 0, 0)
        assertEquals(1, dayOffset(nextAlarm()))

        DailyReminderReceiver.scheduleNext(context, 23, 59)
        // Scheduling again replaces the earlier alarm rather than adding a second one. 23:59 is
        // still ahead unless the test runs in the last minute of the day.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(0, dayOffset(nextAlarm()))
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm()!!.type)
    }

    @Test
    fun bootRestoresReminderFromPrefs() {
        prefs.edit().putInt("daily_hour", 7).putInt("daily_minute", 30).commit()
        // An implicit BOOT_COMPLETED broadcast reaches the receiver the manifest registers for it,
        // which reads the hour and minute from prefs.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val next = nextAlarm()
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, next.get(Calendar.MINUTE))
    }
}
