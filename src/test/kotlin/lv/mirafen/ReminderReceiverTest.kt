/*
 * Calls ReminderReceiver.onReceive directly with hand-built intents and reads the posted notices
 * from the shadow NotificationManager. It expects a same-day title "Šodien: …" with the time as
 * text, posted under the intent's "code" extra as notification id. It expects nothing for another
 * action, for a missing title, or without the notification permission.
 */
package lv.mirafen

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric gives each test a fresh application, so every test starts with no notices.
     */
    private val notices = shadowOf(service<NotificationManager>())

    private fun receive(intent: Intent) = ReminderReceiver().onReceive(app, intent)

    @Test fun onTheDayWithoutPlaceAndIgnoredIntents() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // There is no place extra here, so the text is the time alone; in RemindersTest it is
        // "19:00 · Rīga".
        receive(Intent(Reminders.ACTION).putExtra("title", "Tirgus").putExtra("time", "10:00").putExtra("code", 5))
        val n = notices.getNotification(5)
        assertEquals("Šodien: Tirgus", n.title)
        assertEquals("10:00", n.text)

        receive(Intent("lv.mirafen.OTHER").putExtra("title", "Tirgus").putExtra("code", 6))
        receive(Intent(Reminders.ACTION).putExtra("time", "10:00").putExtra("code", 7))
        // Only the first intent, code 5, posted anything.
        assertEquals(1, notices.size())
    }

    @Test fun noNoticeWithoutPermission() {
        // This test grants no permission.
        receive(Intent(Reminders.ACTION).putExtra("title", "Tirgus"))
        assertEquals(0, notices.size())
    }
}
