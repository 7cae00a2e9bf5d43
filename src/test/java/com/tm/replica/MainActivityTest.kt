/*
 * Runs MainActivity under Robolectric against a real WebSocket on port 57609, with the org.webrtc
 * classes from the stubs folder in place of the engine. A test sets up the activity, waits on the
 * information text, and then plays a sender through the Sender client. The sender connects, sends
 * an SDP offer or ICE candidate, fails the connection or leaves. Service discovery registrations
 * are read from the NsdManager shadow. Server work happens off the main thread, so every check of
 * views or registrations polls through waitFor.
 */
package com.tm.replica

import android.content.Context
import android.media.AudioManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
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
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon.ScalingType
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter, so each use reads the controller's current instance. The retry test expects that
     * instance to change.
     */
    private val activity get() = controller.get()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val nsd get() = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
    /**
     * Registration lookups through the shadow use this name and type, so they must match what the
     * activity registers.
     */
    private val service = NsdServiceInfo().apply {
        serviceName = "Replica Cast"
        serviceType = "_replica_android._tcp"
    }
    private val audio get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @After
    fun tearDown() {
        // Skipped when a test has already destroyed the activity, as
        // leavingUnregistersAndStopsTheServer does.
        if (!activity.isDestroyed) controller.destroy()
    }

    /**
     * Polls for up to 5 s, idling the main looper so results posted from server threads reach the
     * views. On timeout the failure message shows the current information text.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out: ${activity.binding.informationTextView.text}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun shows(message: Int) = activity.binding.informationTextView.text == context.getString(message)

    private fun visible(view: View) = view.visibility == View.VISIBLE

    private fun start() {
        controller.setup()
        // The activity counts as serving once the connected message is shown.
        waitFor { shows(R.string.connectedMessage) }
    }

    private fun connect(): Sender {
        start()
        val sender = Sender()
        assertTrue(sender.connectBlocking())
        // An open sender socket alone turns the text to the connecting message.
        waitFor { shows(R.string.connectingMessage) }
        return sender
    }

    /**
     * Each newline in the SDP is written as the JSON escape \r\n. After JSON decoding,
     * "v=0\no=..." arrives as "v=0\r\no=...", with CRLF line ends.
     */
    private fun Sender.offer(sdp: String) =
        send("""{"type":"SessionDescription","payload":{"type":"offer","sdp":"${sdp.replace("\n", "\\r\\n")}"}}""")

    private fun Sender.mirror(): PeerConnection {
        offer(OFFER)
        // The information text hides once the offer is taken. The peer connection is the one most
        // recently constructed, as recorded by the stub.
        waitFor { !visible(activity.binding.informationTextView) }
        return PeerConnection.latest!!
    }

    @Test
    fun startServesAndAnnouncesTheService() {
        Settings.Secure.putString(context.contentResolver, "bluetooth_name", "Living room television by the window")
        start()
        val info = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service))!!
        assertEquals(57609, info.port)
        // The Bluetooth name has 36 characters; the expected "dn" is its first 25.
        assertEquals("Living room television by", String(info.attributes["dn"]!!))
        assertEquals(Build.MODEL, String(info.attributes["hw"]!!))
        assertFalse(visible(activity.binding.progressBar))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The server accepts a fresh connection right after start.
        assertTrue(Sender().connectBlocking())
    }

    @Test
    fun leavingUnregistersAndStopsTheServer() {
        start()
        controller.destroy()
        assertNull(nsd.getRegistrationListener(service))
        // After destroy, the port refuses connections.
        assertFalse(Sender().connectBlocking())
    }

    @Test
    fun aConnectedSenderHidesTheServiceAndIsRegisteredAgainWhenItLeaves() {
        val sender = connect()
        assertTrue(visible(activity.binding.progressBar))
        // While a sender is connected, the service is unregistered; closing the sender must bring
        // the registration back.
        assertNull(nsd.getRegistrationListener(service))
        sender.closeBlocking()
        waitFor { nsd.getRegistrationListener(service) != null }
    }

    @Test
    fun anOfferIsAnsweredAndTheStreamShown() {
        val sender = connect()
        val connection = sender.mirror()
        // Reads replies until one has type ANSWER. poll gives null after 5 s, which ends the
        // sequence, and first then throws.
        val answer = generateSequence { sender.messages.poll(5, TimeUnit.SECONDS) }
            .map { Gson().fromJson(it, JsonObject::class.java) }
            .first { it["type"].asString == "ANSWER" }["description"].asString
        // The stub builds the answer from the offer's two sections and marks each recvonly.
        assertTrue(answer.contains("m=video") && answer.contains("m=audio") && answer.contains("a=recvonly"))
        val stream = connection.remoteStreams.single()
        // The remote video track must render into mirrorView, and its audio track must be set to
        // full volume.
        assertEquals(listOf(activity.binding.mirrorView), stream.videoTracks.single().sinks)
        assertEquals(1.0, stream.audioTracks.single().getVolume())
        assertTrue(audio.isSpeakerphoneOn)
        assertTrue(visible(activity.binding.mirrorView))
        assertFalse(visible(activity.binding.retryButton))
        // The expectations tie a 1920x1080 frame at rotation 90 to fill and a 1080x1920 frame at
        // rotation 0 to fit. The second frame differs in size, so the renderer reports it again.
        activity.binding.mirrorView.onFrame(VideoFrame(1920, 1080, 90))
        waitFor { activity.binding.mirrorView.getScalingType() == ScalingType.SCALE_ASPECT_FILL }
        activity.binding.mirrorView.onFrame(VideoFrame(1080, 1920, 0))
        waitFor { activity.binding.mirrorView.getScalingType() == ScalingType.SCALE_ASPECT_FIT }
    }

    @Test
    fun anIceCandidateReachesThePeerConnection() {
        val sender = connect()
        val connection = sender.mirror()
        sender.send("""{"type":"IceCandidate","payload":{"sdpMid":"0","sdpMLineIndex":0,"sdp":"candidate:1 1 UDP 1 127.0.0.1 5000 typ host"}}""")
        waitFor { connection.iceCandidates.isNotEmpty() }
        assertEquals("0", connection.iceCandidates.single().sdpMid)
    }

    @Test
    fun mirrorParametersSetScalingAndVolume() {
        val sender = connect()
        // aspect 2 expects fill and aspect 1 fit. Volume 50 expects half of each stream's maximum
        // by integer division, e.g. a maximum of 15 gives 7.
        sender.send("""{"payload":{"aspect":2,"volume":50}}""")
        waitFor { activity.binding.mirrorView.getScalingType() == ScalingType.SCALE_ASPECT_FILL }
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        sender.send("""{"payload":{"aspect":1,"volume":50}}""")
        waitFor { activity.binding.mirrorView.getScalingType() == ScalingType.SCALE_ASPECT_FIT }
    }

    @Test
    fun aFailedConnectionBringsBackTheInitialViewAndRetryServesAgain() {
        val sender = connect()
        // Reports ICE failure to the activity's observer, as the stub never checks connectivity.
        sender.mirror().iceConnectionFailed()
        waitFor { visible(activity.binding.retryButton) }
        assertFalse(visible(activity.binding.mirrorView))
        val first = activity
        activity.binding.retryButton.performClick()
        // Retry must yield a new activity instance that serves again.
        waitFor { activity !== first && shows(R.string.connectedMessage) }
        assertTrue(Sender().connectBlocking())
    }

    @Test
    fun anEmptyOfferOrAFailedRegistrationShowsTheError() {
        val sender = connect()
        // An empty SDP has no v= line, so the stub's setRemoteDescription fails.
        sender.offer("")
        waitFor { shows(R.string.errorMessage) }
        assertFalse(visible(activity.binding.progressBar))
        sender.closeBlocking()
        waitFor { nsd.getRegistrationListener(service) != null }
        // Clears the text so the next wait sees an error caused by the registration failure, not
        // the one left from the empty offer.
        activity.runOnUiThread { activity.binding.informationTextView.text = "" }
        nsd.getRegistrationListener(service)!!.onRegistrationFailed(service, NsdManager.FAILURE_INTERNAL_ERROR)
        waitFor { shows(R.string.errorMessage) }
    }

    @Test
    fun aServerThatCannotBindShowsTheError() {
        // Holding the port first makes the activity's server fail to bind. use closes the socket
        // after the check.
        ServerSocket(57609).use {
            controller.setup()
            waitFor { shows(R.string.errorMessage) }
        }
    }

    companion object {
        /**
         * Two media sections, video with mid 0 and audio with mid 1. trimIndent strips the
         * indentation, and offer turns the line breaks into CRLF.
         */
        val OFFER = """
            v=0
            o=- 1 2 IN IP4 127.0.0.1
            s=-
            t=0 0
            m=video 9 UDP/TLS/RTP/SAVPF 96
            a=mid:0
            a=rtpmap:96 VP8/90000
            m=audio 9 UDP/TLS/RTP/SAVPF 111
            a=mid:1
            a=rtpmap:111 opus/48000/2
        """.trimIndent()
    }
}

/**
 * WebSocket client to the activity's server. It queues every text message for the tests to poll;
 * other events are ignored.
 */
class Sender : WebSocketClient(URI("ws://127.0.0.1:57609")) {
    val messages = LinkedBlockingQueue<String>()

    override fun onOpen(handshake: ServerHandshake?) {}

    override fun onMessage(message: String) {
        messages.add(message)
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {}

    override fun onError(ex: Exception?) {}
}
