/*
 * The WebView's part that Robolectric leaves to its caller: finding the activity's WebView,
 * serving a URL through the activity's own client, and finishing the page load.
 */
package lv.mirafen

import android.app.Activity
import android.app.Notification
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

inline fun <reified T> service(): T = RuntimeEnvironment.getApplication().getSystemService(T::class.java)!!

val START_URL = "https://appassets.androidplatform.net/assets/index.html"

fun Activity.web(): WebView =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

fun WebView.bridge() = shadowOf(this).getJavascriptInterface("Android") as MainActivity.Bridge

fun WebView.client() = shadowOf(this).webViewClient

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** What the activity's client answers for [url], as text, or null when it lets the WebView load it. */
fun WebView.serve(url: String): String? =
    client().shouldInterceptRequest(this, request(url))?.data?.use { String(it.readBytes()) }

fun WebView.finishLoad() = client().onPageFinished(this, shadowOf(this).lastLoadedUrl)

fun WebView.js(): String? = shadowOf(this).lastEvaluatedJavascript

val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)
