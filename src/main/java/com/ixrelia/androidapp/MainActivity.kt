/*
 * Hosts a single WebView screen and drives its startup. onCreate registers a network callback and
 * starts the install referrer client until a referrer has been saved. onResume calls
 * startIfNetworkAvailable, which waits for Wi-Fi or cellular and then runs the one-time setup
 * guarded by isInited. Depending on isH5Entry, the page is either loaded through loadUrl from a
 * configured entry URL, or a JavaScript bridge is attached, a custom user agent is built and
 * DomainLoadCoroutine is launched. Notification payloads from intents wait in pendingNotification
 * until flushNotification forwards them, and onDestroy tears everything down and resets isInited.
 */
package com.ixrelia.androidapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.analytics.AppEvents
import app.analytics.AppLifecycle
import app.analytics.AppsFlyerEventListener
import app.analytics.BackgroundTask
import app.analytics.DialogClickHandler
import app.analytics.DomainLoadCoroutine
import app.analytics.FcmTopics
import app.analytics.H5EntryCheck
import app.analytics.LoadTrackingUrl
import app.analytics.MainWebViewClient
import app.analytics.MessageHandler
import app.analytics.NetworkMonitor
import app.analytics.NotificationHelper
import app.analytics.ObserverAdapter
import app.analytics.ViewRunnable
import app.analytics.WebViewTask
import com.android.installreferrer.api.InstallReferrerClient
import com.google.firebase.messaging.FirebaseMessaging
import handlers.PermissionResultHandler
import handlers.TokenCompleteHandler
import identity.ClientIdProvider
import install.ReferrerResponseListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import platform.NotificationChannelFactory
import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * These view references stay null until startIfNetworkAvailable looks them up, and onDestroy
     * nulls webView, progressBar and statusText again, so each use goes through a null check or a
     * local copy taken first.
     */
    var webView: WebView? = null
    var container: FrameLayout? = null
    var progressBar: ProgressBar? = null
    var statusText: TextView? = null;
    /**
     * Set once the network check passes, so later onResume calls skip the setup; onDestroy clears
     * it.
     */
    var isInited = false;
    /**
     * Holds the current LoadTrackingUrl job so that a new loadUrl call or onDestroy can cancel it
     * first.
     */
    var loadJob: Job? = null;
    /**
     * Assigned only in onCreate when no referrer has been saved yet, so on other launches it stays
     * uninitialized.
     */
    lateinit var referrerClient: InstallReferrerClient
    var entryUrl = ""

    /**
     * Registered during construction, because activity result launchers must be registered before
     * the activity starts; PermissionResultHandler receives the grant results.
     */
    val requestPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionResultHandler(6, this))

    fun startIfNetworkAvailable() { // 确认联网可用后再走后续启动逻辑
        // Dismissing first means a Retry, or a repeated onResume, never stacks a new dialog over
        // an old one.
        alertDialog?.dismiss();

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
        // From API 23 the active network counts only if it reports Wi-Fi or cellular transport, so
        // an Ethernet-only connection is treated as offline; older releases use
        // NetworkInfo.isConnected.
        val netReady = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork;
            val cap = if (network == null) null else cm.getNetworkCapabilities(network);
            cap?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                    || cap?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true;
        } else {
            val info: NetworkInfo? = cm.activeNetworkInfo;
            info != null && info.isConnected;
        }
        // The offline dialog cannot be dismissed by back or an outside touch. Retry reruns this
        // whole method, Cancel finishes the activity, and the return skips all setup, including
        // setting isInited.
        if (netReady == false) {
            alertDialog = AlertDialog.Builder(this)
                .setTitle("Tips")
                .setMessage("Network err, please check network and click the button to Retry.")
                .setPositiveButton("Retry") { _, _ ->
                    startIfNetworkAvailable();
                }
                .setNegativeButton("Cancel") { _, _ -> finish() } // 取消对话框，并关闭应用
                .setCancelable(false)
                .show();
            return;
        }

        // The network check above runs on every resume, but everything below runs once per
        // activity instance.
        if (isInited) return
        isInited = true;

        // 创建通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id);
            val channelName = getString(R.string.default_notification_channel_name);
            // The channel is created only when a NotificationManager is available, and
            // NotificationChannelFactory.init is called before create.
            NotificationHelper.notificationManager(this)?.let { manager ->
                NotificationChannelFactory.init()
                manager.createNotificationChannel(NotificationChannelFactory.create(channelId, channelName))
            }
        }

        // Only permissions that are not yet granted are requested, so no prompt appears once all
        // are granted; POST_NOTIFICATIONS exists only from API 33.
        val perms = mutableListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val toRequest: Array<String> = perms
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()
        if (toRequest.isNotEmpty()) {
            requestPermissionLauncher.launch(toRequest)
        }

        // The launch intent's payload is read before the observer is attached, so the first
        // lifecycle state delivered to it can flush that payload.
        readNotificationFromIntent()
        AppLifecycle.state.observe(this) { flushNotification() }
        AppEvents.events.observe(this, ObserverAdapter(MessageHandler(0, this)))

        webView = findViewById(R.id.webview)
        container = findViewById(R.id.webview_container)
        progressBar = findViewById(R.id.progressBar)
        statusText = findViewById(R.id.tv_status)
        // The else-if chain logs only the first missing view and skips all WebView setup, so a
        // layout that lacks any of the four ids shows no page.
        if (statusText == null) {
            Log.w("WebView", "TextView not initialized")
        } else if (progressBar == null) {
            Log.w("WebView", "ProgressBar not initialized")
        } else if (webView == null) {
            Log.w("WebView", "WebView not initialized")
        } else if (container == null) {
            Log.w("container", "Container not initialized")
        } else {
            progressBar?.apply {
                alpha = 1f
                visibility = View.VISIBLE
            }
            statusText?.apply {
                alpha = 1f
                visibility = View.VISIBLE
            }

            webView?.apply {
                // 1. 启用 JavaScript
                settings.javaScriptEnabled = true
                // 2. 启用 DOM Storage
                settings.domStorageEnabled = true
                // 3. 开启文件访问权限
                settings.allowFileAccess = true
                // Form data saving is turned off, and any stored form data is cleared on each
                // setup.
                settings.saveFormData = false
                clearFormData()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannelFactory.configure(this)
                }
                webViewClient = MainWebViewClient(this@MainActivity)
                setBackgroundColor(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ContextCompat.getColor(this@MainActivity, R.color.colorWebviewBgFF)
                    } else {
                        @Suppress("DEPRECATION")
                        resources.getColor(R.color.colorWebviewBgFF)
                    }
                )

                // Multiple-window support makes window-opening requests go to the chrome client's
                // window callbacks instead of loading in place.
                settings.setSupportMultipleWindows(true)
                webChromeClient = MainWebChromeClient(this@MainActivity);
                keepScreenOn = true;
            }

            // The H5 path loads the trimmed entry URL through loadUrl with no extra headers. The
            // other path shows a hint, exposes JSAndroid to page scripts as Android and builds the
            // user agent.
            if (isH5Entry) {
                entryUrl = getString(R.string.default_entry_url).trim();
                loadUrl(entryUrl, emptyMap());
            } else {
                Toast.makeText(this, R.string.entry_hint, Toast.LENGTH_LONG).show();
                webView!!.addJavascriptInterface(JSAndroid(this, container!!), "Android")
                val settings = webView!!.settings

                // If the package lookup fails or versionName is null, the version part of the user
                // agent stays empty.
                var version = "";
                try {
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)
                    version = packageInfo.versionName ?: version;
                } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                val uuid = ClientIdProvider.getClientId();
                // If the WebView default agent cannot be read, the http.agent system property is
                // used instead; checkNotNull below throws if that is null too.
                val defaultUserAgent: String? = try {
                    WebSettings.getDefaultUserAgent(this)
                } catch (e: Exception) {
                    System.getProperty("http.agent")
                }
                // 非可打印 ASCII 字符转义为 \uXXXX
                settings.userAgentString = "%s/%s AppShellVer:%s UUID/%s".format(
                    checkNotNull(defaultUserAgent)
                        .map { c ->
                            if (c.code > 0x1F && c.code < 0x7F) c else String.format("\\u%04x", c.code)
                        }
                        .joinToString(separator = "")
                        .replace("; wv", "; xx-xx"),
                    Build.BRAND,
                    version,
                    uuid
                );

                val userAgent = webView!!.settings.userAgentString
                lifecycleScope.launch { DomainLoadCoroutine(this@MainActivity, userAgent).load() };
            }
        }

        // Double-checked locking on the ClientIdProvider class makes collectDeviceId run only
        // while the initialized flag is false, and sets the flag inside the lock; nothing happens
        // when application is null.
        if (!ClientIdProvider.initialized) {
            val app = application
            if (app != null) {
                synchronized(ClientIdProvider::class.java) {
                    if (!ClientIdProvider.initialized) {
                        AppsFlyerEventListener.collectDeviceId(app);
                        ClientIdProvider.initialized = true;
                    }
                }
            }
        }

        // The topic subscription is attempted on every setup until MessageNotification in
        // FCM_PREFS is true, and TokenCompleteHandler receives the prefs along with the result.
        val prefs = getSharedPreferences("FCM_PREFS", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("MessageNotification", false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(FcmTopics.DEFAULT)
                .addOnCompleteListener(TokenCompleteHandler(6, this, prefs));
        }
    }

    fun loadUrl(url: String, headers: Map<String, String>) {
        val view = webView ?: return
        if (!isH5Entry) {
            view.loadUrl(url, headers);
            return;
        }

        loadJob?.cancel();

        val parsedUri = try {
            val parsed = URI(url);
            if (parsed.scheme != "https" || parsed.host.isNullOrEmpty()) null else parsed;
        } catch (ex: URISyntaxException) {
            null;
        }
        if (parsedUri == null) {
            showErrorDialog("Invalid H5 entry URL. Check the app configuration.");
            return;
        }

        val userAgent = getString(R.string.default_user_agent).trim();
        loadJob = lifecycleScope.launch { LoadTrackingUrl(parsedUri, userAgent, this@MainActivity, view, headers).run(this) };
    }

    /**
     * Back steps through WebView history first. With no history left, the task moves to the
     * background and the activity is not finished.
     */
    override fun onBackPressed() {
        val view = webView
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * H5EntryCheck computes this on first use, and the value then stays fixed for the activity's
     * lifetime.
     */
    val isH5Entry by lazy(H5EntryCheck(0, this));
    val mainHandler = Handler(Looper.getMainLooper())
    var alertDialog: AlertDialog? = null
    /**
     * An empty JSONObject means no notification is waiting, and flushNotification resets it to
     * empty after sending.
     */
    var pendingNotification: JSONObject = JSONObject();
    /**
     * showErrorDialog and onDestroy remove this runnable from mainHandler, so it cannot fire after
     * an error or after teardown.
     */
    val timeoutRunnable = WebViewTask(this, 0);
    var mNetworkCallback: NetworkMonitor? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 阻止屏幕息屏
        setContentView(R.layout.activity_main);

        //注册网络监听
        var cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
        // From API 28 a default-network callback is registered; below that a callback is
        // registered for a default NetworkRequest.
        mNetworkCallback = NetworkMonitor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cm.registerDefaultNetworkCallback(mNetworkCallback!!)
        } else {
            val request = NetworkRequest.Builder().build();
            cm.registerNetworkCallback(request, mNetworkCallback!!);
        }

        //保存 referrer
        val prefs = getSharedPreferences("referrer_data", Context.MODE_PRIVATE);
        // saveReferrer writes this flag, so the referrer connection is started on each launch
        // until a referrer has been stored.
        val hasReferrerSaved = prefs.getBoolean("referrer_saved", false);
        if (hasReferrerSaved) {
            Log.d("vegasAppLog", "Referrer 已保存，跳过保存步骤");
        } else {
            // 初始化 Referrer 客户端
            referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient.startConnection(ReferrerResponseListener(6, this))
        }
    }

    /**
     * The WebView is paused before super.onPause. pauseTimers stops JavaScript timers for all
     * WebViews in the process, which is why onResume resumes them.
     */
    override fun onPause() {
        val view = webView
        if (view != null) {
            view.onPause() // 处理 WebView 逻辑
            view.pauseTimers() // 处理定时器
        }
        super.onPause() // 最后调用父类方法
    }

    override fun onResume() {
        super.onResume();

        val view = webView;
        if (view != null) {
            view.onResume();
            view.resumeTimers();
            // Two ViewRunnable tasks are posted after resuming, one at once and one 100 ms later;
            // the network is then checked again on every resume.
            view.post(ViewRunnable(view, 1));
            view.postDelayed(ViewRunnable(view, 0), 100);
        }
        startIfNetworkAvailable()
    }

    /**
     * The load job and timeout runnable are cancelled before the WebView is stopped and destroyed,
     * so nothing touches it after destroy. isInited is reset so that a new instance runs setup
     * again.
     */
    override fun onDestroy() {
        loadJob?.cancel();
        mainHandler.removeCallbacks(timeoutRunnable);
        webView?.apply {
            stopLoading()
            removeAllViews()
            destroy()
        };
        webView = null;
        isInited = false;
        progressBar = null
        statusText = null
        alertDialog = null;

        var cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
        // The callback is unregistered only from API 24, but the reference is dropped on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mNetworkCallback?.let { cm.unregisterNetworkCallback(it) };
        }
        mNetworkCallback = null;

        super.onDestroy();
    }

    /**
     * setIntent makes readNotificationFromIntent see the new intent rather than the original one.
     * The payload is then flushed at once instead of waiting for a lifecycle change.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) ;
        readNotificationFromIntent()
        flushNotification()
    }

    fun showErrorDialog(message: String) {// 显示错误信息的对话框
        // Removing timeoutRunnable first keeps a pending timeout from acting after the error is
        // shown. Unlike the network dialog, this one keeps the builder's default cancelable
        // behaviour.
        mainHandler.removeCallbacks(timeoutRunnable)

        AlertDialog.Builder(this).apply {
            setTitle("Tips")
            setMessage(message)
            setPositiveButton("Refresh", DialogClickHandler(this@MainActivity, 0)) //刷新重试
            show()
        }
    }

    // 从启动 Intent 中读取通知数据
    fun readNotificationFromIntent() {
        // The notification extra is preferred over data. A missing or unparsable payload leaves
        // any earlier pendingNotification unchanged.
        val payload = intent.getStringExtra("notification") ?: intent.getStringExtra("data") ?: "";
        if (payload.isEmpty()) return
        try {
            pendingNotification = JSONObject(payload);
        } catch (e: JSONException) {
            Log.e("JSON", "解析失败: ${e.message}");
        }
    }

    fun flushNotification() {
        // Clearing after sending keeps repeated lifecycle changes from delivering the same payload
        // twice. The payload is cleared even when sendEventToWebView drops it.
        if (pendingNotification.length() > 0) {
            val payload = pendingNotification.toString()
            sendEventToWebView("notification", payload);
            pendingNotification = JSONObject();
        }
    }

    fun sendEventToWebView(eventName: String, eventValues: String) {
        // Events are delivered only on the non-H5 path. runOnUiThread runs BackgroundTask
        // immediately when already on the main thread, and posts it otherwise.
        if (isH5Entry) return  /*走H5 入口*/

        val view = webView
        if (view == null) {
            Log.w("vegasAppLog", "eventWebviewCallback dropped, webView is null eventName:" + eventName)
            return
        }

        runOnUiThread(BackgroundTask(eventName, eventValues, view, 0));
    }

    // 非 http/https 协议交给外部应用打开，返回是否已处理
    fun openExternalScheme(uri: Uri): Boolean {
        // Returns false for a missing scheme and for http or https, so the WebView keeps those.
        // Any other scheme, such as tel or mailto, goes out as a browsable ACTION_VIEW with the
        // component cleared, and true is returned even if no app could open it.
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme == "http" || scheme == "https") return false
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            startActivity(intent)
        } catch (e: Exception) {
            Log.w("vegasAppLog", "No app can handle external url: $uri", e)
        }
        return true
    }

    // 读取 JSON 中指定节点下的 "addr" 列表，出错时返回空列表
    fun parseAddresses(json: String, key: String): List<String> {
        return try {
            // For {"k":{"addr":["a","b"]}} and key k the result is [a, b]. A missing key, a
            // missing addr array or malformed JSON gives an empty list, never a partial one.
            val obj = JSONObject(json).optJSONObject(key) ?: return emptyList()
            val array = obj.optJSONArray("addr") ?: return emptyList()
            val list = ArrayList<String>()
            for (i in 0 until array.length()) {
                list.add(array.getString(i))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveReferrer(referrer: String) {
        // The raw referrer is a query string, so it is parsed after a base URL is prepended;
        // utm_source=x&utm_medium=y is stored as {"utm_source":"x","utm_medium":"y"}.
        // getQueryParameter returns the first value, so a repeated name keeps only its first
        // value. The saved flag is applied after the JSON in a separate edit.
        if (referrer.isEmpty()) return
        val uri = Uri.parse("https://dummy.com?" + referrer)
        val obj = JSONObject()
        for (name in uri.queryParameterNames) {
            obj.put(name, uri.getQueryParameter(name))
        }
        val referrerJson = obj.toString()
        getSharedPreferences("referrer_data", Context.MODE_PRIVATE).edit().putString("referrer_json", referrerJson).apply()
        getSharedPreferences("referrer_data", Context.MODE_PRIVATE).edit().putBoolean("referrer_saved", true).apply()
        Log.d("TAG", "Referrer 首次保存成功: $obj")
    }

    fun isHttpUri(uri: Uri?): Boolean {
        // Unlike openExternalScheme, this treats a null URI or a URI with no scheme as http.
        val scheme = uri?.scheme?.lowercase(Locale.ROOT) ?: return true
        return scheme == "http" || scheme == "https"
    }

    companion object {
        @JvmField
        val REQUEST_CODE = 0

        @JvmStatic
        fun deleteRecursive(file: File) {
            // Children are deleted depth-first before their directory, because a non-empty
            // directory cannot be deleted. If listFiles returns null, only the directory itself is
            // tried, and delete results are ignored.
            if (file.isDirectory) {
                val files = file.listFiles()
                if (files != null) {
                    for (child in files) {
                        deleteRecursive(child!!)
                    }
                }
            }
            file.delete()
        }

        // 拆分出 URL 中的 "#..." 片段
        @JvmStatic
        fun splitFragment(url: String): Pair<String, String> {
            // Splits at the first # only and keeps the # in the second part: a/b#c#d gives (a/b,
            // #c#d). A URL without # gives an empty fragment.
            return if (url.contains("#")) {
                val parts = url.split("#", limit = 2)
                Pair(parts[0], "#" + parts[1])
            } else {
                Pair(url, "")
            }
        }
    }
}
