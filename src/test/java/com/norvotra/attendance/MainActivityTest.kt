/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and check its
 * side effects. They cover the default 18:00 reminder alarm and the notification permission
 * request, turning the reminder off and on through saveReminder, the month summary saveToday
 * writes to the widget prefs and the widget view, and rejection of empty or non-numeric input.
 * Each test reads the same gongsu_prefs and widget prefs files the activity uses, and the alarm
 * manager shadow records what was booked.
 */
package com.norvotra.attendance

import android.Manifest
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE)
    private val widgetPrefs = context.getSharedPreferences(GongsuWidgetProvider.PREFS, Context.MODE_PRIVATE)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    private fun start(): MainActivity {
        // Using the launcher intent also proves the manifest routes the launcher to MainActivity.
        // setup() drives the activity through create and resume.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    /**
     * Turns the next booked trigger time into hour and minute in the default time zone.
     */
    private fun alarmAt(): Pair<Int, Int> = Calendar.getInstance().run {
        timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime
        get(Calendar.HOUR_OF_DAY) to get(Calendar.MINUTE)
    }

    @Test
    fun launcherStartsTheAppWhichBooksTheReminderAndAsksToNotify() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = start()

        // Nothing is in prefs yet, so the defaults apply.
        assertEquals(18 to 0, alarmAt())
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun reminderSettingTurnsTheAlarmOffAndOn() {
        val activity = start()
        activity.dailySwitch.isChecked = false
        activity.saveReminder()
        assertFalse(prefs.getBoolean("daily_enabled", true))
        // Turning the switch off cancels the booked alarm rather than leaving it in place.
        assertNull(alarms.peekNextScheduledAlarm())

        activity.dailySwitch.isChecked = true
        activity.hourPicker.value = 7
        activity.minutePicker.value = 30
        activity.saveReminder()
        assertEquals(7, prefs.getInt("daily_hour", -1))
        assertEquals(30, prefs.getInt("daily_minute", -1))
        assertEquals(7 to 30, alarmAt())
    }

    @Test
    fun savingTodaysGongsuWritesTheMonthSummaryTheWidgetShows() {
        val cal = Calendar.getInstance()
        val month = String.format(Locale.US, "day_%04d-%02d-", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        // Picks a day other than today so the save does not overwrite the seeded entry; on the 1st
        // it uses the 2nd.
        val otherDay = if (cal.get(Calendar.DAY_OF_MONTH) == 1) "02" else "01"
        // Calendar.add rolls the year back in January, so the previous-month key stays valid. Its
        // 3 공 at 100000 must not be counted.
        cal.add(Calendar.MONTH, -1)
        val lastMonth = String.format(Locale.US, "day_%04d-%02d-15", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        // Expected after saving 1.5 at 150000: 2 days, 1 + 1.5 = 2.5 공, and 200000 + 225000 =
        // 425,000원.
        prefs.edit().putString(month + otherDay, "1,200000").putString(lastMonth, "3,100000").commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // The widget is created before the save so refreshAll has an instance to redraw.
        val widgetId = widgets.createWidget(GongsuWidgetProvider::class.java, R.layout.widget_today_gongsu)

        val activity = start()
        activity.gongsuInput.setText("1.5")
        activity.wageInput.setText("150000")
        activity.saveToday()

        assertEquals("2일", widgetPrefs.getString("days", null))
        assertEquals("2.5", widgetPrefs.getString("gongsu", null))
        assertEquals("425,000원", widgetPrefs.getString("pay", null))
        assertEquals("${Calendar.getInstance().get(Calendar.MONTH) + 1}월 요약", widgetPrefs.getString("monthLabel", null))
        val summary = widgets.getViewFor(widgetId).findViewById<TextView>(R.id.widgetSummary)!!
        assertEquals("2일 · 2.5공", summary.text.toString())
        assertTrue(activity.summaryText.text.contains("425,000원"))
    }

    @Test
    fun emptyOrNonNumericEntrySavesNothingAndSaysWhy() {
        val activity = start()
        activity.wageInput.setText("150000")
        // Both an empty field and Hangul text fail to parse as a number.
        for (entry in listOf("", "한공")) {
            activity.gongsuInput.setText(entry)
            activity.saveToday()
            assertTrue(activity.messageText.text.contains("공수를 숫자로"))
        }
        activity.gongsuInput.setText("1")
        activity.wageInput.setText("")
        activity.saveToday()
        assertTrue(activity.messageText.text.contains("일당"))
        // A rejected entry leaves no day key and no widget figures behind.
        assertTrue(prefs.all.keys.none { it.startsWith("day_") })
        assertTrue(widgetPrefs.all.isEmpty())
    }
}
