/*
 * Three static overloads of m each wrap one call, building an AudioRecord.Builder, reading a cache
 * entry for a class, or making a StringJoiner, and they share no state.
 */
package kotlinx.coroutines.time

import android.media.AudioRecord
import java.util.StringJoiner
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object `TimeKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(): AudioRecord.Builder {
        return AudioRecord.Builder()
    }

    @JvmStatic
    fun m(classValueCtorCacheCache1: `ClassValueCtorCache$cache$1`, cls: Class<*>): Any? {
        return classValueCtorCacheCache1.get(cls)
    }

    @JvmStatic
    fun m(charSequence: CharSequence, charSequence2: CharSequence, charSequence3: CharSequence): StringJoiner {
        // StringJoiner takes its arguments in the order delimiter, prefix, suffix.
        return StringJoiner(charSequence, charSequence2, charSequence3)
    }
}
