/*
 * Tests the fauna gallery under Robolectric. The first test reaches it through the home menu's
 * first row and a fauna row's gallery button. It then checks the three-column grid built from the
 * fauna_gallery answer, which is filtered by type. The second test opens FaunaGalleryFragment
 * directly through opens with a type argument. It checks that each type is cached apart, that a
 * missing type or a 500 answer shows the error view, and that offline falls back to the cache.
 */
package pl.renbelio.krzyzanowice.fragment.fauna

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

@RunWith(RobolectricTestRunner::class)
class FaunaGalleryFragmentTest {

    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun aFaunaRowsButtonShowsItsTypeInThreeColumnsAndATapOpensTheImage() {
        TestServer.answer("krzyzanowice", "fauna", """[{"id":1,"name":"Bocian","banner":"${TestServer.url("/f.png")}"}]""")
        // Three entries have type 1: Czapla, Wydra and Ryś. Grzybień, of type 0, should not appear
        // in this grid.
        TestServer.answer("krzyzanowice", "fauna_gallery", """[{"id":1,"type":1,"name":"Czapla","author":"Nowak","banner":"/a.png"},
            {"id":2,"type":0,"name":"Grzybień","banner":"/b.png"},{"id":3,"type":1,"name":"Wydra","banner":"/c.png"},{"id":4,"type":1,"name":"Ryś"}]""")
        val main = startMain()
        tapRow(main.top().requireView().findViewById(R.id.fragment_home_list_rv), 0, R.id.menu_item_wrap)
        val list = main.list()
        TestServer.idleUntil { list.adapter != null }
        tapRow(list, 0, R.id.item_list_gallery_button_fauna)
        TestServer.idleUntil { main.list().adapter != null }

        // Position 1 among the type-1 entries is Wydra, and its missing author is shown as a
        // single space.
        main.assertGridOpensImage(3, 1, listOf("/c.png", "Wydra", " "))
    }

    @Test
    fun eachTypeIsCachedUnderItsOwnKeyAndNoneOrAnUnsuccessfulAnswerShowsTheErrorView() {
        val main = startMain()
        TestServer.answer("krzyzanowice", "fauna_gallery", """[{"id":2,"type":0,"name":"Grzybień","banner":"/b.png"}]""")
        // The argument is the type: 0 finds the one served entry, while 1 finds none and gets the
        // error view.
        assertEquals(true, main.opens(FaunaGalleryFragment(), 0))
        assertEquals(false, main.opens(FaunaGalleryFragment(), 1))
        TestServer.answer("krzyzanowice", "fauna_gallery", "[]", 500)
        assertEquals(false, main.opens(FaunaGalleryFragment(), 0))
        // An answer that arrives after the gallery was left changes nothing.
        TestServer.answer("krzyzanowice", "fauna_gallery", """[{"id":2,"type":0,"banner":"/b.png"}]""", delay = 300)
        // Added directly and left right away, so the 300 ms answer arrives after the screen is
        // gone.
        main.addFragmentFromMainActivity(FaunaGalleryFragment(), main, 0)
        idle()
        main.leave()

        offline()
        assertEquals(true, main.opens(FaunaGalleryFragment(), 0))
        // Offline, type 0 lists its one cached entry; the 500 answer did not clear it.
        assertEquals(1, main.list().adapter!!.itemCount)
        // Type 1 was never cached under its own key, so it still gets the error view offline.
        assertEquals(false, main.opens(FaunaGalleryFragment(), 1))
    }
}
