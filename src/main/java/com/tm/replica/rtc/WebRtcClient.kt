/*
 * Wraps one WebRTC peer connection on Android. The factory is initialised in the constructor, and
 * a single EGL context is shared by the hardware decoder, the encoder and any renderer set up
 * through initSurfaceView. The connection factory and the peer connection are only built lazily,
 * on the first RtcClient call. If creating the connection returns null, every RtcClient call
 * silently does nothing.
 */
package com.tm.replica.rtc

import android.app.Application
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

class WebRtcClient(context: Application, observer: PeerConnection.Observer) : RtcClient {

    /**
     * This init block runs before the property initialisers below it, so the global initialize
     * call comes before the EGL context and the factory are created.
     */
    init {
        initPeerConnectionFactory(context)
    }

    private val rootEglBase: EglBase = EglBase.create()
    private val peerConnectionFactory: PeerConnectionFactory by lazy { buildPeerConnectionFactory() }
    /**
     * The connection is created on first access, which also builds the factory through its own
     * lazy delegate.
     */
    private val peerConnection: PeerConnection? by lazy { buildPeerConnection(observer) }
    /**
     * These constraints are passed to createAnswer, asking to receive both video and audio.
     */
    private val constraints = MediaConstraints().apply {
        //add all constraint
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
    }

    /**
     * Calling release first allows a renderer that was already initialised to be set up again. It
     * then shares rootEglBase's context with the hardware decoder.
     */
    fun initSurfaceView(view: SurfaceViewRenderer, rendererEvents: RendererCommon.RendererEvents) = view.run {
        release()
        setMirror(false)
        setEnableHardwareScaler(true)
        init(rootEglBase.eglBaseContext, rendererEvents)
    }

    override fun answer(sdpObserver: SdpObserver) {
        peerConnection?.apply {
            createAnswer(sdpObserver, constraints)
        }
    }

    override fun onOfferReceived(description: String, sdpObserver: SdpObserver) {
        peerConnection?.apply {
            setRemoteDescription(sdpObserver, SessionDescription(SessionDescription.Type.OFFER, description))
        }
    }

    override fun addIceCandidate(iceCandidate: IceCandidate?) {
        peerConnection?.apply {
            addIceCandidate(iceCandidate)
        }
    }

    override fun setLocalDescription(sdpObserver: SdpObserver, sessionDescription: SessionDescription?) {
        peerConnection?.apply {
            setLocalDescription(sdpObserver, sessionDescription)
        }
    }

    private fun initPeerConnectionFactory(context: Application) {
        // The field trial turns on H264 high profile, which matches the encoder factory's flag
        // below.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(true)
                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                .createInitializationOptions())
    }

    private fun buildPeerConnectionFactory(): PeerConnectionFactory =
            PeerConnectionFactory.builder().apply {
                setVideoDecoderFactory(HardwareVideoDecoderFactory(rootEglBase.eglBaseContext))
                // The two flags disable the Intel VP8 encoder and enable H264 high profile.
                setVideoEncoderFactory(DefaultVideoEncoderFactory(rootEglBase.eglBaseContext, false, true))
            }.createPeerConnectionFactory()

    /**
     * An empty ICE server list is passed, so no STUN or TURN servers are configured.
     */
    private fun buildPeerConnection(observer: PeerConnection.Observer): PeerConnection? =
            peerConnectionFactory.createPeerConnection(arrayListOf(), observer)
}
