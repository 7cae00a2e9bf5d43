// Stand-in for WebRTC's media streams and tracks (org.webrtc), part of the engine stand-in in PeerConnection.kt.
// Tracks keep what the app hands them: a video track its sinks, an audio track its volume.
package org.webrtc

class MediaStream(val id: String) {
    val videoTracks = mutableListOf<VideoTrack>()
    val audioTracks = mutableListOf<AudioTrack>()
}

class VideoTrack(val id: String) {
    val sinks = mutableListOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }
}

class AudioTrack(val id: String) {
    private var volume: Double? = null

    fun setVolume(volume: Double) {
        this.volume = volume
    }

    /**
     * Real WebRTC AudioTrack has no volume getter.
     */
    fun getVolume() = volume
}

interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class VideoFrame(val width: Int, val height: Int, val rotation: Int)
