/*
 * Renders the home-screen widget from strings stored in the "gongsu_widget" prefs. Code that
 * writes those prefs calls refreshAll to push new values to every placed widget, while the system
 * calls onUpdate for the IDs it wants redrawn. Both paths funnel into update, which rebuilds the
 * whole RemoteViews from scratch each time.
 */
package com.norvotra.attendance

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.util.Calendar

/** 홈 화면 위젯. 저장된 요약값을 SharedPreferences에서 읽어 표시. */
class GongsuWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { update(context, appWidgetManager, it) }
    }

    companion object {
        const val PREFS = "gongsu_widget"

        fun refreshAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, GongsuWidgetProvider::class.java))
            ids.forEach { update(context, mgr, it) }
        }

        fun update(context: Context, mgr: AppWidgetManager, widgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Calendar.MONTH is zero-based, so the +1 turns January into "1월 요약".
            val defMonth = "${Calendar.getInstance().get(Calendar.MONTH) + 1}월 요약"
            val views = RemoteViews(context.packageName, R.layout.widget_today_gongsu)
            // getString is typed nullable in Kotlin, so each read gets a second fallback with the
            // same default.
            views.setTextViewText(R.id.widgetTitle, prefs.getString("title", "오늘몇공") ?: "오늘몇공")
            views.setTextViewText(R.id.widgetMonth, prefs.getString("monthLabel", defMonth) ?: defMonth)
            val days = prefs.getString("days", "0일") ?: "0일"
            val gongsu = prefs.getString("gongsu", "0.0") ?: "0.0"
            // Example: days "12일" and gongsu "10.5" show as "12일 · 10.5공".
            views.setTextViewText(R.id.widgetSummary, "$days · ${gongsu}공")
            views.setTextViewText(R.id.widgetPay, prefs.getString("pay", "0원") ?: "0원")

            val launch = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 3001 with FLAG_UPDATE_CURRENT gives every widget instance one shared
            // tap intent that opens MainActivity.
            val pi = PendingIntent.getActivity(
                context, 3001, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widgetRoot, pi)
            // Replaces the widget's whole view, so every field must be set above on each call.
            mgr.updateAppWidget(widgetId, views)
        }
    }
}
