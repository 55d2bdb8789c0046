// Stand-in for the xiaomi device-id service client.
package model

import android.content.Context
import vendors.MakerIdService

class XiaomiIdProvider(context: Context) : MakerIdService(context, "xiaomi")
