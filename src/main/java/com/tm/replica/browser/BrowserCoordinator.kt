/*
 * Turns incoming server messages into player commands on a BrowserView. Each message is parsed as
 * JSON, and its "payload" object either carries a "video" URL to play or a "value" of "pause",
 * "play" or "stop". Messages without an object payload, and any other values, are ignored.
 */
package com.tm.replica.browser

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tm.replica.server.WebServerMessageListener

class BrowserCoordinator(private val view: BrowserView) : WebServerMessageListener {
    override fun onMessageReceived(text: String?) {
        val json = Gson().fromJson(text, JsonObject::class.java)
        if (json.has("payload") && json["payload"].isJsonObject) {
            val jsonObject: JsonObject = json["payload"].asJsonObject
            // A payload that holds both keys is treated as a video URL, and its "value" is
            // ignored.
            if (isURLParameter(jsonObject)) {
                val url = jsonObject["video"].asString
                view.playVideo(url)
            } else if (jsonObject.has("value")) {
                val playbackRate = jsonObject["value"].asString
                if (playbackRate == "pause") {
                    view.pause()
                }
                if (playbackRate == "play") {
                    view.play()
                }
                if (playbackRate == "stop") {
                    view.stop()
                }
            }
        }
    }

    private fun isURLParameter(jsonObject: JsonObject): Boolean {
        return jsonObject.has("video")
    }
}
