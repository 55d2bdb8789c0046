// Stand-in for the device-id service client of devices with "ro.build.uiversion".
package com.google.android.gms.internal.measurement

import android.content.Context
import vendors.MakerIdService

class H1(context: Context) : MakerIdService(context, "uiversion")
