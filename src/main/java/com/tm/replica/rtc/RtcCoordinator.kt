/*
 * Runs the answering side of WebRTC signalling. JSON text arrives from the web server and is
 * routed to the RtcClient: ICE candidates are added directly, and an offer moves the state machine
 * forward. Each SdpObserver callback then advances the state one step: remote description set,
 * answer created, local description set. The answer is then broadcast back through the server. Any
 * reported failure is shown on the RtcView.
 */
package com.tm.replica.rtc

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tm.replica.server.WebServer
import com.tm.replica.server.WebServerMessageListener
import java.util.Locale
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RtcCoordinator(private val view: RtcView, private val server: WebServer, private val client: RtcClient) : WebServerMessageListener, SdpObserver {
    private var state: RtcState = RtcState.WaitingForOffer

    fun currentState(): RtcState = state

    /**
     * Expects an envelope such as
     * {"type":"SessionDescription","payload":{"type":"offer","sdp":"..."}}; the three checks are
     * independent, so one message can match more than one of them.
     */
    override fun onMessageReceived(text: String?) {
        val gson = Gson()
        val jsonObject = gson.fromJson(text, JsonObject::class.java)
        val payload = jsonObject.get("payload")
        val data = payload.asJsonObject
        if (isIceCandidate(jsonObject)) {
            val iceCandidate: IceCandidate = gson.fromJson(data, IceCandidate::class.java)
            client.addIceCandidate(iceCandidate)
        }
        if (isSessionDescription(jsonObject)) {
            if (isOffer(data)) {
                val sessionDescription = data.get("sdp").asString
                state = RtcState.OfferReceived
                view.showState("Offer Received")
                client.onOfferReceived(sessionDescription, this)
            }
        }
        // Mirror parameters are detected from the payload's keys, not from the envelope type; both
        // "aspect" and "volume" must be present.
        if (isMirrorParameters(data)) {
            val aspect = data.get("aspect").asInt
            view.setAspect(aspect)
            val volume = data.get("volume").asInt
            view.setVolume(volume)
        }
    }

    private fun isIceCandidate(jsonObject: JsonObject) =
            jsonObject.has("type") && jsonObject.get("type").asString == "IceCandidate"

    private fun isSessionDescription(jsonObject: JsonObject) =
            jsonObject.has("type") && jsonObject.get("type").asString == "SessionDescription"

    /**
     * The comparison is case-insensitive, so "offer", "Offer" and "OFFER" all match.
     */
    private fun isOffer(jsonObject: JsonObject) =
            jsonObject.has("type") && jsonObject.get("type").asString.toLowerCase(Locale.ROOT) == "offer"

    private fun isMirrorParameters(jsonObject: JsonObject) =
            jsonObject.has("volume") && jsonObject.has("aspect")

    override fun onSetFailure(message: String?) {
        view.showError()
        view.showState("Set Failure")
    }

    /**
     * This success also fires after setLocalDescription. The state check means only the
     * remote-offer success triggers answer creation.
     */
    override fun onSetSuccess() {
        if (state == RtcState.OfferReceived) {
            state = RtcState.Answering
            view.showState("Answering")
            client.answer(this)
        }
    }

    override fun onCreateSuccess(sessionDescription: SessionDescription?) {
        if (state == RtcState.Answering) {
            state = RtcState.Answered
            view.showState("Answered")
            client.setLocalDescription(this, sessionDescription)
        }
        // The first branch has just set Answered, so a single call in state Answering goes
        // straight through to Connected and broadcasts the answer as JSON.
        if (state == RtcState.Answered) {
            state = RtcState.Connected
            view.showState("Connected")
            server.broadcast(Gson().toJson(sessionDescription))
        }
    }

    override fun onCreateFailure(message: String?) {
        view.showError()
        view.showState("Create Failure")
    }

    /**
     * Only FAILED resets to WaitingForOffer so a new offer can be handled; other ICE states leave
     * the state unchanged.
     */
    fun onIceConnectionChange(changedState: PeerConnection.IceConnectionState?) {
        if (changedState == PeerConnection.IceConnectionState.FAILED) {
            state = RtcState.WaitingForOffer
            view.showInitialView()
        }
    }
}
