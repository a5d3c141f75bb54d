/*
 * Turns incoming pushes into local chat notifications so the chat_notif_mode pref picks how they
 * alert: "off" drops them, "silent" uses the low-importance silent channel, and any other value
 * uses the sound channel. Messages for the room AppState marks as open while the app is in the
 * foreground are skipped. Tapping a notification reopens MainActivity with the room and message
 * IDs as extras. Refreshed tokens are stored both in gongsu_prefs and in AppState.
 */
package com.norvotra.attendance

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM 메시지 수신 서비스.
 *
 * 두 가지 페이로드 형태를 모두 처리한다:
 * 1) notification 섹션이 있는 메시지
 * 2) 데이터 전용 메시지 — notification 없이 data(room_id/msg_id/text/sender_name)만 전송
 *
 * 어느 쪽이든 여기서 직접 알림을 띄워, 사용자가 설정한
 * [소리+진동] / [무음] 옵션이 적용된다.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE)
            .edit().putString("fcm_token", token).apply()
        AppState.cachedToken = token
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val prefs = getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE)
        val mode = prefs.getString("chat_notif_mode", "sound") ?: "sound"
        // Unknown mode values are not rejected; they fall through to the sound channel.
        if (mode == "off") return

        val roomId = message.data["room_id"].orEmpty()

        // 앱이 이미 열려 있고 해당 방을 보고 있다면 알림을 생략.
        if (AppState.foreground && roomId.isNotEmpty() && roomId == AppState.activeRoom) {
            // An empty room ID never matches, so pushes without room_id are always shown.
            return
        }

        // Channels are registered before every post because on O and later a post to a missing
        // channel is not shown.
        ensureChannels(this)

        val useSilent = (mode == "silent")
        val channelId = if (useSilent) CHANNEL_SILENT else CHANNEL_SOUND

        // notification 섹션이 있으면 그걸, 없으면 data로부터 텍스트 구성
        val notifTitle = message.notification?.title
            ?: message.data["sender_name"]?.takeIf { it.isNotBlank() }
            ?: "새 메시지"
        // Same precedence as the title: the notification body, then non-blank data text, then a
        // fixed default.
        val notifBody = message.notification?.body
            ?: message.data["text"]?.takeIf { it.isNotBlank() }
            ?: "새 메시지가 도착했습니다."

        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("push_room_id", roomId)
            putExtra("push_msg_id", message.data["msg_id"].orEmpty())
        }
        // The request code is the room ID's hash, so each room keeps its own PendingIntent, and a
        // later push for the same room overwrites its msg_id extra through FLAG_UPDATE_CURRENT;
        // pushes without a room share the "chat" slot.
        val pi = PendingIntent.getActivity(
            this,
            roomId.ifEmpty { "chat" }.hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Priority and setSilent carry the mode on devices below O, where channel importance does
        // not apply.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(notifTitle)
            .setContentText(notifBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notifBody))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(if (useSilent) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setSilent(useSilent)
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // msg_id가 같으면 같은 알림으로 합쳐진다 — 같은 ID로 notify하면 업데이트(중복 없음).
        val notifId = message.data["msg_id"]?.hashCode() ?: System.currentTimeMillis().toInt()
        try {
            nm.notify(notifId, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS 권한 미허용 시 침묵
        }
    }

    companion object {
        /**
         * DailyReminderReceiver.ensureChannel also registers it, through ensureChannels, so the
         * first creation has the same sound and vibration.
         */
        const val CHANNEL_SOUND = "gongsu_chat"
        const val CHANNEL_SILENT = "gongsu_chat_silent"

        /**
         * Called for every message; re-creating an existing channel keeps the settings the user
         * has changed on it.
         */
        fun ensureChannels(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 소리+진동 채널 — HIGH 중요도, 기본 알림음
            val soundCh = NotificationChannel(
                CHANNEL_SOUND,
                "채팅 알림 (소리+진동)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "새 채팅 메시지를 소리와 진동으로 알립니다."
                setShowBadge(true)
                enableVibration(true)
                setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }

            // 무음 채널 — LOW 중요도, 소리 없음
            val silentCh = NotificationChannel(
                CHANNEL_SILENT,
                "채팅 알림 (무음)",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "새 채팅 메시지를 소리 없이 표시합니다."
                setShowBadge(true)
                enableVibration(false)
                // A null sound makes the channel soundless; together with IMPORTANCE_LOW it
                // neither rings nor pops up.
                setSound(null, null)
            }

            // Both channels are created each time, so switching modes never posts to a channel
            // that doesn't exist yet.
            nm.createNotificationChannel(soundCh)
            nm.createNotificationChannel(silentCh)
        }
    }
}
