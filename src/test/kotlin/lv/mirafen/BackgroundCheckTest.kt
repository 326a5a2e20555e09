/*
 * Runs BackgroundCheck.check against a feed stub that serves a temporary folder, or against a bare
 * socket. The first test makes three checks in order, and they share the folder's files and the
 * posted notifications. The first check, with no app.json and events e1 and e2, must post nothing.
 * The second must post an update notice for build 3 (id 901) and one notice for the new event e3
 * (id 902). The third must not repeat the update notice, and must group e4 and e5 into one notice.
 * The second test only ends if check closes its connection after a 500 reply.
 */
package lv.mirafen

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class BackgroundCheckTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Writes events.json with a leading event that has no id, then one event per id. events("e1")
     * gives {"events":[{"title":"bez id"},{"id":"e1","title":"T-e1"}]}.
     */
    private fun events(vararg ids: String) = folder.root.resolve("data/events.json").writeText(
        ids.joinToString(",", """{"events":[{"title":"bez id"},""", "]}") { """{"id":"$it","title":"T-$it"}""" })

    @Test fun updateOncePerBuildAndNewEventsAfterTheBaseline() = FeedServer(folder.root).use { feed ->
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        System.setProperty("lv.mirafen.feed", feed.url)
        val notices = shadowOf(service<NotificationManager>())
        // Returns the title, the text and the "event" extra of the content intent, or null when
        // nothing is posted under that code.
        fun notice(code: Int) = notices.getNotification(code)?.let {
            listOf(it.title, it.text,
                shadowOf(it.contentIntent).savedIntent.getStringExtra("event"))
        }
        // writeText creates no parent folders, so data/ must exist before events() runs.
        folder.newFolder("data")

        // no app.json (404): the event check still sets its baseline, and says nothing
        events("e1", "e2")
        BackgroundCheck.check(app)
        assertEquals(0, notices.size())

        folder.root.resolve("app.json").writeText("""{"build": 3, "notes": "Labojumi."}""")
        events("e1", "e2", "e3")
        BackgroundCheck.check(app)
        assertEquals(listOf("Pieejams atjauninājums · versija 3", "Labojumi.\nAtver lietotni un spied Atjaunināt.", ""), notice(901))
        assertEquals(listOf("Jauns pasākums", "T-e3", "e3"), notice(902))

        // Clearing the notifications first means a null 901 below can only come from this third
        // check not posting it again.
        service<NotificationManager>().cancelAll()
        events("e1", "e2", "e3", "e4", "e5")
        BackgroundCheck.check(app)
        assertEquals(null, notice(901))
        // With two new events, the grouped notice carries an empty "event" extra. There is no
        // single event for it to open.
        assertEquals("Jauni pasākumi: 2", notice(902)!![0])
        // The order of the lines is not asserted, only the set.
        assertEquals(setOf("T-e4", "T-e5"), notice(902)!![1]!!.split("\n").toSet())
        assertEquals("", notice(902)!![2])
    }

    /**
     * Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
     */
    @Test fun anErrorStatusStillReleasesTheConnection() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        System.setProperty("lv.mirafen.feed", "http://127.0.0.1:${server.localPort}/")
        // check runs on its own thread, because accept() blocks this one until check connects.
        val run = Thread { BackgroundCheck.check(RuntimeEnvironment.getApplication()) }.apply { start() }
        server.accept().use {
            it.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nkluda".toByteArray())
            // If the app never closes its side, the 5 s timeout makes readBytes throw, which fails
            // the test instead of hanging it.
            it.soTimeout = 5000
            it.getInputStream().readBytes() // ends only when the app closes its side
        }
        // join waits until check has returned after the error reply.
        server.close(); run.join()
    }
}
