/*
 * Display and playback settings driven by the signalling flow.
 */
package com.tm.replica.rtc

interface RtcView {
    fun setAspect(aspect: Int)

    fun setVolume(volume: Int)

    fun showInitialView()

    fun showState(state: String?)

    fun showError()
}
