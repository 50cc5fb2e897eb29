/*
 * Declares an immutable abstract base whose one nested subclass can only be reached through a
 * shared singleton.
 */
package androidx.b

import androidx.compose.runtime.Immutable

@Immutable
abstract class f {
    class a private constructor() : f() {
        companion object {
            /** Shared singleton instance. */
            @JvmField
            val a: f.a = f.a()
        }
    }
}
