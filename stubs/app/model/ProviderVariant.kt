// Stand-in for the prize device-id service client.
package model

import android.content.Context
import vendors.MakerIdService

class ProviderVariant(context: Context, kind: Int) : MakerIdService(context, "prize")
