// Stand-in for the huawei device-id service client.
package vendors

import android.content.Context

class HuaweiIdProvider(context: Context) : MakerIdService(context, "huawei")
