/*
 * Acts as the JavaScript bridge object of a WebView. sendToNative takes an event name and a JSON
 * argument string from page script and dispatches to a handler. Most handlers reply through
 * MainActivity.sendEventToWebView under the same event name, often echoing the arguments.
 * initAdjust and initAppsFlyer turn on adjustReady and the shared _isOpenAppsFlyer, and
 * eventTracker later routes page events to whichever trackers are on. JavascriptInterface calls
 * arrive off the main thread, so view work is posted with runOnUiThread and Adjust events are
 * launched on an IO coroutine scope.
 */
package com.ixrelia.androidapp

import callbacks.PairRunnable
import callbacks.ResultListener
import callbacks.TargetRunnable

import listeners.AppsFlyerListener

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.analytics.AppsFlyerEventListener
import app.analytics.AdjustEventTracker
import app.analytics.ReturnButtonTask
import app.analytics.WebViewTask

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustDeeplink
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessaging

import device.ClientId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.util.Arrays
import java.util.LinkedHashMap

import org.json.JSONException
import org.json.JSONObject

class JSAndroid(mActivity: Activity, mContainer: FrameLayout) {
    /**
     * 协程作用域，用于执行 Adjust 埋点上报等异步任务。
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + Job())
    private val activity: Activity = mActivity
    val container: FrameLayout = mContainer
    var webView: WebView? = null

    // 配置
    var adjustReady: Boolean = false // 广告追踪是否准备好
    /**
     * Written only by initAdjust, and only when the config holds a Data object; otherwise it keeps
     * its previous value.
     */
    var eventData: JSONObject = JSONObject() // 事件数据对象

    /**
     * 解析JSON字符串为对象
     * @param jsonString 要解析的JSON字符串
     * @return 解析后的JSONObject对象，如果解析失败则返回空对象
     */
    fun parseArgsJson(jsonString: String): JSONObject {
        // Malformed input such as "abc" yields an empty object, so the caller's later field checks
        // fail quietly instead of throwing.
        return try {
            JSONObject(jsonString)
        } catch (e: JSONException) {
            Log.e("JSON_PARSE", "格式错误: " + e.message, e)
            JSONObject()
        }
    }

    /**
     * 复制文本到系统剪贴板
     * @param jsonObject 包含要复制文本的JSON对象
     */
    fun copy(jsonObject: JSONObject) {
        // 检查是否存在指定字段
        if (!hasStringField(jsonObject, "string")) {
            // A missing key or a non-String value, such as a number under "string", copies nothing
            // and sends no reply.
            return  // 如果缺少必要字段，直接返回
        }
        try {
            // 获取JSON中的string字段内容
            val string = jsonObject.getString("string")

            // 获取系统剪贴板服务
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // 创建剪贴板数据并设置到系统剪贴板
            val myClip = ClipData.newPlainText(null, string)
            // After the clip is set, the original argument JSON is echoed back to the page as
            // confirmation.
            clipboard.setPrimaryClip(myClip)

            // 通知WebView剪贴板操作完成
            (activity as MainActivity).sendEventToWebView("copy", jsonObject.toString())
        } catch (e: JSONException) {
            // 处理JSON解析异常
            e.printStackTrace()
        }
    }

    /**
     * 跟踪AppsFlyer事件
     * @param json 包含事件数据的JSON对象
     * @param eventName 事件名称
     */
    private fun trackAppsFlyerEvent(json: JSONObject, eventName: String) {
        try {
            // Returns until initAppsFlyer has set the flag. Any exception in this method is
            // swallowed, so a bad event is simply not sent.
            if (!_isOpenAppsFlyer) {
                return
            }
            // 白名单验证
            val aflist: MutableList<String> = ArrayList(
                Arrays.asList(
                    "startTrial",
                    "withdrawSubmit",
                    "withdraw",
                    "register",
                    "registerSubmit",
                    "login",
                    "depositSubmit",
                    "firstOpen",
                    "deposit",
                    "redeposit"
                )
            )
            // Only these ten names are forwarded, matched exactly including case; "Deposit" or
            // "purchase" is dropped.
            if (!aflist.contains(eventName)) {
                return
            }
            // 构建事件数据
            val values: MutableMap<String?, Any?> =
                LinkedHashMap()
            // Every key is copied in order, including TrackerName and type, so they reach
            // AppsFlyer as event values too.
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                values.put(key, json.get(key))
            }
            // 处理 revenue 字段
            val revenueRaw = values["revenue"] as? String
            val afRevenueRaw = values["af_revenue"] as? String

            if (revenueRaw != null && revenueRaw.isNotEmpty()) {
                val revenue: Double = revenueRaw.toDoubleOrNull() ?: 0.0
                values.put("revenue", revenue)
            }
            // 处理 af_revenue 字段
            if (afRevenueRaw != null && afRevenueRaw.isNotEmpty()) {
                val revenue: Double = afRevenueRaw.toDoubleOrNull() ?: 0.0
                values.put("af_revenue", revenue)
            }
            AppsFlyerLib.getInstance()
                .logEvent(activity, eventName, values, AppsFlyerEventListener(eventName, 0))
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    /**
     * 事件跟踪处理方法
     * @param eventName 事件参数的JSON字符串
     */
    private fun eventTracker(eventName: String) {
        // Despite its name, eventName holds the whole argument JSON, e.g.
        // {"TrackerName":"deposit","revenue":"10"}. The raw string, not the parsed object, is what
        // AdjustEventTracker receives.
        try {
            val json = parseArgsJson(eventName)
            // Without a String TrackerName the event is dropped silently.
            if (!hasStringField(json, "TrackerName")) {
                return
            }
            val trackerName = json.getString("TrackerName")

            // firstOpen goes to exactly one tracker, chosen by type. If a checked flag is on and
            // type is absent, getString throws JSONException, which the catch below logs.
            if ("firstOpen" == trackerName) {
                // 首次打开事件优先处理Adjust跟踪
                if (adjustReady && "Adjust" == json.getString("type")) {
                    coroutineScope.launch(
                        block = AdjustEventTracker(this, trackerName, eventName, null) as suspend CoroutineScope.() -> Unit
                    )
                } else if (_isOpenAppsFlyer && "AppsFlyer" == json.getString("type")) {
                    trackAppsFlyerEvent(json, trackerName)
                }
            } else {
                // 非首次打开事件同时发送到Adjust和AppsFlyer
                if (adjustReady) {
                    // Every other event goes independently to each tracker that is on, with no
                    // type check.
                    coroutineScope.launch(
                        block = AdjustEventTracker(this, trackerName, eventName, null) as suspend CoroutineScope.() -> Unit
                    )
                }
                if (_isOpenAppsFlyer) {
                    trackAppsFlyerEvent(json, trackerName)
                }
            }
        } catch (e: JSONException) {
            Log.e("eventTracker", "sendToNative eventName eventTracker: " + e.message, e)
        }
    }

    /**
     * 发送设备信息到WebView
     */
    private fun sendDeviceInfo() {
        // deviceInfo joins brand, model and release with underscores, e.g. Brand_Model_14.
        val json = JSONObject()
        // 设置操作系统类型
        json.put("os", "android")

        // 设置设备信息（品牌+型号+Android版本）
        json.put("deviceInfo", Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE)

        // 获取屏幕尺寸信息
        val metrics = DisplayMetrics()
        // getRealMetrics reports the full display, including the areas under the system bars.
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        val sizeJson = JSONObject()
        sizeJson.put("width", metrics.widthPixels)
        sizeJson.put("height", metrics.heightPixels)
        json.put("screenBounds", sizeJson)

        // 获取安全区域边距（适用于刘海屏等特殊屏幕形状）
        val rootView = container.rootView
        // Before the root view is attached the insets are null, and every edge falls back to 0.
        // Combining both types gives, per edge, the larger of the bar and cutout insets.
        val windowInsets = ViewCompat.getRootWindowInsets(rootView)
        val safeInsets = windowInsets?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val insetsJson = JSONObject()
        insetsJson.put("top", safeInsets?.top ?: 0)
        insetsJson.put("bottom", safeInsets?.bottom ?: 0)
        insetsJson.put("left", safeInsets?.left ?: 0)
        insetsJson.put("right", safeInsets?.right ?: 0)
        json.put("safeAreaInsets", insetsJson)

        // 通过WebView将设备信息发送给前端
        val mainActivity = activity as? MainActivity
        // This is a safe cast, so a host that is not MainActivity skips the reply, unlike the
        // other handlers.
        mainActivity?.sendEventToWebView("deviceInfo", json.toString())
    }

    /**
     * 请求获取Firebase消息令牌
     */
    private fun requestFirebaseToken() {
        Log.d("vegasAppLog", "getFirebaseMessagingToken requested")
        val firebaseMessaging = FirebaseMessaging.getInstance() // 获取 FCM 客户端实例
        // The token arrives later in ResultListener, built with 5 and this bridge; nothing is sent
        // to the page from here.
        firebaseMessaging.token.addOnCompleteListener(ResultListener(5, this)) // 为 token 任务添加回调
    }

    /**
     * 发送应用包信息到WebView
     */
    private fun sendPackageInfo() {
        val json = JSONObject()

        // 设置包类型为apk
        json.put("packageType", "apk")

        // 设置包名
        json.put("packageName", activity.packageName)

        try {
            // 获取应用版本信息
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // If versionName is null, the key ends up absent, because org.json put with null
            // removes the mapping.
            json.put("versionName", packageInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            // 处理获取版本信息异常
            e.printStackTrace()
            json.put("versionName", "")
        }

        // 通过WebView将包信息发送给前端
        (activity as MainActivity).sendEventToWebView("packageInfo", json.toString())
    }

    /**
     * 发送参荐人信息到WebView
     */
    private fun sendReferrerInfo() {
        // 从 SharedPreferences 中获取保存的参荐人数据，如果没有则返回默认空 JSON 字符串
        val dataStr = activity.getSharedPreferences("referrer_data", Context.MODE_PRIVATE)
            .getString("referrer_json", "{}")?: "{}"
        // Both a missing preference and a null read give "{}". The stored text is sent without
        // parsing, so its validity depends on whatever wrote it.
        Log.d("vegasAppLog", "referrerInfo:$dataStr")

        // 使用 MainActivity 来发送事件
        (activity as MainActivity).sendEventToWebView("referrerInfo", dataStr)
    }


    /**
     * 初始化Adjust跟踪
     * @param json 包含Adjust配置的JSON对象
     */
    private fun initAdjust(json: JSONObject) {
        // optBoolean counts a missing isOpen as false but also accepts the string "true", unlike
        // initAppsFlyer, which needs a real Boolean.
        if (!json.optBoolean("isOpen", false)) {
            return
        }
        val appToken = json.optString("appToken")
        if (appToken.isEmpty()) {
            return
        }
        // Set before the SDK starts, so it stays true even if GlobalApplication.initAdjust then
        // fails in its catch.
        adjustReady = true

        // 处理深度链接，确保参荐信息被捕获
        val mainActivity = activity as MainActivity
        // Uses the data URI of the activity's launching intent, which may be null.
        val deeplink = AdjustDeeplink(mainActivity.intent.getData())
        // Runs before the SDK is started by the next call.
        Adjust.processDeeplink(deeplink, mainActivity.applicationContext)

        (mainActivity.application as GlobalApplication).initAdjust(appToken, false)

        // Data must be a JSON object; any other type counts as missing.
        val dataObj = json.optJSONObject("Data")
        if (dataObj != null) {
            eventData = dataObj
        } else {
            Log.e("vegasAppLog", "initAdjust: Data 或 EventMap 不存在")
        }
    }

    /**
     * 初始化AppsFlyer跟踪
     * @param json 包含AppsFlyer配置的JSON对象
     */
    private fun initAppsFlyer(json: JSONObject) {
        // isOpen must be an actual Boolean; a string "true" returns here.
        if (!json.has("isOpen") || json["isOpen"] !is Boolean) return
        if (hasStringField(
                json,
                "appToken"
            ) && (json.getBoolean("isOpen")) ) {
            val mainActivity = activity as MainActivity
            // 初始化 AppsFlyer
            val appToken = json.getString("appToken")
            val conversionDataListener: AppsFlyerConversionListener =
                AppsFlyerListener(5, mainActivity)
            // An empty token returns before init, so the flag stays false.
            if (appToken.isEmpty()) return
            val appsFlyer = AppsFlyerLib.getInstance()
            appsFlyer.setDebugLog(false)
            appsFlyer.init(
                appToken,
                conversionDataListener, mainActivity
            )
            appsFlyer.start(mainActivity)
            // Set only after start, so eventTracker never forwards to an uninitialised AppsFlyer.
            // The flag lives in the companion and is shared by all bridge instances.
            _isOpenAppsFlyer = true
            appsFlyer.setCustomerUserId(ClientId.get());
        }
    }

    /**
     * 打开外部Android应用或浏览器
     * @param json 包含要打开的URL的JSON对象
     */
    private fun openAndroid(json: JSONObject) {
        // A non-String or missing url does nothing.
        if (!hasStringField(json, "url")) return
        try {
            val url = json.getString("url")
            // If no app handles the URI, startActivity throws. The catch logs it, and no echo is
            // sent because the throw comes first.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            (activity as MainActivity).sendEventToWebView("openAndroid", json.toString())
        } catch (e: Exception) {
            Log.e("vegasAppLog", "JSAndroid openAndroid Failed:", e)
        }
    }

    /**
     * 在WebView中打开指定URL
     * @param json 包含要打开的URL的JSON对象
     */
    private fun openWebView(json: JSONObject) {
        if (!hasStringField(json, "url")) return
        try {
            val url = json.getString("url")
            // The URL goes to PairRunnable on the UI thread, while the echo below is sent at once,
            // before that runnable has run.
            activity.runOnUiThread(PairRunnable(1, this, url))
            (activity as MainActivity).sendEventToWebView("openWebView", json.toString())
        } catch (e: Exception) {
            Log.e("vegasAppLog", "JSAndroid openWebView Failed:", e)
        }
    }

    /**
     * 获取系统剪贴板中的文本内容
     */
    private fun copyPrimaryClip() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // With no clip at all, nothing is sent to the page.
        if (clipboard.hasPrimaryClip()) {
            val clipData = clipboard.primaryClip
            // A non-text first item gives null, and putting null removes the key, so the page then
            // receives {}.
            val clipText = if (clipData != null && clipData.getItemAt(0) != null && clipData.getItemAt(0).text != null) {
                clipData.getItemAt(0).text.toString()
            } else {
                null
            }

            val json = JSONObject()
            json.put("copyPrimaryClip", clipText)
            (activity as MainActivity).sendEventToWebView("copyPrimaryClip", json.toString())
        }
    }

    /**
     * 设置屏幕方向
     * @param json 包含方向配置的JSON对象
     */
    private fun screenOrientation(json: JSONObject) {
        // orientation must be an Int: 1 gives landscape, 2 gives portrait and any other int, e.g.
        // 0, gives full sensor. A value like 1.5 returns without a change or a reply.
        if (!json.has("orientation") || json["orientation"] !is Int) return
        val orientation = json.getInt("orientation")
        activity.requestedOrientation = when(orientation) {
            1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        (activity as MainActivity).sendEventToWebView("screenOrientation", json.toString())
    }

    /**
     * 接收来自WebView的消息并进行相应处理
     * @param eventName 事件名称
     * @param params 事件参数
     */
    @JavascriptInterface
    fun sendToNative(eventName: String, params: String?) {
        // 默认为空JSON对象
        var jsonStr = "{}"
        // A null or empty params, or the text "undefined", becomes "{}" so every handler parses
        // valid JSON.
        if (params != null && !params.isEmpty() && params != "undefined") {
            jsonStr = params
        }
        try {
            Log.d("vegasAppLog", "sendToNative eventName:$eventName args:$jsonStr")

            // An unknown event name matches no branch and gets no reply.
            when (eventName) {
                "referrerInfo" -> sendReferrerInfo()
                "copy" -> copy(parseArgsJson(jsonStr))
                "openWebView" -> openWebView(parseArgsJson(jsonStr))
                "closeWebView" -> {
                    // TargetRunnable is only queued; the reply below goes out before it runs.
                    activity.runOnUiThread(TargetRunnable(1, this))
                    (activity as MainActivity).sendEventToWebView("closeWebView", "{}")
                }

                "firebaseMessaging" -> requestFirebaseToken()
                "createBackBtn" -> {
                    val mainActivity = activity as MainActivity
                    // The raw argument string, not a parsed object, is handed to ReturnButtonTask.
                    mainActivity.runOnUiThread(ReturnButtonTask(mainActivity, jsonStr, 1))
                }
                "closeBackBtn" -> {
                    val mainActivity = activity as MainActivity
                    mainActivity.runOnUiThread(WebViewTask(mainActivity,1))
                }
                "loadingDone" -> {
                    val json = parseArgsJson(jsonStr)
                    // Only loading set to Boolean true runs WebViewTask mode 3. A missing key, a
                    // false value or the string "true" shows the error dialog instead.
                    if (json.has("loading") && json["loading"] is Boolean && json.getBoolean("loading")) {
                        val mainActivity = activity as MainActivity
                        mainActivity.runOnUiThread(WebViewTask(mainActivity, 3))
                    }else{
                        (activity as MainActivity).showErrorDialog("Loading failed, click the button to refresh.")
                    }
                }
                "eventTracker" -> eventTracker(jsonStr)

                "clientId" -> {
                    val json = JSONObject()
                    json.put("clientId", ClientId.get())
                    (activity as MainActivity).sendEventToWebView("clientId", json.toString())
                }

                "deviceInfo" -> sendDeviceInfo()
                "notification" -> (activity as MainActivity).flushNotification()
                "screenOrientation" -> screenOrientation(parseArgsJson(jsonStr))
                "copyPrimaryClip" -> copyPrimaryClip()
                "initAdjust" -> initAdjust(parseArgsJson(jsonStr))

                "openAndroid" -> openAndroid(parseArgsJson(jsonStr))
                "initAppsFlyer" -> initAppsFlyer(parseArgsJson(jsonStr))
                "clearWebViewCache" -> {
                    val mainActivity = activity as MainActivity
                    mainActivity.runOnUiThread(WebViewTask(mainActivity,2))
                }
                "packageInfo" -> sendPackageInfo()
            }
        } catch (e: JSONException) {
            // Catches JSONException from handlers that do not catch their own, e.g. put on a
            // JSONObject.
            Log.e("vegasAppLog", "sendToNative eventName eventAFTracker:", e)
        }
    }

    companion object {
        /**
         * JvmStatic exposes the property's getter and setter as static methods to Java callers.
         * Only initAppsFlyer sets it, and it lasts for the process.
         */
        @JvmStatic
        var _isOpenAppsFlyer: Boolean = false // 默认关闭 AF 系列接口

        /**
         * 验证JSON对象中指定字段是否存在且类型为String
         * @param json 要检查的JSON对象
         * @param field 要检查的字段名
         * @return 如果字段存在且为String类型则返回true，否则返回false
         */
        private fun hasStringField(json: JSONObject, field: String): Boolean {
            // JSONObject.NULL and numbers fail the check, while an empty string passes, so callers
            // still check emptiness where it matters.
            if (!json.has(field)) return false
            val ret = json[field]
            return ret is String
        }
    }

}
