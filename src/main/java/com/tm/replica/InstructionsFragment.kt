/*
 * Shows a four-step instruction slideshow, a review button and an information button.
 * onViewCreated builds the step captions from string resources, binds the views, starts the
 * slideshow and wires the buttons. The slideshow is a self-reposting Runnable on a main-looper
 * Handler that advances a shared index every 3000 ms, and onDestroyView removes it. A review tap
 * opens a store page directly on devices matched by the model or system-feature check. On other
 * devices it tries the in-app review flow and falls back to the store page if the request fails.
 */
package com.tm.replica

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.play.core.review.ReviewManagerFactory

class InstructionsFragment : Fragment(R.layout.fragment_instructions) {
    private lateinit var imageView: ImageView
    private lateinit var titleTextView: TextView

    /**
     * Index of the step shown next; it wraps modulo imageResources.size, so it stays within 0..3.
     */
    private var currentImageIndex = 0

    /**
     * Filled in onViewCreated because getString needs an attached context. Entries pair with
     * imageResources by index, so both arrays must keep the same length.
     */
    private lateinit var textResources: Array<String>
    private val imageResources = arrayOf(
        R.drawable.step1,
        R.drawable.step2,
        R.drawable.step3,
        R.drawable.step4
    )
    /**
     * Bound to the main looper so the slideshow's view updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var slideshowRunnable: Runnable


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textResources = arrayOf(
            "1. ${requireContext().getString(R.string.find)}" + "\n" + "\uD83D\uDD0E",
            "2. ${requireContext().getString(R.string.connect)}" + "\n" + "\uD83D\uDD17",
            "3. ${requireContext().getString(R.string.start)}" + "\n" + "\uD83D\uDD18\uFE0F",
            "4. ${requireContext().getString(R.string.enjoy)}" + "\n" + "\uD83C\uDF89"
        )

        imageView = view.findViewById(R.id.imageView)
        titleTextView = view.findViewById(R.id.titleTextView)

        // The views must be bound before this call, because the posted runnable writes to
        // imageView and titleTextView.
        startSlideshow()

        val reviewButton = view.findViewById<ImageButton>(R.id.reviewButton)
        reviewButton.setOnClickListener {
            reviewTapped()
        }

        val infoButton = view.findViewById<ImageButton>(R.id.informationButton)
        infoButton.setOnClickListener {
            startActivity(
                Intent(
                    requireContext(),
                    InformationActivity::class.java
                )
            )
        }
    }

    /**
     * On a matched device the in-app review flow is skipped and the store page opens directly.
     */
    private fun reviewTapped() {
        // Amazon Fire TV
        if (isFireTvDevice() || isFireTvModel()) {
            openProductPage()
        } else {
            openReviewPrompt()
        }
    }

    private fun openReviewPrompt() {
        val manager = ReviewManagerFactory.create(requireContext())
        val request = manager.requestReviewFlow()
        // A failed request falls back to the store page. A successful one launches the review
        // flow, and that flow's completion is only logged.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(requireActivity(), reviewInfo)
                flow.addOnCompleteListener { result ->
                    Log.d(
                        "addOnCompleteListener2",
                        result.toString()
                    )
                }
            } else {
                openProductPage()
            }
        }
    }

    private fun openProductPage() {
        // The same device check as in reviewTapped chooses between a store-specific scheme and the
        // web store link.
        val url = if (isFireTvDevice() || isFireTvModel()) {
            "amzn://apps/android?p=com.tm.replica"
        } else {
            "https://play.google.com/store/apps/details?id=com.tm.replica"
        }
        Log.d("addOnCompleteListener", url)
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
        )
    }

    private fun isFireTvModel(): Boolean {
        val modelName = Build.MODEL
        // matches needs the whole model string to fit the pattern, so this is a prefix test:
        // "AFTMM" matches but "XAFT" does not.
        val pattern = Regex("AFT.*")
        return pattern.matches(modelName)
    }

    private fun isFireTvDevice(): Boolean {
        return requireContext()
            .packageManager
            .hasSystemFeature("amazon.hardware.fire_tv")
    }

    // Simple image slideshow cycling through the instruction steps
    private fun startSlideshow() {
        // Each run reposts itself, so a single post keeps the loop going until its callbacks are
        // removed.
        slideshowRunnable = object : Runnable {
            override fun run() {
                // Check if the fragment is still attached to its activity before updating the UI
                if (activity != null) {
                    imageView.setImageResource(imageResources[currentImageIndex])
                    titleTextView.text = textResources[currentImageIndex]
                    // From index 3 this gives (3 + 1) % 4 = 0, so step4 is followed by step1.
                    currentImageIndex = (currentImageIndex + 1) % imageResources.size
                    handler.postDelayed(this, 3000)
                }
            }
        }
        handler.post(slideshowRunnable)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the self-reposting slideshow so that it does not outlive the views it writes to.
        handler.removeCallbacks(slideshowRunnable)
    }
}
