package pl.renbelio.krzyzanowice.fragment.historyGallery

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.renbelio.krzyzanowice.MainActivity
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.gallery.ActivitySingleImage
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.offline
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.startedIntent
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top
import pl.renbelio.krzyzanowice.utils.Preferences

@RunWith(RobolectricTestRunner::class)
class HistoryGalleryFragmentTest {

    @Before
    fun setUp() = TestServer.reset()

    private fun MainActivity.grid() = top().requireView().findViewById<RecyclerView>(R.id.fragment_list_rv)

    /** The gallery as the menu adds it; true when it shows its grid, false its error view. */
    private fun MainActivity.open(): Boolean {
        addFragmentFromMainActivity(HistoryGalleryFragment(), this, 5)
        idle()
        val error = top().requireView().findViewById<View>(R.id.fragment_list_error_wrap)
        TestServer.idleUntil { grid().adapter != null || error.visibility == View.VISIBLE }
        return grid().adapter != null
    }

    @Test
    fun menuIndexFiveShowsTheAnswerInThreeColumnsUnderItsEntrysNameAndATapOpensTheImage() {
        TestServer.answer("krzyzanowice", "historical_gallery",
            """[{"id":1,"name":"Rynek","author":"Muzeum","banner":"/r.png"},{"id":2,"name":"Dworzec","banner":"/d.png"}]""")
        val main = startMain()
        tapRow(main.top().requireView().findViewById(R.id.fragment_home_list_rv), 4, R.id.menu_item_wrap)
        TestServer.idleUntil { main.grid().adapter != null }

        assertEquals("Galeria historyczna", main.top().requireView().findViewById<TextView>(R.id.fragment_list_title).text.toString())
        assertEquals(2, main.grid().adapter!!.itemCount)
        assertEquals(3, (main.grid().layoutManager as GridLayoutManager).spanCount)
        main.grid().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = startedIntent()
        assertEquals(ActivitySingleImage::class.java.name, intent.component!!.className)
        assertEquals(listOf("/d.png", "Dworzec", " "), listOf("url", "name", "author").map { intent.getStringExtra(it) })
    }

    @Test
    fun offlineItShowsTheCachedAnswerAndAnUnsuccessfulAnswerOrNoCacheTheErrorView() {
        val main = startMain()
        TestServer.answer("krzyzanowice", "historical_gallery", """[{"id":1,"name":"Rynek","banner":"/r.png"}]""")
        assertEquals(true, main.open())
        TestServer.answer("krzyzanowice", "historical_gallery", "[]", 500)
        assertEquals(false, main.open())

        offline()
        assertEquals(true, main.open())
        assertEquals(1, main.grid().adapter!!.itemCount)
        Preferences(main).putHistoricalGalleryArray(ArrayList())
        assertEquals(false, main.open())
    }
}
