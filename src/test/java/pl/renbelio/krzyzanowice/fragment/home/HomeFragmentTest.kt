package pl.renbelio.krzyzanowice.fragment.home

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.fragment.fauna.FaunaFragment
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun listsTheMenuByPositionAndOpensTheScreenOfTheTappedIndex() {
        val activity = startMain()
        val list = activity.top().requireView().findViewById<RecyclerView>(R.id.fragment_home_list_rv)

        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Fauna i flora", first.findViewById<TextView>(R.id.item_menu_title).text.toString())
        tapRow(list, 0, R.id.menu_item_wrap)

        assertTrue(activity.top() is FaunaFragment)
    }
}
