/*
 * The app's start: MainActivity run under Robolectric, its host here, against the feed stub on
 * stubs/feed. It does the host's part and no more, and prints what the app made.
 * Run: mvn test -Dtest=AppStart
 */
package lv.mirafen

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer
import java.io.File

/**
 * Only the starting check's outputs are printed. The one expectation it enforces is at the end:
 * exactly one pending job.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = FeedServer(File("stubs/feed")).use { feed ->
        System.setProperty("lv.mirafen.feed", feed.url)
        val app = RuntimeEnvironment.getApplication()
        // Granting the permission up front lets any notification that BackgroundCheck posts show
        // up in the list printed at the end.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
        // setup() runs the activity through create, start and resume, so the WebView has its first
        // URL queued by the time get() returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = activity.web()

        // Robolectric fetches nothing. lastLoadedUrl is only what the activity asked for, and
        // serve() answers it through the activity's own client. If the client declines, page is
        // null and the line below prints "Served null chars".
        val url = shadowOf(web).lastLoadedUrl
        val page = web.serve(url)
        println("Loaded $url")
        // If the page has no <title>, substringAfter leaves the whole text, so the "title" printed
        // would be the full page.
        println("Served ${page?.length} chars, title: " + page?.substringAfter("<title>")?.substringBefore("</title>"))
        // A load never finishes on its own here, so onPageFinished is called by hand before the
        // background check runs.
        web.finishLoad()
        BackgroundCheck.check(activity)

        // single() throws unless exactly one job is pending.
        val job = service<JobScheduler>().allPendingJobs.single()
        // Integer division in whole minutes: an interval of 1_800_000 ms prints as 30.
        println("Job ${job.id}: every ${job.intervalMillis / 60000} min, flex ${job.flexMillis / 60000} min")
        println("Alarms: ${shadowOf(service<AlarmManager>()).scheduledAlarms.size}")
        shadowOf(service<NotificationManager>()).allNotifications.forEach {
            println("Notification: ${it.title} | ${it.text}")
        }
    }
}
