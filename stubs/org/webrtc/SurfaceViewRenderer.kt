// Stand-in for WebRTC's renderer (org.webrtc): a plain SurfaceView that draws nothing. It keeps its
// scaling type and reports each frame's size and rotation to its renderer events as the real one does.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class SurfaceViewRenderer(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), VideoSink {
    private var rendererEvents: RendererCommon.RendererEvents? = null
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private var frameSize: List<Int>? = null

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        this.rendererEvents = rendererEvents
    }

    fun release() {
        rendererEvents = null
        frameSize = null
    }

    /**
     * setMirror and setEnableHardwareScaler do nothing here, and onFrame draws nothing, unlike the
     * library renderer.
     */
    fun setMirror(mirror: Boolean) {}

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        requestLayout()
    }

    fun getScalingType() = scalingType

    override fun onFrame(frame: VideoFrame) {
        val size = listOf(frame.width, frame.height, frame.rotation)
        if (size == frameSize) return
        val first = frameSize == null
        frameSize = size
        rendererEvents?.onFrameResolutionChanged(frame.width, frame.height, frame.rotation)
        if (first) rendererEvents?.onFirstFrameRendered()
    }
}

class RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }

    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    companion object {
        fun create() = EglBase()
    }
}
