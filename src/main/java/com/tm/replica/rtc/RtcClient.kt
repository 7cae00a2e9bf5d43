/*
 * WebRTC peer operations, with results reported through the given SdpObserver callbacks.
 */
package com.tm.replica.rtc

import org.webrtc.IceCandidate
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

interface RtcClient {

    fun answer(sdpObserver: SdpObserver)

    /**
     * The offer SDP is passed as raw text; the implementation wraps it as an OFFER description.
     */
    fun onOfferReceived(description: String, sdpObserver: SdpObserver)

    fun addIceCandidate(iceCandidate: IceCandidate?)

    fun setLocalDescription(sdpObserver: SdpObserver, sessionDescription: SessionDescription?)
}
