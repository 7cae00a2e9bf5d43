package com.tm.replica

import org.webrtc.RendererCommon

class MirrorViewRendererEvents(private val activity: MainActivity) : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() {}

    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
        // With the default aspect, rotated frames fill the view and upright frames fit into it.
        activity.runOnUiThread {
            // Only the default aspect follows the frame rotation; other aspect values keep the
            // scaling they were given.
            if (activity.aspect == 0) {
                if (rotation == 90 || rotation == 270) {
                    activity.binding.mirrorView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                } else {
                    activity.binding.mirrorView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                }
            }
        }
    }
}
