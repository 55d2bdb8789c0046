// Stand-in for the emoji library's font config factory (library internal named by BackgroundTask
// kind 2): this machine has no emoji font provider, so create gives null.
package fonts

import android.content.Context
import androidx.emoji2.text.k_2

object EmojiConfigFactory {
    fun create(context: Context): EmojiConfig? = null
}

class EmojiConfig(val a: k_2)
