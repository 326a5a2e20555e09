/*
 * Runs one network check per job run and posts notifications about what it finds. The check first
 * compares a build number from a remote JSON with the installed version code and sends an update
 * notice once per newer build. It then compares the remote event ids with the set saved by the
 * previous run and reports the new ones. State kept between runs lives in the "background"
 * preferences file under notifiedBuild and knownIds. schedule registers the periodic job, and
 * check can also be called directly.
 */
package lv.mirafen

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Periodisks fona darbs: pārbauda, vai ir pieejama jaunāka lietotnes versija
 * un vai sarakstā parādījušies jauni pasākumi, un par to paziņo.
 */
class BackgroundCheck : JobService() {

    /**
     * onStartJob is called on the main thread, so the network work goes to a plain thread.
     * Returning true keeps the job open until jobFinished. runCatching makes sure jobFinished is
     * reached even when check throws.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            runCatching { check(applicationContext) }
            jobFinished(params, false)
        }.start()
        return true
    }

    /**
     * Returning true asks the scheduler to reschedule a job that was stopped early; the worker
     * thread itself is not interrupted.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private val BASE get() = System.getProperty("lv.mirafen.feed", "https://eventfeed.example/")
        private const val JOB_ID = 2001

        /** Pievieno periodisko pārbaudi ik pēc 30 minūtēm. Atkārtota izsaukšana neko nemaina. */
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            val existing = js.getPendingJob(JOB_ID)
            // A pending job with the same 30-minute interval is left alone, so its period is not
            // reset. A job with any other interval is replaced, because the new one below uses the
            // same JOB_ID.
            if (existing != null && existing.intervalMillis == 30 * 60 * 1000L) return
            // The job runs every 30 minutes, anywhere in the last 10 minutes of each period, and
            // only while some network is available.
            val info = JobInfo.Builder(JOB_ID, ComponentName(ctx, BackgroundCheck::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(30 * 60 * 1000L, 10 * 60 * 1000L)
                .build()
            runCatching { js.schedule(info) }
        }

        private fun get(url: String): String {
            // The timestamp query makes every request URL distinct, which, together with useCaches
            // = false, avoids stale cached replies. This only works for URLs that have no query of
            // their own, as here.
            val c = URL("$url?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
            c.connectTimeout = 15_000; c.readTimeout = 20_000; c.useCaches = false
            // For HTTP error statuses, inputStream throws, and the caller's runCatching stops that
            // step.
            return try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
        }

        /** Viena pārbaude: paziņojums par atjauninājumu un par jauniem pasākumiem. */
        fun check(ctx: Context) {
            val sp = ctx.getSharedPreferences("background", Context.MODE_PRIVATE)

            // 1) atjauninājums
            runCatching {
                // Each step has its own runCatching, so a failed update check does not skip the
                // event check.
                val app = JSONObject(get(BASE + "app.json"))
                // A missing or non-numeric "build" gives 0, which never exceeds a real build, so
                // no notice is sent.
                val latest = app.optLong("build")
                val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                val currentBuild =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                val notified = sp.getLong("notifiedBuild", 0)
                // Example: installed 12, remote 14, notifiedBuild 13 gives a notice and stores 14.
                // The next run that sees 14 again stays silent.
                if (latest > currentBuild && notified < latest) {
                    val notes = app.optString("notes").ifBlank { "Ir gatava jaunāka versija." }
                    Reminders.notify(ctx, "", "Pieejams atjauninājums · versija $latest",
                        "$notes\nAtver lietotni un spied Atjaunināt.", 901)
                    sp.edit().putLong("notifiedBuild", latest).apply()
                }
            }

            // 2) jauni pasākumi
            runCatching {
                val data = JSONObject(get(BASE + "data/events.json"))
                val arr = data.getJSONArray("events")
                val ids = HashSet<String>()
                val titles = HashMap<String, String>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Entries without an id are skipped. A duplicate id keeps the title of its
                    // last entry.
                    val id = o.optString("id"); if (id.isEmpty()) continue
                    ids.add(id); titles[id] = o.optString("title")
                }
                // On the first run there is no saved set, so the current ids become the baseline
                // and no notice is sent.
                val known = sp.getStringSet("knownIds", null)
                if (known != null) {
                    val fresh = ids.filter { it !in known }
                    if (fresh.isNotEmpty()) {
                        val head = if (fresh.size == 1) "Jauns pasākums" else "Jauni pasākumi: ${fresh.size}"
                        // Order follows HashSet iteration, not feed order. Seven new events give a
                        // count of 7 but only five titles.
                        val body = fresh.take(5).mapNotNull { titles[it] }.joinToString("\n")
                        // A single new event passes its id so the notification can open it;
                        // several pass an empty id.
                        val openId = if (fresh.size == 1) fresh[0] else ""
                        Reminders.notify(ctx, openId, head, body, 902)
                    }
                }
                // The saved set is replaced, so events that leave the feed and later return count
                // as new again.
                sp.edit().putStringSet("knownIds", ids).apply()
            }
        }
    }
}
