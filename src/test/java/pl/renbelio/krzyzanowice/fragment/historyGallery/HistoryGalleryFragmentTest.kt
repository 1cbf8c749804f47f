/*
 * Tests the historical gallery under Robolectric. The first test reaches it through the home
 * list's fifth row (position 4) and checks the title, the three-column grid and a tapped image.
 * The second test opens HistoryGalleryFragment directly with the argument 5. Its checks follow in
 * order: a good answer, a 500 answer, a dropped request, then offline with a filled cache and with
 * an empty one.
 */
package pl.renbelio.krzyzanowice.fragment.historyGallery

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.assertGridOpensImage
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
    fun menuIndexFiveShowsTheAnswerInThreeColumnsUnderItsEntrysNameAndATapOpensTheImage() {
        TestServer.answer("krzyzanowice", "historical_gallery",
            """[{"id":1,"name":"Rynek","author":"Muzeum","banner":"/r.png"},{"id":2,"name":"Dworzec","banner":"/d.png"},{"id":3}]""")
        val main = startMain()
        // Position 4 of the default menu is the entry this fragment serves.
        tapRow(main.top().requireView().findViewById(R.id.fragment_home_list_rv), 4, R.id.menu_item_wrap)
        TestServer.idleUntil { main.list().adapter != null }

        // The title comes from the menu entry's name, not from the answer.
        assertEquals("Galeria historyczna", main.top().requireView().findViewById<TextView>(R.id.fragment_list_title).text.toString())
        // Dworzec, at position 1, has no author, so a single space is expected.
        main.assertGridOpensImage(3, 1, listOf("/d.png", "Dworzec", " "))
    }

    @Test
    fun offlineItShowsTheCachedAnswerAndAnUnsuccessfulAnswerAFailedRequestOrNoCacheTheErrorView() {
        val main = startMain()
        TestServer.answer("krzyzanowice", "historical_gallery", """[{"id":1,"name":"Rynek","banner":"/r.png"}]""")
        // The argument 5 is the menu index, and a 200 answer gives the list.
        assertEquals(true, main.opens(HistoryGalleryFragment(), 5))
        TestServer.answer("krzyzanowice", "historical_gallery", "[]", 500)
        assertEquals(false, main.opens(HistoryGalleryFragment(), 5))
        TestServer.drop("krzyzanowice", "historical_gallery")
        // A dropped request shows the error view, as the 500 answer does.
        assertEquals(false, main.opens(HistoryGalleryFragment(), 5))

        offline()
        assertEquals(true, main.opens(HistoryGalleryFragment(), 5))
        // Offline, the cached array from the first answer is listed with one entry; neither
        // failure cleared it.
        assertEquals(1, main.list().adapter!!.itemCount)
        // Storing an empty array makes the offline open fail.
        Preferences(main).putHistoricalGalleryArray(ArrayList())
        assertEquals(false, main.opens(HistoryGalleryFragment(), 5))
    }
}
