// Stand-in for the oppo device-id service client.
package vendors

import android.content.Context

class OppoIdProvider(context: Context) : MakerIdService(context, "oppo")
