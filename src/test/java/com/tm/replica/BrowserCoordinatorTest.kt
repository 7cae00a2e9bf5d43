/*
 * Feeds raw JSON messages to BrowserCoordinator and records which BrowserView calls they cause, in
 * order. The view is a fake that only appends a name per call.
 */
package com.tm.replica

import com.tm.replica.browser.BrowserCoordinator
import com.tm.replica.browser.BrowserView
import org.junit.Assert.assertEquals
import org.junit.Test

class BrowserCoordinatorTest {
    private val calls = mutableListOf<String>()
    private val coordinator = BrowserCoordinator(object : BrowserView {
        override fun play() { calls.add("play") }
        override fun pause() { calls.add("pause") }
        override fun stop() { calls.add("stop") }
        override fun playVideo(url: String) { calls.add("playVideo $url") }
    })

    @Test
    fun messagesDriveTheBrowserView() {
        listOf("""{"payload":{"video":"https://example.com/a.mp4"}}""", """{"payload":{"value":"pause"}}""",
            """{"payload":{"value":"play"}}""", """{"payload":{"value":"stop"}}""", """{"payload":{"value":"rewind"}}""",
            """{"payload":"play"}""").forEach(coordinator::onMessageReceived)
        // Only four calls are expected from six messages. The test therefore requires that an
        // unknown value ("rewind") and a payload that is a plain string cause no call at all.
        assertEquals(listOf("playVideo https://example.com/a.mp4", "pause", "play", "stop"), calls)
    }
}
