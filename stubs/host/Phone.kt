// Stands for the phone's side of things under Robolectric: the Play Store's install-referrer service,
// Google Play services' advertising-id service, a phone maker's device-id service (a ContentProvider at
// "<maker>.deviceid", as stubs/app/vendors queries it, with Build's maker set to match) and the network
// being on or off.
package host

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetworkCapabilities

object Phone {
    // The Play Store (a version the referrer library accepts) that installed the app; its bound
    // install-referrer service answers referrer.
    fun playStore(app: Application, referrer: String) {
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = store.packageName; versionCode = 83_000_000 })
        app.packageManager.setInstallerPackageName(app.packageName, store.packageName)
        pm.addServiceIfNotPresent(store)
        pm.addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        val service = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle {
                // The click and install-begin times are always 60 and 30 seconds before each call,
                // whereas the Play Store reports when the click and the install actually happened.
                val now = System.currentTimeMillis() / 1000
                return Bundle().apply {
                    putString("install_referrer", referrer)
                    putLong("referrer_click_timestamp_seconds", now - 60)
                    putLong("install_begin_timestamp_seconds", now - 30)
                }
            }
        }
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, service)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    // The phone as the app is installed on it, before the app starts: install-time permissions granted,
    // no Google Play services (binding its advertising-id service fails).
    fun install() = ShadowApplication().run {
        grantPermissions(0, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
    }

    // Google Play services' advertising-id service, answering id().
    fun adIdService(app: Application, id: () -> String?) {
        Shadow.extract<ShadowInstrumentation>(ShadowInstrumentation.getInstrumentation()).unbindableActions.clear()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        val gms = ComponentName("com.google.android.gms", "AdvertisingIdService")
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage(gms.packageName)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, gms, object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                reply!!.writeNoException()
                // Transaction 1 answers the id as Google Play services' advertising-id service
                // does. Every other call, the limit-ad-tracking query included, gets 0 here, so
                // tracking always reads as not limited. The request parcel's interface token is
                // never checked, unlike a generated AIDL stub, which enforces it.
                if (code == 1) reply.writeString(id()) else reply.writeInt(0)
                return true
            }
        })
    }

    // The maker's device-id service answering id, and Build's manufacturer and brand set to maker.
    fun maker(maker: String, id: String) {
        ShadowBuild.setManufacturer(maker)
        ShadowBuild.setBrand(maker)
        Robolectric.setupContentProvider(DeviceIdService::class.java, maker.lowercase() + ".deviceid").id = id
    }

    class DeviceIdService : ContentProvider() {
        var id = ""
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("id")).apply { addRow(arrayOf(id)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    // Wi-Fi on the default network, or no network at all.
    fun network(app: Application, on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        shadow.setDefaultNetworkActive(on)
        val net = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadow.setNetworkCapabilities(net, caps)
    }
}
