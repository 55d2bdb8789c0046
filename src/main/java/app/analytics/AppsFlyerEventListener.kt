/*
 * Serves two roles. As an AppsFlyer request listener it logs whether the event named by eventName
 * was sent, and its companion gathers a device identifier. collectDeviceId first tries the
 * telephony IMEI or MEID and stores it in DeviceIdentity.current. Failing that, it picks a vendor
 * IdProvider from manufacturer, brand and system properties, caches it in IdProviderCache, and has
 * it fetch into a DeviceIdCallback. uuID reads whatever DeviceIdentity.current.deviceId holds and
 * returns it hashed.
 */
package app.analytics

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import callbacks.DeviceIdCallback
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.google.android.gms.internal.measurement.H1
import defaults.FallbackProvider
import deviceid.DeviceIdentity
import deviceid.IdProvider
import deviceid.IdProviderCache
import loaders.Loader
import model.ProviderVariant
import model.XiaomiIdProvider
import query.Query
import query.Statement
import vendors.HonorIdProvider
import vendors.HuaweiIdProvider
import vendors.OppoAltIdProvider
import vendors.OppoIdProvider
import vendors.VendorIdProvider
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class AppsFlyerEventListener : AppsFlyerRequestListener, Query {
    /**
     * kind is fixed by the constructor used: 3 for the no-arg one, 1 for the single-string one, or
     * the value passed in. Only toString reads it here.
     */
    @JvmField
    val kind: Int

    @JvmField
    var eventName: String? = null

    constructor() {
        kind = 3
    }

    constructor(query: String) {
        kind = 1
        this.eventName = query
    }

    constructor(eventName: String?, kind: Int) {
        this.kind = kind
        this.eventName = eventName
    }

    override fun onSuccess() {
        Log.d("vegasAppLog", "AppsFlyer eventName $eventName sent successfully")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        Log.e(
            "vegasAppLog",
            "AppsFlyer eventName " + eventName + " failed: errorCode=" + errorCode + ", desc=" + errorDesc
        )
    }

    /**
     * Statements passed to this Query are ignored.
     */
    override fun onStatement(statement: Statement) {
    }

    override fun getEventName(): String? {
        return eventName
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 2 prints the event name in angle brackets, for example "<login>"; every other
            // kind uses the default Object string.
            2 -> "<$eventName>"
            else -> super.toString()
        }
    }

    companion object {
        // MD5 hex of the stored device id, or "" when there is none
        @JvmStatic
        val uuID: String?
            get() {
                // A null id is treated as empty, so uuID returns "" instead of hashing anything.
                val deviceId = DeviceIdentity.current.deviceId ?: ""
                var md5: String? = ""
                if (!TextUtils.isEmpty(deviceId)) {
                    try {
                        // Each byte is written as two lowercase hex digits, so any stored id
                        // yields a 32-character string. If the digest step throws, the result
                        // stays "".
                        val messageDigest = MessageDigest.getInstance("MD5")

                        val bytes = deviceId.toByteArray()
                        val md5_bytes = messageDigest.digest(bytes)
                        val stringBuilder = StringBuilder()
                        for (md5_byte in md5_bytes) {
                            stringBuilder.append(String.format("%02x", md5_byte))
                        }
                        md5 = stringBuilder.toString()
                    } catch (e: Exception) {
                    }
                }
                return md5
            }

        @JvmStatic
        fun externalGuidFile(context: Context): File? {
            // From API 30 on, the file is never offered. On API 23 to 29 it needs the storage
            // permission from PermissionHelper, and below 23 no permission check is made.
            val is23orAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            if (is23orAbove && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || PermissionHelper.checkStorageAccess(
                    context
                ) != PackageManager.PERMISSION_GRANTED)
            ) {
                return null // external storage not accessible
            }
            // Read-only or absent storage also returns null.
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return null // storage not mounted
            }
            // This only builds the path Android/.GUID_uuid under the external storage root; it
            // does not create or read the file.
            return File(Environment.getExternalStorageDirectory(), "Android/.GUID_uuid")
        }

        @JvmStatic
        fun collectDeviceId(context: Application) {
            val ver = Build.VERSION.SDK_INT
            // Telephony ids are read only below API 29, and on API 23 to 28 only with phone
            // permission granted. The IMEI is preferred, and the MEID is used when the IMEI is
            // empty.
            var deviceId: String? = ""
            if (ver < Build.VERSION_CODES.Q && (ver < Build.VERSION_CODES.M || PermissionHelper.checkPhoneAccess(context) == PackageManager.PERMISSION_GRANTED)) {
                try {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    deviceId = tm.imei
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = tm.meid
                    }
                } catch (ignore: Throwable) {
                    deviceId = ""
                }
            }
            // A non-empty telephony id skips the vendor lookup entirely.
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceIdentity.current.deviceId = deviceId
                return
            }
            val id = DeviceIdCallback(16, context)
            // When IdProviderCache already holds a provider, detection is skipped and that
            // provider fetches again.
            var provider: IdProvider? = IdProviderCache.provider
            if (provider == null) {
                // Pick a vendor-specific provider once and cache it
                val m = Build.MANUFACTURER
                val m2 = Build.BRAND
                var selected: IdProvider? = null
                // Branch order matters: a device matching several tests takes the first matching
                // branch. For example, a XIAOMI manufacturer with a Vivo system property gets
                // XiaomiIdProvider.
                if (m.equals("LENOVO", ignoreCase = true) || m2.equals(
                        "LENOVO",
                        ignoreCase = true
                    ) ||
                    m2.equals("ZUK", ignoreCase = true) || m.equals(
                        "MOTOLORA",
                        ignoreCase = true
                    ) ||
                    m2.equals("MOTOLORA", ignoreCase = true)
                ) {
                    selected = Loader(context, 5)
                } else if (m.equals("MEIZU", ignoreCase = true) || m2.equals(
                        "MEIZU",
                        ignoreCase = true
                    ) ||
                    Build.DISPLAY.uppercase(Locale.getDefault()).contains("FLYME")
                ) {
                    selected = VendorIdProvider(context, 2)
                } else if (m.equals("NUBIA", ignoreCase = true) || m2.equals(
                        "NUBIA",
                        ignoreCase = true
                    )
                ) {
                    selected = VendorIdProvider(context, 3)
                } else if (m.equals("XIAOMI", ignoreCase = true) || m2.equals("XIAOMI", ignoreCase = true) ||
                    m2.equals("REDMI", ignoreCase = true) ||
                    !TextUtils.isEmpty(DeviceIdentity.getSystemProperty("ro.miui.ui.version.name", "")) ||
                    m.equals("BLACKSHARK", ignoreCase = true) || m2.equals(
                        "BLACKSHARK",
                        ignoreCase = true
                    )
                ) {
                    selected = XiaomiIdProvider(context)
                } else if (m.equals("SAMSUNG", ignoreCase = true) || m2.equals(
                        "SAMSUNG",
                        ignoreCase = true
                    )
                ) {
                    selected = Loader(context, 7)
                } else if (m.equals("VIVO", ignoreCase = true) || m2.equals("VIVO", ignoreCase = true) ||
                    !TextUtils.isEmpty(DeviceIdentity.getSystemProperty("ro.vivo.os.version", ""))
                ) {
                    selected = VendorIdProvider(context, 4)
                } else if (m.equals("ASUS", ignoreCase = true) || m2.equals("ASUS", ignoreCase = true)) {
                    selected = Loader(context, 3)
                } else {
                    // The HONOR brand gets HonorIdProvider only if it reports support. Otherwise
                    // selected stays null, and the Huawei test below, which also matches HONOR,
                    // picks HuaweiIdProvider.
                    if (m2.equals("HONOR", ignoreCase = true)) {
                        val honor = HonorIdProvider(context)
                        if (honor.isSupported()) {
                            selected = honor
                        }
                    }
                    if (selected == null) {
                        if (m.equals("HUAWEI", ignoreCase = true) || m2.equals("HUAWEI", ignoreCase = true) ||
                            m2.equals("HONOR", ignoreCase = true) ||
                            !TextUtils.isEmpty(DeviceIdentity.getSystemProperty("ro.build.version.emui", ""))
                        ) {
                            selected = HuaweiIdProvider(context)
                        } else if (m.equals("OPPO", ignoreCase = true) || m2.equals("OPPO", ignoreCase = true) ||
                            m2.equals("REALME", ignoreCase = true) ||
                            !TextUtils.isEmpty(DeviceIdentity.getSystemProperty("ro.build.version.opporom", "")) ||
                            m.equals("ONEPLUS", ignoreCase = true) || m2.equals("ONEPLUS", ignoreCase = true)
                        ) {
                            // OPPO, Realme and OnePlus devices switch to OppoAltIdProvider when
                            // OppoIdProvider is unsupported. The alternative is not checked here;
                            // the support check after the chain decides.
                            val oppo = OppoIdProvider(context)
                            selected = oppo
                            if (!oppo.isSupported()) {
                                selected = OppoAltIdProvider(context)
                            }
                        } else {
                            // getPackageInfo throws when the Coolpad package is absent, and only
                            // then are the PRIZE, freeme and uiversion properties checked. If none
                            // of them match, selected stays null.
                            var hasCoolpad = true
                            try {
                                context.packageManager.getPackageInfo("com.coolpad.deviceidsupport", 0)
                            } catch (e: Exception) {
                                hasCoolpad = false
                                if (DeviceIdentity.getSystemProperty("ro.odm.manufacturer", "")
                                        .equals("PRIZE", ignoreCase = true)
                                ) {
                                    selected = ProviderVariant(context, 8)
                                } else if (!TextUtils.isEmpty(
                                        DeviceIdentity.getSystemProperty("ro.build.freeme.label", "")
                                    )
                                ) {
                                    selected = Loader(context, 4)
                                } else if (!TextUtils.isEmpty(
                                        DeviceIdentity.getSystemProperty("ro.build.uiversion", "")
                                    )
                                ) {
                                    selected = H1(context)
                                }
                            }
                            // An installed Coolpad package selects VendorIdProvider with no
                            // variant number.
                            if (hasCoolpad) {
                                selected = VendorIdProvider(context)
                            }
                        }
                    }
                }
                // The selection is cached even when it is null or unsupported; in that case it is
                // overwritten below.
                IdProviderCache.provider = selected
                if (selected != null && selected.isSupported()) {
                    provider = IdProviderCache.provider
                } else {
                    // The fallback chain is Loader variant 6, then VendorIdProvider variant 1,
                    // then FallbackProvider(8), each taken only if the previous one is
                    // unsupported. FallbackProvider is kept without a support check, so provider
                    // is non-null at the fetch.
                    provider = Loader(context, 6)
                    if (!provider.isSupported()) {
                        provider = VendorIdProvider(context, 1)
                        if (!provider.isSupported()) {
                            provider = FallbackProvider(8)
                        }
                    }
                    IdProviderCache.provider = provider
                }
            }
            // The chosen provider delivers its result to the DeviceIdCallback built above with the
            // application context.
            provider!!.fetch(id)
        }
    }
}
