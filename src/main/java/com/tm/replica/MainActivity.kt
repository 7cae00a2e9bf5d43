/*
 * Runs the receiver screen. On creation it builds a server and a service publisher, wires both
 * into a SessionCoordinator and starts it. The coordinator then calls back through the SessionView
 * methods to move the screen between progress, error, waiting and video states. When a device
 * connects, a WebRtcClient and an RtcCoordinator are created, and the RtcCoordinator becomes the
 * server's message listener, so messages go from the server to the RtcCoordinator to the client.
 * Incoming tracks are attached to mirrorView, and the UI work from callbacks is posted with
 * runOnUiThread.
 */
package com.tm.replica

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.tm.replica.databinding.ActivityMainBinding
import com.tm.replica.rtc.RtcCoordinator
import com.tm.replica.rtc.RtcView
import com.tm.replica.rtc.WebRtcClient
import com.tm.replica.server.WebServer
import com.tm.replica.server.WebSocketServer
import com.tm.replica.service.publisher.NsdServicePublisher
import com.tm.replica.service.publisher.ServicePublisher
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver

/**
 * Acts as both the SessionView for session progress and the RtcView for media settings, so both
 * coordinators drive this single screen.
 */
class MainActivity : Activity(), SessionView, RtcView {
    /**
     * Created once per onCreate and shared: the SessionCoordinator listens to its state, and each
     * RtcCoordinator later receives its messages.
     */
    private lateinit var server: WebServer
    private lateinit var publisher: ServicePublisher
    private lateinit var coordinator: SessionCoordinator
    private lateinit var rtcCoordinator: RtcCoordinator
    private lateinit var webRtcClient: WebRtcClient

    /**
     * Holds the last value passed to setAspect, stored before the UI update is posted. It is
     * exposed as a plain JVM field.
     */
    @JvmField var aspect: Int = 0
    lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The server and publisher listeners are assigned inside buildCoordinator, so they are in
        // place before start lets any events occur.
        buildCoordinator()
        coordinator.start()

        binding.informationButton.setOnClickListener(::openInformationActivity)
        // recreate runs onDestroy, which stops the coordinator, and then onCreate, which builds a
        // new server, publisher and coordinator.
        binding.retryButton.setOnClickListener { recreate() }
        binding.reviewButton.setOnClickListener { openReviewFlow() }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        // Stops the session before the activity is torn down, so the server and publisher are not
        // left running after the screen is gone.
        coordinator.stop()
        super.onDestroy()
    }

    private fun buildCoordinator() {
        server = WebSocketServer.buildServer()
        publisher = NsdServicePublisher(this)
        coordinator = SessionCoordinator(this, server, publisher)
        // These two assignments link events back to the coordinator; without them the coordinator
        // would never learn of server or publisher changes.
        server.stateListener = coordinator
        publisher.listener = coordinator
    }

    override fun showError() {
        runOnUiThread {
            binding.informationTextView.setText(R.string.errorMessage)
            binding.progressBar.visibility = View.GONE
        }
    }

    override fun showInitialView() {
        runOnUiThread {
            binding.progressBar.visibility = View.GONE
            binding.informationButton.visibility = View.VISIBLE
            binding.retryButton.visibility = View.VISIBLE
            binding.reviewButton.visibility = View.VISIBLE
            binding.informationTextView.visibility = View.VISIBLE
            binding.mirrorView.visibility = View.GONE
        }
    }

    /**
     * For example, aspect 2 selects SCALE_ASPECT_FILL, which crops the video to fill the view,
     * while 0, 1 or any other value selects SCALE_ASPECT_FIT, which shows the whole frame inside
     * the view.
     */
    override fun setAspect(aspect: Int) {
        this.aspect = aspect
        runOnUiThread {
            binding.mirrorView.visibility = View.VISIBLE
            binding.mirrorView.setScalingType(if (aspect == 2) RendererCommon.ScalingType.SCALE_ASPECT_FILL else RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            binding.mirrorView.requestLayout()
        }
    }

    override fun showInitializing() {
        runOnUiThread {
            binding.informationTextView.setText(R.string.connectingMessage)
            binding.progressBar.visibility = View.VISIBLE
        }
    }

    override fun showWaitingForConnection() {
        runOnUiThread {
            binding.informationTextView.setText(R.string.connectedMessage)
            binding.progressBar.visibility = View.GONE
        }
    }

    /**
     * buildRtcClient runs inside this UI-thread block. Each call replaces webRtcClient and
     * rtcCoordinator with new instances.
     */
    override fun showDeviceConnected() {
        runOnUiThread {
            binding.informationTextView.setText(R.string.connectingMessage)
            binding.progressBar.visibility = View.VISIBLE
            buildRtcClient()
        }
    }

    private fun buildRtcClient() {
        // Most of these callbacks only log. ICE connection changes are forwarded to the
        // coordinator, and stream add and remove events attach or detach the renderer.
        webRtcClient = WebRtcClient(application, object: PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                Log.d("PeerConnection", "onIceCandidate")
            }
            override fun onDataChannel(dataChannel: DataChannel?) {
                Log.d("PeerConnection", "onDataChannel")
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                Log.d("PeerConnection", "onIceConnectionReceivingChange $receiving")
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                Log.d("PeerConnection", "onIceConnectionChange $state")
                // rtcCoordinator is assigned after the client is built. This call reads the
                // property when the callback fires, so it depends on that assignment having
                // already happened.
                rtcCoordinator.onIceConnectionChange(state)
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
                Log.d("PeerConnection", "onIceCandidatesRemoved")
            }
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                Log.d("PeerConnection", "onIceGatheringChange ${state?.name}")
            }
            override fun onAddStream(stream: MediaStream?) {
                Log.d("PeerConnection", "onAddStream")
            }

            override fun onSignalingChange(state: PeerConnection.SignalingState?) {
                Log.d("PeerConnection", "onSignalingChange ${state?.name}")
            }

            override fun onRemoveStream(stream: MediaStream?) {
                Log.d("PeerConnection", "onRemoveStream")
                this@MainActivity.runOnUiThread {
                    // Detaches mirrorView from the first video track of the removed stream, on the
                    // UI thread where the view is used. A null stream or a stream with no video
                    // track is ignored.
                    stream?.videoTracks?.firstOrNull()?.removeSink(binding.mirrorView)
                }
            }

            override fun onRenegotiationNeeded() {
                Log.d("PeerConnection", "onRenegotiationNeeded")
            }

            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                Log.d("PeerConnection", "onAddTrack")
                this@MainActivity.runOnUiThread {
                    // Only the first stream's first video track is rendered. showMirrorView still
                    // runs when no stream or track is present.
                    streams?.firstOrNull()?.videoTracks?.firstOrNull()?.addSink(binding.mirrorView)
                    setSpeakerOn(streams?.firstOrNull())
                    showMirrorView()
                }
            }
        })

        runOnUiThread {
            // Prepares mirrorView for rendering with this client, and passes
            // MirrorViewRendererEvents to receive renderer events. It is posted to the UI thread.
            this.webRtcClient.initSurfaceView(binding.mirrorView, MirrorViewRendererEvents(this))
            binding.mirrorView.requestLayout()
        }

        rtcCoordinator = RtcCoordinator(this, server, webRtcClient)
        // Routes later server messages to the new coordinator, replacing any listener from an
        // earlier connection.
        server.messageListener = rtcCoordinator
    }

    /**
     * Touches views directly, so it must run on the UI thread. Its only caller does so inside
     * runOnUiThread.
     */
    private fun showMirrorView() {
        binding.progressBar.visibility = View.GONE
        binding.informationButton.visibility = View.GONE
        binding.retryButton.visibility = View.GONE
        binding.reviewButton.visibility = View.GONE
        binding.informationTextView.visibility = View.GONE
        binding.mirrorView.visibility = View.VISIBLE
    }

    /**
     * Switches audio to normal mode with the speakerphone on and sets the first audio track, if
     * any, to full volume 1.0.
     */
    private fun setSpeakerOn(stream: MediaStream?) {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = true
        stream?.audioTracks?.firstOrNull()?.setVolume(1.0)
    }
    /**
     * volume is treated as a percentage of each stream's maximum. With a maximum of 15 and a
     * volume of 50, the result is 15 * 50 / 100 = 7 after integer division. Flags 0 means no
     * volume UI is shown.
     */
    override fun setVolume(volume: Int) {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume / 100, 0)
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * volume / 100, 0)
    }

    /**
     * State text from the coordinator is deliberately ignored on this screen.
     */
    override fun showState(state: String?) { /* no-op */ }

    private fun openInformationActivity(view: View?) {
        startActivity(Intent(this, InformationActivity::class.java))
    }

    /**
     * Asks the in-app review API for a review flow. If the request fails, it instead opens a store
     * page through ACTION_VIEW.
     */
    private fun openReviewFlow() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task  ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
                flow.addOnCompleteListener {
                    Log.d("addOnCompleteListener2", it.toString())
                }
            } else {
                // Fire TV devices are sent to the Amazon store, everything else to Google Play
                val reviewUrl = if (Regex("AFTN").matches(Build.MODEL)) {
                    "amzn://apps/android?p=com.tm.replica"
                } else {
                    // Regex.matches needs the whole model string to equal the pattern. A device
                    // whose model does not match can still get the first URL if it reports this
                    // system feature.
                    if (packageManager.hasSystemFeature("amazon.hardware.fire_tv")) {
                        "amzn://apps/android?p=com.tm.replica"
                    } else {
                        "https://play.google.com/store/apps/details?id=com.tm.replica"
                    }
                }
                Log.d("addOnCompleteListener", reviewUrl)
                // Opens the chosen URI with whatever app handles it on the device.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(reviewUrl)))
            }
        }
    }
}
