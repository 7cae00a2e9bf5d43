/*
 * Steps of the answering signalling flow, in their order.
 */
package com.tm.replica.rtc

enum class RtcState {
    WaitingForOffer,
    OfferReceived,
    Answering,
    Answered,
    Connected
}
