/*
 * Holds volatile flags the push service reads to skip alerts for the open room, plus the latest
 * push token.
 */
package com.norvotra.attendance

/** 컴포넌트 간 공유 런타임 상태. volatile로 스레드 간 가시성 보장. */
object AppState {
    /** 앱이 화면에 떠 있는지. */
    @Volatile var foreground: Boolean = false
    /** 현재 채팅방에 들어가 있는 방 ID. 포그라운드일 때 같은 방 알림은 생략한다. */
    @Volatile var activeRoom: String = ""
    @Volatile var cachedToken: String = ""
}
