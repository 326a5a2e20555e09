/*
 * Drives MainActivity under Robolectric. Each test launches a fresh activity through launch(),
 * which runs the full setup lifecycle. The shadow WebView only records what it is asked to load
 * and which scripts it evaluates. So the tests call client methods, onPageFinished, the bridge or
 * the back key by hand, and read those records afterwards. Started activities, the pending job,
 * alarms, notifications and permission requests are read from their shadows.
 */
package lv.mirafen

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Insets
import android.view.ViewGroup
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test fun startLoadsTheBundledPageAndSchedulesWork() {
        // One reminder dated far ahead is saved before launch, so the activity has something to
        // schedule. Two alarms are expected for it below.
        app.getSharedPreferences("reminders", 0).edit()
            .putString("list", """[{"id":"a","title":"A","start":"2099-05-10"}]""").commit()
        val activity = launch().get()
        val web = activity.web()
        assertEquals(START_URL, shadowOf(web).lastLoadedUrl)
        assertEquals(File("src/main/assets/index.html").readText(), web.serve(START_URL))
        // Null means the client does not intercept feed URLs and leaves the WebView to load them.
        assertNull(web.serve("https://eventfeed.example/app.json"))
        // Job 2001 must repeat every 30 min (1_800_000 ms), with a 10 min flex, on any network.
        val job = service<JobScheduler>().getPendingJob(2001)!!
        assertEquals(30 * 60_000L, job.intervalMillis)
        assertEquals(10 * 60_000L, job.flexMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertEquals(2, shadowOf(service<AlarmManager>()).scheduledAlarms.size)
        // The permission is not granted in this test, so the launch itself is expected to ask for
        // it.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test fun noticeIdReachesThePageOnlyAfterItLoaded() {
        val controller = launch(Intent(app, MainActivity::class.java).putExtra("event", "e2"))
        val web = controller.get().web()
        // js() is null until some script is evaluated. Before onPageFinished, no openFromNotice
        // call may have been sent.
        assertFalse(web.js().orEmpty().contains("openFromNotice"))
        web.finishLoad()
        assertEquals("window.openFromNotice && window.openFromNotice(\"e2\")", web.js())
        // Once the page has loaded, an intent arriving through newIntent reaches the page at once.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("event", "e3"))
        assertEquals("window.openFromNotice && window.openFromNotice(\"e3\")", web.js())
    }

    @Test fun bridgeAndLinksOpenOutside() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        val web = activity.web()
        val bridge = web.bridge()
        // nextStartedActivity takes the next started intent off the queue. Each call therefore
        // sees only what was started since the previous call, or null if nothing was.
        val started = { shadowOf(app).nextStartedActivity?.let { "${it.action} ${it.dataString}" } }

        bridge.downloadUpdate("https://eventfeed.example/u.apk")
        assertEquals("${Intent.ACTION_VIEW} https://eventfeed.example/u.apk", started())
        // Plain http starts nothing; only the https link above opened.
        bridge.downloadUpdate("http://eventfeed.example/u.apk")
        assertNull(started())
        bridge.open("geo:0,0")
        assertEquals("${Intent.ACTION_VIEW} geo:0,0", started())
        // Links to other hosts return true (handled) and open in a viewer. The bundled start URL
        // returns false and stays in the WebView.
        assertTrue(web.client().shouldOverrideUrlLoading(web, request("https://other.example/x")))
        assertEquals("${Intent.ACTION_VIEW} https://other.example/x", started())
        assertFalse(web.client().shouldOverrideUrlLoading(web, request(START_URL)))
        assertNull(started())

        assertEquals(1L, bridge.build())
        bridge.testReminder()
        val n = shadowOf(service<NotificationManager>()).allNotifications.single()
        assertEquals("Atgādinājumi strādā", n.title)
    }

    /**
     * Granting before launch keeps setup from asking. Denying afterwards checks that askNotify
     * asks, with request code 41, whenever the permission is missing.
     */
    @Test fun askNotifyAsksOnlyWhileNotGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.web().bridge().askNotify()
        assertEquals(41, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    /**
     * At xhdpi the density is 2.0, so the 96 px bottom inset reaches the page as 96 / 2 = 48.0px.
     * The 24 px top stays as the parent's top padding, and the bottom padding stays 0.
     */
    @Test @Config(qualifiers = "xhdpi")
    fun bottomInsetBecomesSafeBot() {
        val web = launch().get().web()
        val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 96)).build()
        (web.parent as ViewGroup).dispatchApplyWindowInsets(insets)
        // The inset is held back until the page has finished loading.
        assertNull(web.js())
        web.finishLoad()
        assertEquals("document.documentElement.style.setProperty('--safe-bot','48.0px')", web.js())
        assertEquals(24, (web.parent as ViewGroup).paddingTop)
        assertEquals(0, (web.parent as ViewGroup).paddingBottom)
    }

    @Test fun backAsksThePageFirst() {
        val activity = launch().get()
        val web = activity.web()
        activity.onBackPressed()
        assertEquals("window.onBack ? window.onBack() : false", web.js())
        // The page answering "true" means it handled back, so the activity stays. "false" below
        // lets the activity finish.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test fun recreationRestoresHistoryInsteadOfLoading() {
        val controller = launch()
        // Faking one visited entry shows whether recreate restores the saved WebView state.
        shadowOf(controller.get().web()).pushEntryToHistory(START_URL)
        controller.recreate()
        val web = controller.get().web()
        // a fresh load would leave the shadow's history empty
        assertEquals(1, web.copyBackForwardList().size)
        assertEquals(START_URL, web.copyBackForwardList().currentItem?.url)
    }
}
