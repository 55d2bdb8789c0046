// Stand-in for the oppoalt device-id service client.
package vendors

import android.content.Context

class OppoAltIdProvider(context: Context) : MakerIdService(context, "oppoalt")
