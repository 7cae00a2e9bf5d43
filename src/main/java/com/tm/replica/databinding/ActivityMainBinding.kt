/*
 * Binds the views of the main layout to typed fields, looked up once when the binding is built.
 * The layout is inflated with no parent through inflate.
 */
package com.tm.replica.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.tm.replica.R
import org.webrtc.SurfaceViewRenderer

// View binding of res/layout/activity_main.xml, as the Android build's view binding makes it.
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Each lookup runs in the constructor. An id missing from the layout gives null, and assigning
     * that to these non-null fields throws there, not at first use.
     */
    val informationButton: ImageButton = root.findViewById(R.id.informationButton)
    val informationTextView: TextView = root.findViewById(R.id.informationTextView)
    val mirrorView: SurfaceViewRenderer = root.findViewById(R.id.mirrorView)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val retryButton: ImageButton = root.findViewById(R.id.retryButton)
    val reviewButton: ImageButton = root.findViewById(R.id.reviewButton)

    companion object {
        // A null parent and attachToRoot false leave root detached. The root's XML layout params
        // are not applied until a caller adds it to a parent.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
