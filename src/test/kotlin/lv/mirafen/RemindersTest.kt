/*
 * Saves events through the bridge's setReminders and checks the alarms that result. For an event
 * three days ahead it expects one alarm at 18:00 the day before and one at 8:00 on the day. Events
 * in the past or without a date get none. Firing the earliest alarm must post a "Rīt:" notice that
 * opens the event. A second call must replace the earlier alarms.
 */
package lv.mirafen

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Converts a date and hour into epoch milliseconds in the default zone, the unit of the
     * shadow's triggerAtTime.
     */
    private fun at(day: LocalDate, hour: Int) =
        day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun savedEventsGetAlarmsThatEndInNotices() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val web = Robolectric.buildActivity(MainActivity::class.java).setup().get().web()
        val bridge = web.bridge()
        val alarms = shadowOf(service<AlarmManager>())
        // Three days ahead keeps both alarms of the event in the future.
        val day = LocalDate.now().plusDays(3)

        // Only "a" is dated and in the future. "p" is a day old and "x" has no real date, so
        // neither adds an alarm.
        bridge.setReminders("""[{"id":"a","title":"Koncerts","start":"$day","time":"19:00","place":"Rīga"},
            {"id":"p","title":"Pagājis","start":"${LocalDate.now().minusDays(1)}"},
            {"id":"x","title":"Bez datuma","start":"drīz"}]""")
        // Sorted, so the day-before 18:00 alarm must come first, ahead of the 8:00 alarm on the
        // day.
        assertEquals(listOf(at(day.minusDays(1), 18), at(day, 8)), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())

        alarms.fireAlarm(alarms.scheduledAlarms.minBy { it.triggerAtTime })
        // Idling the main looper delivers the broadcast that the fired alarm sends.
        shadowOf(Looper.getMainLooper()).idle()
        val n = shadowOf(service<NotificationManager>()).allNotifications.single()
        assertEquals("Rīt: Koncerts", n.title)
        assertEquals("19:00 · Rīga", n.text)
        assertEquals("a", shadowOf(n.contentIntent).savedIntent.getStringExtra("event"))

        // Saving a new list replaces "a"'s alarms. Both remaining alarms carry id "b".
        bridge.setReminders("""[{"id":"b","title":"B","start":"$day"}]""")
        assertEquals(listOf("b", "b"), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("id") })
    }
}
