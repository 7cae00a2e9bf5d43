/*
 * Shows InstructionsFragment as the whole content of this activity.
 */
package com.tm.replica

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class InformationActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after a restore the fragment manager brings back the existing
        // fragment, which a new one would replace.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, InstructionsFragment()).commit()
        }
    }
}
