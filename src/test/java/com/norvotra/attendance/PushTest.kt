/*
 * Robolectric tests that feed RemoteMessages built from plain bundles to
 * MyFirebaseMessagingService.onMessageReceived and inspect what the notification manager shadow
 * recorded. They check the channel, title, body and tap intent extras, the fallback order for
 * title and body, and suppression of the on-screen room while the app is in front. They also check
 * that the chat mode chosen on MainActivity is followed and that the token is stored.
 */
package com.norvotra.attendance

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Each test starts with the app in the background and no active room.
     */
    init {
        AppState.foreground = false
        AppState.activeRoom = ""
    }

    /**
     * Looks the result up by the hashCode of msg_id, or 0 without one, which is the id the tests
     * expect the service to post under. A null result means nothing was posted.
     */
    private fun push(vararg pairs: Pair<String, String>): Notification? {
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))
        return notifications.getNotification(pairs.toMap()["msg_id"]?.hashCode() ?: 0)
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.body get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun chatPushShowsNotificationWhoseTapCarriesRoomAndMessage() {
        val n = push("room_id" to "r1", "msg_id" to "m1", "sender_name" to "김반장", "text" to "내일 7시 집합")!!
        assertEquals(MyFirebaseMessagingService.CHANNEL_SOUND, n.channelId)
        assertEquals("김반장", n.title)
        assertEquals("내일 7시 집합", n.body)
        // savedIntent is the Intent wrapped in the notification's PendingIntent.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("r1", tap.getStringExtra("push_room_id"))
        assertEquals("m1", tap.getStringExtra("push_msg_id"))
    }

    @Test
    fun titleAndBodyFallBackFromNotificationToDataToDefaults() {
        // The gcm.n keys make up the message's notification part, whose title and body win over
        // the data's sender_name and text.
        val fromSection = push("msg_id" to "m2", "gcm.n.e" to "1", "gcm.n.title" to "공지", "gcm.n.body" to "우천 휴무",
            "sender_name" to "김반장", "text" to "무시됨")!!
        assertEquals("공지", fromSection.title)
        assertEquals("우천 휴무", fromSection.body)

        // A blank sender and empty text fall through to the default title and body.
        val blank = push("msg_id" to "m3", "sender_name" to " ", "text" to "")!!
        assertEquals("새 메시지", blank.title)
        assertEquals("새 메시지가 도착했습니다.", blank.body)
    }

    @Test
    fun openRoomIsSkippedOnlyWhileTheAppIsInFront() {
        // setup() resumes the screen with push_room_id r1, so the app is in front with r1 active.
        val screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra("push_room_id", "r1")).setup()

        // Only r1 is dropped while the screen is in front. r2 still shows, and after the pause r1
        // shows again.
        assertNull(push("room_id" to "r1", "msg_id" to "a"))
        push("room_id" to "r2", "msg_id" to "b")!!
        screen.pause()
        push("room_id" to "r1", "msg_id" to "c")!!
    }

    @Test
    fun chatModeChosenOnScreenIsWhatThePushServiceFollows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicks the button with the given label, which checks it and fires the group's listener
        // that stores the mode.
        fun choose(label: String) = (0 until activity.chatModeGroup.childCount)
            .map { activity.chatModeGroup.getChildAt(it) as RadioButton }.first { it.text == label }.performClick()

        choose("무음")
        assertEquals("silent", context.getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE).getString("chat_notif_mode", null))
        assertEquals(MyFirebaseMessagingService.CHANNEL_SILENT, push("msg_id" to "s")!!.channelId)

        choose("끄기")
        // In off mode nothing is posted.
        assertNull(push("msg_id" to "o"))
    }

    @Test
    fun newTokenIsStored() {
        service.onNewToken("tok-123")
        assertEquals("tok-123", context.getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE).getString("fcm_token", null))
        assertEquals("tok-123", AppState.cachedToken)
    }
}
