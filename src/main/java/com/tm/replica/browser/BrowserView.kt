/*
 * Player commands that the coordinator issues when server messages arrive.
 */
package com.tm.replica.browser

interface BrowserView {
    fun play()
    fun pause()
    fun stop()
    fun playVideo(url: String)
}
