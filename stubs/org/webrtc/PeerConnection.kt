// Stand-in for the WebRTC engine (org.webrtc): the served Android library ships only Android native code,
// which can't load here. It holds only the members that the app calls. It keeps the offer/answer state,
// computed from the SDP it is given, and reports to the observers as the engine does. ICE connectivity
// is never checked: a failure reaches the observer only through iceConnectionFailed().
package org.webrtc

import android.content.Context

class PeerConnection internal constructor(private val observer: Observer) {
    class IceServer

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    private var remoteSections: List<List<String>>? = null
    val remoteStreams = mutableListOf<MediaStream>()
    val iceCandidates = mutableListOf<IceCandidate>()

    init {
        latest = this
    }

    /**
     * Runs synchronously and only requires a v= line and one m= section. The library parses the
     * whole SDP and calls the observers asynchronously on its signaling thread.
     */
    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        val lines = description.description.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val sections = mutableListOf<MutableList<String>>()
        for (line in lines) {
            if (line.startsWith("m=")) sections.add(mutableListOf(line)) else sections.lastOrNull()?.add(line)
        }
        if (lines.none { it.startsWith("v=") } || sections.isEmpty()) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription")
            return
        }
        remoteSections = sections
        observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER)
        val msid = lines.firstOrNull { it.startsWith("a=msid:") }?.substringAfter(":")?.substringBefore(" ")
        val stream = MediaStream(msid ?: "stream")
        sections.forEachIndexed { index, section ->
            val id = section.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(":") ?: "$index"
            when (section[0].substringAfter("m=").substringBefore(" ")) {
                "video" -> stream.videoTracks.add(VideoTrack(id))
                "audio" -> stream.audioTracks.add(AudioTrack(id))
            }
        }
        remoteStreams.add(stream)
        observer.onAddTrack(RtpReceiver(), arrayOf(stream))
        sdpObserver.onSetSuccess()
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val sections = remoteSections ?: return sdpObserver.onCreateFailure("No remote offer to answer")
        // The answer keeps only m=, c=, mid and rtpmap lines plus a=recvonly per section. It lacks
        // the ICE credentials and DTLS fingerprint a library answer carries.
        val answer = StringBuilder("v=0\r\no=- ${System.currentTimeMillis()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        for (section in sections) {
            section.filter { line -> listOf("m=", "c=", "a=mid:", "a=rtpmap:").any { line.startsWith(it) } }
                .forEach { answer.append(it).append("\r\n") }
            answer.append("a=recvonly\r\n")
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, answer.toString()))
    }

    /**
     * The description is ignored and success is always reported; the library applies it and can
     * call onSetFailure.
     */
    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription?) {
        observer.onSignalingChange(SignalingState.STABLE)
        sdpObserver.onSetSuccess()
    }

    fun addIceCandidate(candidate: IceCandidate?): Boolean = candidate != null && iceCandidates.add(candidate)

    fun iceConnectionFailed() = observer.onIceConnectionChange(IceConnectionState.FAILED)

    companion object {
        @Volatile
        var latest: PeerConnection? = null
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder(context: Context) {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun setFieldTrials(fieldTrials: String) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder {
        fun setVideoDecoderFactory(factory: HardwareVideoDecoderFactory) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    companion object {
        // Does nothing here; the library's call loads and initializes its native code.
        fun initialize(options: InitializationOptions) {}
        fun builder() = Builder()
    }
}

class HardwareVideoDecoderFactory(sharedContext: EglBase.Context?)

class DefaultVideoEncoderFactory(sharedContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
    val optional = mutableListOf<KeyValuePair>()
}

interface SdpObserver {
    fun onCreateSuccess(sessionDescription: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(message: String?)
    fun onSetFailure(message: String?)
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class DataChannel

class RtpReceiver
