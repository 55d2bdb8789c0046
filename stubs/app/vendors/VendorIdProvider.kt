// Stand-in for makers' device-id clients (kind 1 alt, 2 meizu, 3 nubia, 4 vivo; no kind: coolpad).
package vendors

import android.content.Context

class VendorIdProvider(context: Context, kind: Int = 0) : MakerIdService(
    context,
    when (kind) {
        1 -> "alt"
        2 -> "meizu"
        3 -> "nubia"
        4 -> "vivo"
        else -> "coolpad"
    }
)
