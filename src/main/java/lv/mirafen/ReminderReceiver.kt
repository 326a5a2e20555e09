/*
 * Turns a REMIND broadcast into one notification built from its extras. Other actions and a
 * missing title are ignored.
 */
package lv.mirafen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "lv.mirafen.REMIND") return
        val title = intent.getStringExtra("title") ?: return
        val kind = intent.getIntExtra("kind", 1)
        // Kind 0 picks the first prefix; any other value, including the default 1, picks the
        // second.
        val head = (if (kind == 0) "Rīt: " else "Šodien: ") + title
        // Blank parts are dropped, so a time without a place shows no separator.
        val body = listOf(intent.getStringExtra("time") ?: "", intent.getStringExtra("place") ?: "")
            .filter { it.isNotBlank() }.joinToString(" · ")
        Reminders.notify(ctx, intent.getStringExtra("id") ?: "", head, body, intent.getIntExtra("code", 1))
    }
}
