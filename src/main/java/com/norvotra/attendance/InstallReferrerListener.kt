/*
 * Handles the install-referrer connection callback: on an OK response it pulls a code parameter
 * out of the referrer string and hands it to MainActivity, then records in prefs that the check
 * was done and closes the client.
 */
package com.norvotra.attendance

import android.content.SharedPreferences
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/** 설치 referrer 연결 결과를 처리하는 리스너. referrer의 code 값을 초대 코드로 전달한다. */
class InstallReferrerListener(
    private val client: InstallReferrerClient,
    private val activity: MainActivity,
    private val prefs: SharedPreferences
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        var failed = false
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            val ref = try {
                // Any failure reading the referrer becomes an empty string, which the pattern
                // below cannot match.
                client.installReferrer?.installReferrer.orEmpty()
            } catch (_: Exception) {
                ""
            }
            try {
                // Example: "utm_source=x&code=AB12cd" yields "AB12cd"; fewer than 4 alphanumerics
                // after "code=" give no match, and longer runs are cut to their first 12.
                val m = Regex("(?:^|[?&])code=([A-Za-z0-9]{4,12})").find(ref)
                val inv = m?.groupValues?.get(1).orEmpty()
                if (inv.isNotEmpty()) activity.deliverInviteCode(inv)
            } catch (_: Exception) {
                failed = true
            }
        }
        // 코드 처리 중 오류가 나면 확인 완료 표시를 남기지 않는다.
        if (!failed) {
            // A non-OK response code still sets the flag, because failed only turns true when
            // handling the code throws.
            try { prefs.edit().putBoolean("install_referrer_checked", true).apply() } catch (_: Exception) {}
        }
        // Closed on every path, whether or not the code was found.
        try { client.endConnection() } catch (_: Exception) {}
    }
    override fun onInstallReferrerServiceDisconnected() {}
}
