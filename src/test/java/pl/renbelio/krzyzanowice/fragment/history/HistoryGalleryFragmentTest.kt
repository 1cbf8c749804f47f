package pl.renbelio.krzyzanowice.fragment.history

import android.view.View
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

    /** The gallery as a history row's button adds it; true when it shows its grid, false its error view. */
    private fun MainActivity.open(): Boolean {
        addFragmentFromMainActivity(HistoryGalleryFragment(), this, 0)
        idle()
        val error = top().requireView().findViewById<View>(R.id.fragment_list_error_wrap)
        TestServer.idleUntil { grid().adapter != null || error.visibility == View.VISIBLE }
        return grid().adapter != null
    }

    @Test
    fun aHistoryRowsGalleryButtonShowsTheAnswerInThreeColumnsAndATapOpensTheImage() {
        TestServer.answer("krzyzanowice", "history", """[{"id":3,"name":"Zamek","banner":"${TestServer.url("/z.png")}"}]""")
        TestServer.answer("krzyzanowice", "history_gallery",
            """[{"id":1,"name":"Most","author":"Kronika","banner":"/m.png"},{"id":2,"name":"Młyn","banner":"/n.png"}]""")
        val main = startMain()
        tapRow(main.top().requireView().findViewById(R.id.fragment_home_list_rv), 3, R.id.menu_item_wrap)
        val list = main.grid()
        TestServer.idleUntil { list.adapter != null }
        tapRow(list, 0, R.id.item_list_gallery_button_flora)
        TestServer.idleUntil { main.grid().adapter != null }

        assertEquals(2, main.grid().adapter!!.itemCount)
        assertEquals(3, (main.grid().layoutManager as GridLayoutManager).spanCount)
        main.grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = startedIntent()
        assertEquals(ActivitySingleImage::class.java.name, intent.component!!.className)
        assertEquals(listOf("/m.png", "Most", "Kronika"), listOf("url", "name", "author").map { intent.getStringExtra(it) })
    }

    @Test
    fun offlineItShowsTheCachedAnswerAndAnUnsuccessfulAnswerOrNoCacheTheErrorView() {
        val main = startMain()
        TestServer.answer("krzyzanowice", "history_gallery", """[{"id":1,"name":"Most","banner":"/m.png"}]""")
        assertEquals(true, main.open())
        TestServer.answer("krzyzanowice", "history_gallery", "[]", 500)
        assertEquals(false, main.open())

        offline()
        assertEquals(true, main.open())
        assertEquals(1, main.grid().adapter!!.itemCount)
        Preferences(main).putHistoryGalleryArray(ArrayList())
        assertEquals(false, main.open())
    }
}
