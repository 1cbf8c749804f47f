/*
 * Tests the paged gallery activity under Robolectric. It is opened either from a history entry's
 * details or directly with a "position" extra holding the gallery id. The activity requests the
 * "gallery" answer and finds the entry with that id. It splits the entry's image string on
 * semicolons and pages the distinct non-blank paths. Other tests check a loaded image's height on
 * a dense screen, the error view on blank paths, a 500 or an unparsable answer, and offline use of
 * the cached array.
 */
package pl.renbelio.krzyzanowice.gallery

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.offline
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.startedIntent
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top
import pl.renbelio.krzyzanowice.utils.Preferences

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {

    @Before
    fun setUp() = TestServer.reset()

    private fun open(intent: Intent) = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()

    private fun open(position: String) =
        open(Intent(RuntimeEnvironment.getApplication(), GalleryActivity::class.java).putExtra("position", position))

    /**
     * Gives 0 while the pager has no adapter, so waits on pages() > 0 are safe before loading
     * ends.
     */
    private fun GalleryActivity.pages() = findViewById<ViewPager>(R.id.gallery_pager).adapter?.count ?: 0

    private fun GalleryActivity.failed() = findViewById<View>(R.id.activity_gallery_error_wrap).visibility == View.VISIBLE

    @Test
    fun aDetailsGalleryButtonPagesTheDistinctPathsOfItsGalleryFromTheImageHost() {
        // The history entry's gallery field, "7", picks which gallery entry is shown.
        TestServer.answer("krzyzanowice", "history", """[{"id":3,"name":"Zamek","banner":"${TestServer.url("/z.png")}","gallery":"7"}]""")
        // Splitting entry 7 on ";" gives a, b, a, a blank and an empty string. Only the two
        // distinct paths a and b remain, while entry 6 is ignored.
        TestServer.answer("krzyzanowice", "gallery", """[{"id":6,"image":"/g/x.png"},{"id":7,"image":"/g/a.png;/g/b.png;/g/a.png; ;"}]""")
        val main = startMain()
        tapRow(main.top().requireView().findViewById(R.id.fragment_home_list_rv), 3, R.id.menu_item_wrap)
        val list = main.top().requireView().findViewById<RecyclerView>(R.id.fragment_list_rv)
        TestServer.idleUntil { list.adapter != null }
        tapRow(list, 0, R.id.item_gallery_list_wrap)
        // The details screen's gallery button starts the activity with the entry's gallery id.
        main.top().requireView().findViewById<View>(R.id.fragment_detail_gallery).performClick()

        val gallery = open(startedIntent())
        TestServer.idleUntil { gallery.pages() > 0 }

        // Two pages, matching the two distinct paths.
        assertEquals(2, gallery.pages())
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.gallery_pager).visibility)
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.activity_gallery_progress_bar).visibility)
        // Both images are requested; logged requests end with a space.
        TestServer.idleUntil { TestServer.requests.containsAll(listOf("/g/a.png ", "/g/b.png ")) }
        gallery.findViewById<View>(R.id.close).performClick()
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun aLoadedImageKeepsThePagesHeightOnADenseScreen() {
        // On xhdpi, pixel sizes differ from dp, so this checks that the layout height still
        // matches the pager.
        RuntimeEnvironment.setQualifiers("+xhdpi")
        TestServer.answer("krzyzanowice", "gallery", """[{"id":7,"image":"/g/a.png"}]""")
        TestServer.answer("g/a.png", "", "png")
        val gallery = open("7")
        TestServer.idleUntil { idle(); gallery.findViewById<ImageView>(R.id.image)?.drawable != null }
        // A second idle lets the layout that follows the image load finish before heights are
        // read.
        idle()
        val pager = gallery.findViewById<View>(R.id.gallery_pager)
        // The image's layout height is set to the pager's height.
        assertEquals(pager.height, gallery.findViewById<ImageView>(R.id.image).layoutParams.height)
    }

    @Test
    fun noUsablePathAnUnsuccessfulOrAFailedAnswerShowTheErrorView() {
        // Three cases: only blank paths, a 500 answer, and a body that is not JSON. Each must show
        // the error view with no pages.
        for ((json, code) in listOf("""[{"id":7,"image":" ;;"}]""" to 200, "[]" to 500, "oops" to 200)) {
            TestServer.answer("krzyzanowice", "gallery", json, code)
            val gallery = open("7")
            TestServer.idleUntil { gallery.failed() }
            assertEquals(0, gallery.pages())
        }
    }

    @Test
    fun offlineItShowsTheCachedAnswerOrTheErrorView() {
        TestServer.answer("krzyzanowice", "gallery", """[{"id":7,"image":"/c/a.png;/c/b.png;/c/c.png"}]""")
        val online = open("7")
        TestServer.idleUntil { online.pages() > 0 }
        offline()

        // Offline, the cached entry's three paths give three pages.
        assertEquals(3, open("7").pages())
        // An empty cached array leaves id 7 unmatched, so the error view is shown.
        Preferences(RuntimeEnvironment.getApplication()).putGalleryArray(ArrayList())
        assertTrue(open("7").failed())
        // Only the first, online open reached the server; the offline opens made no data request.
        assertEquals(1, TestServer.requests.count { it.startsWith("/krzyzanowice") })
    }
}
