package com.tm.replica

import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start. Android is Robolectric here: this plays the host, launching MainActivity and turning its
// main looper for -Dreplica.seconds (600 unless set), printing the screen each time it changes.
// Run: mvn -q test -Dtest=ReplicaStart -Dreplica.seconds=600
@RunWith(RobolectricTestRunner::class)
class ReplicaStart {
    @Test
    fun serve() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Integer.getInteger falls back to 600 when the property is missing or not a number.
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("replica.seconds", 600)
        var shown = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Taken afresh each turn, since retry replaces the controller's activity.
            val binding = controller.get().binding
            val visible = listOf(binding.informationTextView, binding.progressBar, binding.retryButton, binding.mirrorView)
                .map { it.visibility == View.VISIBLE }
            val screen = "text: ${if (visible[0]) "\"${binding.informationTextView.text}\"" else "hidden"}, progress: ${visible[1]}" +
                ", buttons: ${visible[2]}, mirror view: ${visible[3]} (${binding.mirrorView.getScalingType()})"
            // Printing only on change keeps the log to one line per screen state despite the 10 ms
            // loop.
            if (screen != shown) println(screen)
            shown = screen
            Thread.sleep(10)
        }
        controller.destroy()
    }
}
