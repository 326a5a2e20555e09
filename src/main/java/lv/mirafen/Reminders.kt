/*
 * Stores a JSON list of events in shared preferences, turns each dated entry into up to two alarm
 * broadcasts to ReminderReceiver, and builds the notification shown when one fires. save writes
 * the list and then reschedules. schedule cancels every alarm recorded last time, rebuilds them,
 * and replaces the recorded code set, so alarms follow the list. notify reuses the alarm's request
 * code for the notification and its tap intent.
 */
package lv.mirafen

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import java.util.Calendar

/**
 * Plāno vietējos paziņojumus par pasākumiem ar AlarmManager: dienu iepriekš
 * plkst. 18:00 un pasākuma dienā plkst. 8:00.
 */
object Reminders {
    const val ACTION = "lv.mirafen.REMIND"
    const val CHANNEL = "reminders"
    private const val PREFS = "reminders"

    fun save(ctx: Context, json: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", json).apply()
        schedule(ctx)
    }

    fun schedule(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val mgr = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Cancelling matches on request code, action and component; extras are ignored, so a bare
        // intent is enough.
        p.getStringSet("codes", emptySet())?.forEach { c ->
            val code = c.toIntOrNull() ?: return@forEach
            val intent = Intent(ctx, ReminderReceiver::class.java).setAction(ACTION)
            mgr.cancel(pending(ctx, code, intent))
        }
        val codes = HashSet<String>()
        // A missing or malformed list schedules nothing, while old alarms were still cancelled
        // above.
        val arr = try { JSONArray(p.getString("list", "[]")) } catch (e: Throwable) { JSONArray() }
        val now = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            val id = r.optString("id")
            // "start" must split into three integer parts, year-month-day; anything else skips the
            // event.
            val d = r.optString("start").split("-")
            if (id.isEmpty() || d.size != 3) continue
            val y = d[0].toIntOrNull() ?: continue
            val mo = d[1].toIntOrNull() ?: continue
            val da = d[2].toIntOrNull() ?: continue
            for (kind in 0..1) {
                val cal = Calendar.getInstance()
                // Calendar months are zero-based, hence mo - 1.
                cal.set(y, mo - 1, da, if (kind == 0) 18 else 8, 0, 0)
                cal.set(Calendar.MILLISECOND, 0)
                // add rolls across month ends, so day 1 gives a reminder on the previous month's
                // last day.
                if (kind == 0) cal.add(Calendar.DAY_OF_MONTH, -1)
                // Past times are skipped, so an event starting today gets at most the morning
                // reminder.
                if (cal.timeInMillis <= now) continue
                // The mask keeps the hash non-negative so doubling cannot overflow; kind fills the
                // low bit. For example, hash -1 gives 0x3fffffff*2+1 = Int.MAX_VALUE.
                val code = (id.hashCode() and 0x3fffffff) * 2 + kind
                val intent = Intent(ctx, ReminderReceiver::class.java).setAction(ACTION)
                    .putExtra("id", id)
                    .putExtra("title", r.optString("title"))
                    .putExtra("place", r.optString("place"))
                    .putExtra("time", r.optString("time"))
                    .putExtra("kind", kind)
                    .putExtra("code", code)
                try {
                    mgr.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, cal.timeInMillis, pending(ctx, code, intent)
                    )
                } catch (e: Throwable) { /* plānošanas kļūdu ignorē */ }
                // Recorded even if scheduling threw, so the next run still cancels it.
                codes.add(code.toString())
            }
        }
        p.edit().putStringSet("codes", codes).apply()
    }

    private fun pending(ctx: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    fun notify(ctx: Context, id: String, title: String, text: String, code: Int) {
        // Without notification permission on API 33+, the reminder is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Atgādinājumi par pasākumiem", NotificationManager.IMPORTANCE_HIGH)
        )
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra("event", id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(
            ctx, code, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setColor(0xFFF0703A.toInt())
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Same code as the content intent, so a repeat of one reminder replaces its earlier
        // notification.
        nm.notify(code, n)
    }
}
