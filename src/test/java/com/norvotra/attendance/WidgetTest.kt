/*
 * Robolectric test that seeds the widget prefs the way saveToday writes them and creates a
 * GongsuWidgetProvider instance. It checks each text view of the widget layout and that tapping
 * the root starts MainActivity.
 */
package com.norvotra.attendance

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @Test
    fun widgetShowsStoredSummaryAndTapOpensApp() {
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences(GongsuWidgetProvider.PREFS, Context.MODE_PRIVATE).edit()
            .putString("title", "오늘 1공").putString("monthLabel", "12월 요약")
            .putString("days", "12일").putString("gongsu", "10.5").putString("pay", "1,575,000원").commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Creating the widget runs the provider's update, which fills the layout from these prefs.
        val id = widgets.createWidget(GongsuWidgetProvider::class.java, R.layout.widget_today_gongsu)

        val view = widgets.getViewFor(id)
        fun text(viewId: Int) = view.findViewById<TextView>(viewId)!!.text.toString()
        assertEquals("오늘 1공", text(R.id.widgetTitle))
        assertEquals("12월 요약", text(R.id.widgetMonth))
        // The summary line joins days and gongsu with a middle dot and the 공 suffix; pay has its
        // own view.
        assertEquals("12일 · 10.5공", text(R.id.widgetSummary))
        assertEquals("1,575,000원", text(R.id.widgetPay))

        view.findViewById<android.view.View>(R.id.widgetRoot)!!.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }
}
