/*
 * Runs the information screens under Robolectric. It checks that the information buttons start
 * InformationActivity and that the slideshow advances on the main looper's clock. It also checks
 * that review opens a store link chosen by device model. Started activities are read from the
 * activity shadow, and each slide is read as its title text paired with the drawable resource id.
 */
package com.tm.replica

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class InformationTest {
    private val information = Robolectric.buildActivity(InformationActivity::class.java)

    /**
     * Idles the main looper and polls the shadow for the next started intent every 10 ms for up to
     * 5 s. It returns the first one found, or fails with "no activity started".
     */
    private fun nextStarted(activity: Activity): Intent {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < end) { "no activity started" }
            Thread.sleep(10)
        }
    }

    /**
     * A slide as (title text, resource id the image's drawable was created from), so text and
     * picture are compared in one assertion.
     */
    private fun step(activity: Activity): Pair<String, Int> = Pair(
        activity.findViewById<TextView>(R.id.titleTextView).text.toString(),
        shadowOf(activity.findViewById<ImageView>(R.id.imageView).drawable).createdFromResId
    )

    @Test
    fun informationButtonsOpenTheInstructionsSlideshow() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().binding.informationButton.performClick()
        assertEquals(InformationActivity::class.java.name, nextStarted(main.get()).component?.className)
        main.destroy()

        val activity = information.setup().get()
        assertEquals(Pair("1. ${activity.getString(R.string.find)}\n\uD83D\uDD0E", R.drawable.step1), step(activity))
        // Advancing the paused clock 3 s shows step 2. A further 10 s must end back on step 1, so
        // the test requires the slideshow to loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(Pair("2. ${activity.getString(R.string.connect)}\n\uD83D\uDD17", R.drawable.step2), step(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(R.drawable.step1, step(activity).second)
        activity.findViewById<ImageButton>(R.id.informationButton).performClick()
        assertEquals(InformationActivity::class.java.name, nextStarted(activity).component?.className)
    }

    @Test
    fun reviewOpensGooglePlayWhereThePlayReviewCannotRun() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().binding.reviewButton.performClick()
        // Under Robolectric the expected result of review is a Play Store details intent for this
        // package.
        assertEquals("https://play.google.com/store/apps/details?id=com.tm.replica", nextStarted(main.get()).dataString)
        main.destroy()
    }

    @Test
    fun reviewOpensTheAmazonAppstoreOnFireTv() {
        // Sets Build.MODEL for this test. With this model the expected review link uses the amzn
        // scheme instead of the Play Store.
        ShadowBuild.setModel("AFTMM")
        val activity = information.setup().get()
        activity.findViewById<ImageButton>(R.id.reviewButton).performClick()
        assertEquals("amzn://apps/android?p=com.tm.replica", nextStarted(activity).dataString)
    }
}
