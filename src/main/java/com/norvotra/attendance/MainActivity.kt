/*
 * The app's one screen, built in code: today's 공수 entry and the month summary the widget shows,
 * the daily reminder and chat notification settings, the invite code from the install referrer
 * and the chat room a push opened. Day entries live in "gongsu_prefs" under "day_yyyy-MM-dd" as
 * "공수,일당"; each save recomputes the month and writes it into the widget's prefs.
 */
package com.norvotra.attendance

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.android.installreferrer.api.InstallReferrerClient
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Locale

/** 메인 화면. 오늘 공수 입력, 이번 달 요약, 알림 설정, 초대 코드. */
class MainActivity : Activity() {

    /**
     * Holds the day entries, daily_wage, the reminder settings, chat_notif_mode, invite_code and
     * the install_referrer_checked flag. The widget figures go to a separate prefs file.
     */
    private val prefs by lazy { getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE) }

    /**
     * These public lateinit views are set in buildViews, which must run before anything reads
     * them. The tests drive the screen through them.
     */
    lateinit var gongsuInput: EditText
    lateinit var wageInput: EditText
    lateinit var summaryText: TextView
    lateinit var messageText: TextView
    lateinit var inviteText: TextView
    lateinit var roomText: TextView
    lateinit var dailySwitch: Switch
    lateinit var hourPicker: NumberPicker
    lateinit var minutePicker: NumberPicker
    lateinit var chatModeGroup: RadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildViews()

        // 설치 직후엔 알람 체인을 시작하는 곳이 없으므로 화면이 열릴 때마다 다시 예약
        applyReminder()
        // POST_NOTIFICATIONS is a runtime permission only from API 33. A null savedInstanceState
        // limits the prompt to a fresh start, so a recreation such as rotation does not ask again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4001)
        }

        // The lookup runs until the listener records install_referrer_checked, as ReferrerTest
        // shows. Later launches then skip the connection.
        if (!prefs.getBoolean("install_referrer_checked", false)) {
            val client = InstallReferrerClient.newBuilder(this).build()
            client.startConnection(InstallReferrerListener(client, this, prefs))
        }
        // A push tap can start the activity with push_room_id. onNewIntent covers the case where
        // the activity is already running.
        showRoom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest push rather than the launch intent.
        setIntent(intent)
        showRoom(intent)
    }

    override fun onResume() {
        super.onResume()
        // AppState.foreground, together with activeRoom, lets the push service skip a chat
        // notification for the room already on screen while the app is in front (see PushTest).
        AppState.foreground = true
    }

    override fun onPause() {
        AppState.foreground = false
        super.onPause()
    }

    /** referrer에서 찾은 초대 코드를 저장하고 화면에 표시. */
    fun deliverInviteCode(code: String) {
        prefs.edit().putString("invite_code", code).apply()
        inviteText.text = "초대 코드: $code"
    }

    /**
     * A missing or empty extra returns early, so a plain launch keeps whatever room was already
     * active.
     */
    private fun showRoom(intent: Intent?) {
        val room = intent?.getStringExtra("push_room_id").orEmpty()
        if (room.isEmpty()) return
        AppState.activeRoom = room
        roomText.text = "채팅방: $room"
    }

    /** 오늘 공수를 저장하고 이번 달 요약을 위젯 prefs에 기록한다. */
    fun saveToday() {
        // toBigDecimalOrNull yields null for empty or non-numeric text, so both fields are checked
        // before anything is written. When both are bad, the gongsu message is shown.
        val gongsu = gongsuInput.text.toString().trim().toBigDecimalOrNull()
        val wage = wageInput.text.toString().trim().toBigDecimalOrNull()
        if (gongsu == null || wage == null) {
            messageText.text = if (gongsu == null) "공수를 숫자로 입력해 주세요 (예: 1, 0.5, 1.5)"
            else "일당을 숫자로 입력해 주세요"
            return
        }
        val cal = Calendar.getInstance()
        // The zero-padded month and the trailing dash make this a prefix of this month's day keys
        // only. For example, the month-1 prefix ends in -01- and cannot match keys for months 10
        // to 12.
        val month = String.format(Locale.US, "day_%04d-%02d-", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        val today = month + String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH))
        // apply() updates the in-memory map at once, so the prefs.all scan below already sees
        // today's entry. Saving twice on one day overwrites the same key.
        prefs.edit().putString(today, "${gongsu.toPlainString()},${wage.toPlainString()}")
            .putString("daily_wage", wage.toPlainString()).apply()

        var days = 0
        var total = BigDecimal.ZERO
        var pay = BigDecimal.ZERO
        // Sums every day of the month: days counts only entries above zero, total adds each
        // gongsu, and pay adds gongsu times that day's wage. For example, entries 1,200000 and
        // 1.5,150000 give 2 days, a total of 2.5 and pay of 425000.
        prefs.all.filterKeys { it.startsWith(month) }.values.forEach { v ->
            val parts = v.toString().split(",")
            val g = BigDecimal(parts[0])
            if (g.signum() > 0) days++
            total += g
            pay += g * BigDecimal(parts[1])
        }
        // Forces at least one decimal: a total of 2 becomes 2.0, 10 (stripped to 1E+1, scale -1)
        // becomes 10.0, and 2.50 becomes 2.5.
        val shownTotal = total.stripTrailingZeros().let { if (it.scale() < 1) it.setScale(1) else it }
        // commit() writes synchronously, so the figures are stored before refreshAll redraws the
        // widgets. Pay is rounded half up to whole won and grouped, so 425000 becomes 425,000원.
        getSharedPreferences(GongsuWidgetProvider.PREFS, Context.MODE_PRIVATE).edit()
            .putString("title", "오늘 ${gongsu.toPlainString()}공")
            .putString("monthLabel", "${cal.get(Calendar.MONTH) + 1}월 요약")
            .putString("days", "${days}일")
            .putString("gongsu", shownTotal.toPlainString())
            .putString("pay", String.format(Locale.KOREA, "%,d원", pay.setScale(0, RoundingMode.HALF_UP).toLong()))
            .commit()
        GongsuWidgetProvider.refreshAll(this)
        messageText.text = "저장했습니다."
        showSummary()
    }

    /**
     * Reads the figures back from the widget prefs instead of recomputing them. Before the first
     * save it shows the defaults 0일 · 0.0공 · 0원 under an empty month label.
     */
    private fun showSummary() {
        val w = getSharedPreferences(GongsuWidgetProvider.PREFS, Context.MODE_PRIVATE)
        summaryText.text = "${w.getString("monthLabel", "") ?: ""}\n" +
            "${w.getString("days", "0일")} · ${w.getString("gongsu", "0.0")}공 · ${w.getString("pay", "0원")}"
    }

    /** 알림 설정을 저장하고 예약하거나 취소한다. */
    fun saveReminder() {
        // applyReminder reads these values back from prefs, so they must be written first.
        prefs.edit()
            .putBoolean("daily_enabled", dailySwitch.isChecked)
            .putInt("daily_hour", hourPicker.value)
            .putInt("daily_minute", minutePicker.value)
            .commit()
        applyReminder()
        messageText.text = if (dailySwitch.isChecked)
            String.format(Locale.US, "매일 %02d:%02d에 알려드립니다.", hourPicker.value, minutePicker.value)
        else "매일 알림을 껐습니다."
    }

    private fun applyReminder() {
        // These defaults (on, 18:00) match the ones buildViews shows, so a fresh install is booked
        // for 18:00.
        if (prefs.getBoolean("daily_enabled", true)) {
            DailyReminderReceiver.scheduleNext(this, prefs.getInt("daily_hour", 18), prefs.getInt("daily_minute", 0))
        } else {
            DailyReminderReceiver.cancel(this)
        }
    }

    /**
     * Order matters here: messageText and summaryText must exist before showSummary runs. roomText
     * and inviteText must exist before onCreate calls showRoom or the referrer listener delivers a
     * code.
     */
    private fun buildViews() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        fun label(text: String) = TextView(this).also { it.text = text; root.addView(it) }

        label("오늘 몇 공 일하셨나요?")
        gongsuInput = EditText(this).apply {
            hint = "공수 (예: 1, 0.5, 1.5)"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        root.addView(gongsuInput)
        wageInput = EditText(this).apply {
            hint = "일당 (원)"
            inputType = InputType.TYPE_CLASS_NUMBER
            // The field is prefilled with the last wage saved, because saveToday also stores it
            // under daily_wage.
            setText(prefs.getString("daily_wage", ""))
        }
        root.addView(wageInput)
        root.addView(Button(this).apply { text = "오늘 공수 저장"; setOnClickListener { saveToday() } })
        messageText = label("")
        summaryText = label("")
        showSummary()

        label("매일 알림")
        dailySwitch = Switch(this).apply { text = "매일 알림 받기"; isChecked = prefs.getBoolean("daily_enabled", true) }
        root.addView(dailySwitch)
        // The picker ranges keep the stored reminder within 00:00 to 23:59.
        hourPicker = NumberPicker(this).apply { minValue = 0; maxValue = 23; value = prefs.getInt("daily_hour", 18) }
        minutePicker = NumberPicker(this).apply { minValue = 0; maxValue = 59; value = prefs.getInt("daily_minute", 0) }
        root.addView(LinearLayout(this).apply { addView(hourPicker); addView(minutePicker) })
        root.addView(Button(this).apply { text = "알림 설정 저장"; setOnClickListener { saveReminder() } })

        label("채팅 알림")
        chatModeGroup = RadioGroup(this)
        val modes = listOf("sound" to "소리+진동", "silent" to "무음", "off" to "끄기")
        // RadioGroup gives an id to each child added without one, so check(button.id) after
        // addView selects the stored mode. This runs before the listener is set, so restoring the
        // selection writes nothing.
        val current = prefs.getString("chat_notif_mode", "sound")
        modes.forEach { (mode, name) ->
            val button = RadioButton(this).apply { text = name; tag = mode }
            chatModeGroup.addView(button)
            if (mode == current) chatModeGroup.check(button.id)
        }
        chatModeGroup.setOnCheckedChangeListener { group, id ->
            val mode = group.findViewById<RadioButton>(id)?.tag as? String ?: return@setOnCheckedChangeListener
            prefs.edit().putString("chat_notif_mode", mode).apply()
        }
        root.addView(chatModeGroup)

        // A stored invite code is shown again on every launch. Otherwise the label stays empty
        // until deliverInviteCode fills it.
        inviteText = label(prefs.getString("invite_code", null)?.let { "초대 코드: $it" } ?: "")
        roomText = label("")
        setContentView(ScrollView(this).apply { addView(root) })
    }
}
