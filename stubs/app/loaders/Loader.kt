// Stand-in for makers' device-id clients (kind 3 asus, 4 freeme, 5 lenovo, 6 common, 7 samsung).
package loaders

import android.content.Context
import vendors.MakerIdService

class Loader(val appContext: Context, kind: Int) : MakerIdService(
    appContext,
    when (kind) {
        3 -> "asus"
        4 -> "freeme"
        5 -> "lenovo"
        6 -> "common"
        else -> "samsung"
    }
)
