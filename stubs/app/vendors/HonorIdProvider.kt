// Stand-in for the honor device-id service client.
package vendors

import android.content.Context

class HonorIdProvider(context: Context) : MakerIdService(context, "honor")
