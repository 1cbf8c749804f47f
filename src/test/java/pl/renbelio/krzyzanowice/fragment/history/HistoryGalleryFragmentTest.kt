/*
 * Tests the history gallery under Robolectric. The first test reaches it from the home list's
 * fourth row (position 3) and the gallery button of a history row. It then checks the three-column
 * grid built from the history_gallery answer and the image opened by a tap. The second test opens
 * HistoryGalleryFragment directly with opens. It checks a good answer, a 500 answer, an answer
 * that arrives after leaving, and offline use of the cached array, including an empty one.
 */
package pl.renbelio.krzyzanowice.fragment.history

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.assertGridOpensImage
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.leave
import pl.renbelio.krzyzanowice.list
import pl.renbelio.krzyzanowice.opens
import pl.renbelio.krzyzanowice.offline
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top
import pl.renbelio.krzyzanowice.utils.Preferences

@RunWith(RobolectricTestRunner::class)
class HistoryGalleryFragmentTest {

    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun aHistoryRowsGalleryButtonShowsTheAnswerInThreeColumnsAndATapOpensTheImage() {
        TestServer.answer("krzyzanowice", "history", """[{"id":3,"name":"Zamek","banner":"${TestServer.url("/z.png")}"}]""")
        TestServer.answer("krzyzanowice", "history_gallery",
            """[{"id":1,"name":"Most","author":"Kronika","banner":"/m.png"},{"id":2,"name":"Młyn","banner":"/n.png"},{"id":3}]""")
        val main = startMain()
        // Position 3 of the home list leads to the history list that the "history" answer fills.
        tapRow(main.top().requireView().findViewById(R.id.fragment_home_list_rv), 3, R.id.menu_item_wrap)
        val list = main.list()
        TestServer.idleUntil { list.adapter != null }
        // The button id carries the flora name, but here it opens the history gallery.
        tapRow(list, 0, R.id.item_list_gallery_button_flora)
        TestServer.idleUntil { main.list().adapter != null }

        // The first cell is Most, with its author, Kronika.
        main.assertGridOpensImage(3, 0, listOf("/m.png", "Most", "Kronika"))
    }

    @Test
    fun offlineItShowsTheCachedAnswerAndAnUnsuccessfulAnswerOrNoCacheTheErrorView() {
        val main = startMain()
        TestServer.answer("krzyzanowice", "history_gallery", """[{"id":1,"name":"Most","banner":"/m.png"}]""")
        // A 200 answer with an entry gives the list, so opens returns true.
        assertEquals(true, main.opens(HistoryGalleryFragment(), 0))
        TestServer.answer("krzyzanowice", "history_gallery", "[]", 500)
        // The 500 answer must show the error view even though an earlier answer was cached.
        assertEquals(false, main.opens(HistoryGalleryFragment(), 0))
        // An answer that arrives after the gallery was left changes nothing.
        TestServer.answer("krzyzanowice", "history_gallery", """[{"id":1,"banner":"/m.png"}]""", delay = 300)
        // Left right after adding, so the 300 ms answer arrives with the screen gone.
        main.addFragmentFromMainActivity(HistoryGalleryFragment(), main, 0)
        idle()
        main.leave()

        offline()
        assertEquals(true, main.opens(HistoryGalleryFragment(), 0))
        // Offline the cached array is shown, and it holds one entry.
        assertEquals(1, main.list().adapter!!.itemCount)
        // An empty cached array is treated like no cache, so the error view is shown.
        Preferences(main).putHistoryGalleryArray(ArrayList())
        assertEquals(false, main.opens(HistoryGalleryFragment(), 0))
    }
}
