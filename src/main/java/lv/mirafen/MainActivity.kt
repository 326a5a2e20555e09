/*
 * Shows a bundled web page in a full-screen WebView and links it with native code in both
 * directions. The page is served from app assets through WebViewAssetLoader. Native code sends
 * calls to the page through js(), and the page calls back through Bridge, exposed as
 * window.Android. Two values wait until the first page load has finished (pageReady): an event id
 * from a notification intent, which goes to window.openFromNotice, and the bottom inset, which
 * becomes the CSS variable --safe-bot. Other links open in outside apps. Start-up also schedules
 * reminders and the background check, and asks for notification permission.
 */
package lv.mirafen

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.view.WindowInsets
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var assetLoader: WebViewAssetLoader
    /**
     * Becomes true after the first finished load and is never reset.
     */
    private var pageReady = false
    /**
     * Cleared once delivered, so the same event is not opened twice.
     */
    private var openEvent: String? = null
    private var bottomInsetPx = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remote WebView debugging is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        // Lapa no assets mapes tiek pasniegta caur
        // https://appassets.androidplatform.net/assets/...
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web = WebView(this).apply {
            setBackgroundColor(0xFFF2F2F4.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(false)
            // Every script on the loaded page can call the Bridge methods.
            addJavascriptInterface(Bridge(), "Android")
            webViewClient = object : WebViewClientCompat() {
                // The inset is sent before the event id, so the page already has its layout value
                // when it opens the event.
                override fun onPageFinished(view: WebView, url: String) {
                    pageReady = true
                    pushInset()
                    deliverOpenEvent()
                }

                // Requests under /assets/ are answered from the APK. Anything else returns null
                // and loads normally.
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest,
                ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest,
                ): Boolean {
                    val u = request.url
                    // Only the asset host loads inside the WebView. Any other URL, whatever its
                    // scheme, goes to openOutside, and the WebView does not navigate.
                    if (u.host == "appassets.androidplatform.net") return false
                    openOutside(u)
                    return true
                }
            }
        }

        // No API 30 apakšējo ievilkumu neliekam kā atkāpi, bet nododam lapai
        // CSS mainīgajā --safe-bot; vecākās versijās izmanto parasto atkāpi.
        val root = FrameLayout(this).apply { setBackgroundColor(0xFFF2F2F4.toInt()) }
        root.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // On API 30 and up, the bottom inset (including the keyboard) is not used as padding but
        // is passed to the page. Consuming the insets stops them from reaching the WebView as
        // well.
        root.setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sb = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                v.setPadding(sb.left, sb.top, sb.right, 0)
                bottomInsetPx = sb.bottom
                pushInset()
                WindowInsets.CONSUMED
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                insets
            }
        }
        setContentView(root)

        // Tumšas ikonas gaišajā statusa joslā
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // The id from a cold start waits in openEvent until onPageFinished.
        openEvent = intent?.getStringExtra("event")
        Reminders.schedule(this)
        BackgroundCheck.schedule(this)
        askNotify()

        // On recreation, the saved WebView history is restored instead of loading index.html
        // fresh.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl("https://appassets.androidplatform.net/assets/index.html")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the newest intent.
        setIntent(intent)
        intent.getStringExtra("event")?.let {
            openEvent = it
            // Before the page is ready, the id stays pending until onPageFinished.
            if (pageReady) deliverOpenEvent()
        }
    }

    private fun deliverOpenEvent() {
        val id = openEvent ?: return
        openEvent = null
        // quote turns the id into a valid JS string literal. The guard skips the call if the page
        // defines no openFromNotice.
        js("window.openFromNotice && window.openFromNotice(${JSONObject.quote(id)})")
    }

    /** Nodod apakšējo ievilkumu (dp) lapai kā CSS mainīgo --safe-bot. */
    private fun pushInset() {
        if (!pageReady) return
        // Converts pixels to dp: 96 px at density 3.0 gives 32.0, written as "32.0px".
        val dp = bottomInsetPx / resources.displayMetrics.density
        js("document.documentElement.style.setProperty('--safe-bot','${dp}px')")
    }

    fun askNotify() {
        // Bridge calls arrive off the UI thread, so the permission request is posted to it.
        runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    // ---- JavaScript tilts (lapā: window.Android) ----
    inner class Bridge {
        /**
         * The JSON string is passed to Reminders.save unchanged.
         */
        @JavascriptInterface fun setReminders(json: String) { Reminders.save(this@MainActivity, json) }

        /** Lietotnes versijas kods atjauninājuma pārbaudei. */
        @JavascriptInterface fun build(): Long = buildNumber()

        /** Atver atjauninājuma saiti ārējā lietotnē (tikai https). */
        @JavascriptInterface fun downloadUpdate(url: String) = this@MainActivity.downloadUpdate(url)

        @JavascriptInterface fun askNotify() = this@MainActivity.askNotify()

        @JavascriptInterface fun open(url: String) = openOutside(Uri.parse(url))

        /** Parāda testa atgādinājumu uzreiz, bez gaidīšanas. */
        @JavascriptInterface fun testReminder() {
            // The notice is posted right away, without waiting for the permission answer.
            askNotify()
            Reminders.notify(this@MainActivity, "",
                "Atgādinājumi strādā", "Par saglabātajiem pasākumiem: dienu iepriekš 18:00 un pasākuma dienā 8:00.", 7)
        }
    }

    /**
     * Returns 0 if the package lookup throws.
     */
    private fun buildNumber(): Long = runCatching {
        val info = packageManager.getPackageInfo(packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(0L)

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // vispirms JS noskaidro, vai lapa pati apstrādā atpakaļ pogu
        web.evaluateJavascript("window.onBack ? window.onBack() : false") { ret ->
            if (ret != "true") super.onBackPressed()
        }
    }

    private fun openOutside(url: Uri) {
        runCatching {
            // A failure such as no activity for the URI is swallowed.
            startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Atver atjauninājuma saiti ārējā lietotnē; pieņem tikai https saites. */
    fun downloadUpdate(url: String) {
        // Only a prefix check is made; other URLs are dropped without notice.
        if (!url.startsWith("https://")) return
        runOnUiThread {
            openOutside(Uri.parse(url))
        }
    }

    private fun js(code: String) {
        // evaluateJavascript is called on the UI thread; runOnUiThread runs it at once if already
        // there.
        runOnUiThread { runCatching { web.evaluateJavascript(code, null) } }
    }
}
