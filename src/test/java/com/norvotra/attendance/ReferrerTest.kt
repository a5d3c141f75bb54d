/*
 * Robolectric tests that run InstallReferrerListener against a fake referrer client. They check
 * that a valid code is stored, shown on MainActivity and the connection ended. They also check
 * that the referrer is marked checked whether or not it holds a code.
 */
package com.norvotra.attendance

import android.content.Context
import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReferrerTest {
    /** Answers with the given referrer string, as the Play Store service would. */
    class FakeClient(private val referrer: String) : InstallReferrerClient() {
        var ended = false
        override fun isReady() = true
        override fun startConnection(listener: InstallReferrerStateListener) =
            listener.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK)
        override fun endConnection() { ended = true }
        override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })
    }

    /**
     * The activity is built first so its inviteText exists when the listener delivers a code.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("gongsu_prefs", Context.MODE_PRIVATE)

    private fun connect(referrer: String): FakeClient =
        FakeClient(referrer).also { it.startConnection(InstallReferrerListener(it, activity, prefs)) }

    @Test
    fun referrerCodeReachesTheScreenAndMarksTheCheckDone() {
        val client = connect("utm_source=kakao&code=AB12cd")
        assertEquals("AB12cd", prefs.getString("invite_code", null))
        assertEquals("초대 코드: AB12cd", activity.inviteText.text.toString())
        assertTrue(prefs.getBoolean("install_referrer_checked", false))
        assertTrue(client.ended)
    }

    @Test
    fun referrerWithoutValidCodeDeliversNothingButIsChecked() {
        // Neither xcode=AB12cd nor code=ab yields a code, yet the flag is still set, so
        // MainActivity will not query the referrer again.
        connect("utm_source=kakao&xcode=AB12cd&code=ab")
        assertNull(prefs.getString("invite_code", null))
        assertTrue(prefs.getBoolean("install_referrer_checked", false))
    }
}
