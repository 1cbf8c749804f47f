/*
 * Drives the events screen under Robolectric and checks what it requests, caches, marks on the
 * calendar and lists. The top-level values build dates in the current month. TODAY, OTHER and
 * EMPTY always differ from one another, so EVENTS puts two start dates on TODAY, one on OTHER and
 * none on EMPTY. setUp resets TestServer and serves EVENTS for every test. openEvents, v, text and
 * rows are internal so other tests in this package can open the screen and read it. The private
 * helpers month, cell, tapDay and icon find and tap cells of the calendar's current month page.
 */
package pl.renbelio.krzyzanowice.fragment.events

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.applandeo.materialcalendarview.extensions.CalendarGridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.renbelio.krzyzanowice.MainActivity
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.leave
import pl.renbelio.krzyzanowice.offline
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.top
import pl.renbelio.krzyzanowice.utils.Preferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Formats dates as year-month-day, the form the event start dates and the sort label use.
 */
private val fmt = SimpleDateFormat("yyyy-MM-dd")
/**
 * Takes today's calendar and sets only the day of month, so the result stays in this month and
 * year. For example, day(15) on the 3rd gives the 15th of the same month.
 */
private fun day(d: Int) = fmt.format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, d) }.time)
/**
 * Read once when the file is loaded, so all three dates come from the same day.
 */
private val dom = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
internal val TODAY: String = fmt.format(Date())
/**
 * Falls back to the 16th only when today is the 15th, so it never equals TODAY.
 */
internal val OTHER = day(if (dom == 15) 16 else 15)
/**
 * Uses the 20th, or the 21st when today is the 20th. It can never equal OTHER (15th or 16th) or
 * TODAY, so no event starts on it.
 */
private val EMPTY = day(if (dom == 20) 21 else 20)
internal const val FESTYN = "Festyn dożynkowy z pokazem ogni nad Odrą 26"

/** Ids other than the rows' positions; the first event is given everything, the second nothing optional. */
internal val EVENTS = """[
{"id":5,"name":"$FESTYN","show_banner":0,"banner":"${TestServer.url("/b.png")}","desc":"<p>Korowód</p>",
 "start_date":"$TODAY 15:00:00","end_date":"$OTHER 23:00:00","address":"Boisko","latitude":49.99,"longitude":18.17,
 "phone":"32 419 40 00","email":"festyn@krzyzanowice.pl","gallery":"7"},
{"id":6,"name":"Koncert kolęd","show_banner":0,"banner":"x","desc":"<p>Chór</p>","start_date":"$TODAY 18:00:00"},
{"id":7,"name":"Zimowy KULIG","show_banner":0,"banner":"x","desc":"<p>Kulig</p>","start_date":"$OTHER 12:00:00"}]"""

/** Starts the app and taps the main screen's events button; [loaded] waits for the list. */
internal fun openEvents(loaded: Boolean = true): MainActivity {
    val activity = startMain()
    activity.findViewById<View>(R.id.main_events_button).performClick()
    // With loaded, waits until the top fragment's scroll view is shown. Without it, the caller
    // waits for the error view itself.
    if (loaded) TestServer.idleUntil { activity.top().view?.findViewById<View>(R.id.fragment_event_list_scroll_view)?.isShown == true }
    idle()
    return activity
}

/**
 * Looks the id up in the view of the fragment that top() returns. requireView throws if that
 * fragment has no view yet.
 */
internal fun MainActivity.v(id: Int): View = top().requireView().findViewById(id)
internal fun MainActivity.text(id: Int) = (v(id) as TextView).text.toString()

/** The names the list shows, top down. */
internal fun MainActivity.rows(): List<String> {
    // Runs pending work first, so the rows reflect the latest filter, tap or sort.
    idle()
    val list = v(R.id.fragment_event_list_rv) as RecyclerView
    return (0 until list.adapter!!.itemCount).map {
        // The !! requires every adapter position to have a laid-out holder when this runs.
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.item_event_category_name).text.toString()
    }
}

@RunWith(RobolectricTestRunner::class)
class EventsFragmentTest {

    @Before
    fun setUp() {
        TestServer.reset()
        // Every test gets EVENTS unless it installs another answer first.
        TestServer.answer("krzyzanowice", "event", EVENTS)
    }

    /** The calendar's page of this month (the pager holds its neighbours too). */
    private fun MainActivity.month(): CalendarGridView {
        // The pager also holds the neighbouring months' grids, so all of them are collected
        // recursively.
        val grids = ArrayList<CalendarGridView>()
        fun find(v: View) {
            if (v is CalendarGridView) grids.add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(v(R.id.fragment_event_list_calendar_view))
        // Item 14 sits in the grid's third row, past any leading days of the previous month.
        // Comparing the first seven characters (year and month) with TODAY's picks this month's
        // page.
        return grids.first { fmt.format(it.getItemAtPosition(14)).take(7) == TODAY.take(7) }
    }

    /**
     * Throws NoSuchElementException if the date is not on the page.
     */
    private fun CalendarGridView.cell(date: String) = (0 until count).first { fmt.format(getItemAtPosition(it)) == date }

    private fun MainActivity.tapDay(date: String) {
        val grid = month()
        // Uses the adapter position as the child index too, so every cell of the page must be a
        // laid-out child.
        grid.performItemClick(grid.getChildAt(grid.cell(date)), grid.cell(date), 0)
        idle()
    }

    /**
     * Null when the day has no marker, which is what the EMPTY check relies on.
     */
    private fun MainActivity.icon(date: String) =
        month().let { it.getChildAt(it.cell(date)) }.findViewById<ImageView>(com.applandeo.materialcalendarview.R.id.dayIcon).drawable

    @Test
    fun asksForEventsCachesThemMarksTheirStartDaysAndListsToday() {
        val activity = openEvents()

        // Exactly one request is made, carrying type event and lang pl.
        assertEquals("/krzyzanowice {\"type\":\"event\",\"lang\":\"pl\"}", TestServer.requests.single())
        // The cache keeps the served order of ids.
        assertEquals(listOf(5, 6, 7), Preferences(activity).getEventsArray().map { it.id })
        assertNotNull(activity.icon(TODAY))
        // OTHER is marked because Zimowy KULIG starts on it.
        assertNotNull(activity.icon(OTHER))
        assertNull(activity.icon(EMPTY))
        // Only the two events starting on TODAY are listed, 15:00 before 18:00.
        assertEquals(listOf(FESTYN, "Koncert kolęd"), activity.rows())
        assertEquals(View.GONE, activity.v(R.id.fragment_event_list_empty_wrap).visibility)
        // The label is "Od" followed by the selected day.
        assertEquals("Od $TODAY", activity.text(R.id.fragment_event_list_sort_text))
    }

    @Test
    fun aTappedDayListsItsEventsOrAllEventsWithTheNoEventsNotice() {
        val activity = openEvents()

        activity.tapDay(OTHER)
        // Only KULIG is listed: the festyn lasts until OTHER but starts on TODAY, so the list goes
        // by start day.
        assertEquals(listOf("Zimowy KULIG"), activity.rows())
        assertEquals("Od $OTHER", activity.text(R.id.fragment_event_list_sort_text))
        assertEquals(View.GONE, activity.v(R.id.fragment_event_list_empty_wrap).visibility)

        activity.tapDay(EMPTY)
        // A day without events falls back to all three events and shows the no-events notice.
        assertEquals(listOf(FESTYN, "Koncert kolęd", "Zimowy KULIG"), activity.rows())
        assertEquals("Od $EMPTY", activity.text(R.id.fragment_event_list_sort_text))
        assertEquals(View.VISIBLE, activity.v(R.id.fragment_event_list_empty_wrap).visibility)
    }

    @Test
    fun searchListsTheShownEventsWhoseNameHoldsTheTextAndClearingReturnsToToday() {
        val activity = openEvents()
        val search = activity.v(R.id.fragment_event_list_search_view) as SearchView
        // Tapping EMPTY first puts all three events on screen, so the search runs over the full
        // list.
        activity.tapDay(EMPTY)

        // "kulig" matches "Zimowy KULIG", so the name match ignores case.
        search.setQuery("kulig", false)
        assertEquals(listOf("Zimowy KULIG"), activity.rows())
        // "k" occurs in "dożynkowy", "Koncert" and "KULIG", so all three rows stay.
        search.setQuery("k", false)
        assertEquals(listOf(FESTYN, "Koncert kolęd", "Zimowy KULIG"), activity.rows())

        // An empty query goes back to today's list and label, not to the EMPTY day picked before.
        search.setQuery("", false)
        assertEquals(listOf(FESTYN, "Koncert kolęd"), activity.rows())
        assertEquals("Od $TODAY", activity.text(R.id.fragment_event_list_sort_text))

        // Only what is shown: today's list does not hold the other day's event.
        search.setQuery("KULIG", false)
        assertEquals(emptyList<String>(), activity.rows())
    }

    @Test
    fun anEventWithoutNameOrStartDateIsListedAndARowReboundFromNoBannerToABannerShowsIt() {
        // Event 1 shows a banner, 2 has no name, 3 has no start date and 4 lacks the banner
        // fields.
        TestServer.answer("krzyzanowice", "event", """[{"id":1,"name":"Baner","show_banner":1,"banner":"x","desc":"","start_date":"$TODAY"},
            {"id":2,"start_date":"$TODAY"},{"id":3,"name":"Bez daty"},{"id":4,"name":"Bez banera","desc":"","start_date":"$TODAY"}]""")
        val activity = openEvents()
        val list = activity.v(R.id.fragment_event_list_rv) as RecyclerView
        // Today's list holds 1, 2 and 4; event 3, having no start date, is not among them.
        assertEquals(3, list.adapter!!.itemCount)
        activity.tapDay(EMPTY)
        val adapter = list.adapter as EventAdapter
        assertEquals(4, adapter.itemCount)
        // A lone holder is bound to two positions in turn, so stale visibility from the first bind
        // would show up.
        val holder = adapter.createViewHolder(list, 0)
        // Position 3 is event 4, which has no show_banner, so the image is hidden.
        adapter.bindViewHolder(holder, 3)
        assertEquals(View.GONE, holder.image.visibility)
        // Rebinding the same holder to event 1, whose show_banner is 1, must make the image
        // visible again.
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.image.visibility)
    }

    @Test
    fun eachSortTapReordersByStartDateDescendingThenAscendingKeepingTheDate() {
        val activity = openEvents()
        val sort = activity.v(R.id.fragment_event_list_sort)

        sort.performClick()
        // The first tap sorts descending, so 18:00 comes before 15:00 and the label becomes "Do".
        assertEquals(listOf("Koncert kolęd", FESTYN), activity.rows())
        assertEquals("Do $TODAY", activity.text(R.id.fragment_event_list_sort_text))

        sort.performClick()
        // The second tap goes back to ascending and "Od", and the date stays TODAY throughout.
        assertEquals(listOf(FESTYN, "Koncert kolęd"), activity.rows())
        assertEquals("Od $TODAY", activity.text(R.id.fragment_event_list_sort_text))
    }

    @Test
    fun offlineListsTheCacheOrShowsTheErrorViewAsDoAFailedAnswerOrRequest() {
        // A 500 answer must lead to the error view, not to an empty list.
        TestServer.answer("krzyzanowice", "event", "[]", 500)
        var activity = openEvents(loaded = false)
        TestServer.idleUntil { activity.v(R.id.fragment_event_list_error_wrap).isShown }
        assertTrue(activity.v(R.id.fragment_event_list_scroll_view).visibility != View.VISIBLE)
        // With the answer dropped, the request itself fails; the same error view is expected.
        TestServer.drop("krzyzanowice", "event")
        activity = openEvents(loaded = false)
        TestServer.idleUntil { activity.v(R.id.fragment_event_list_error_wrap).isShown }
        // An answer that arrives after the events were left changes nothing.
        TestServer.answer("krzyzanowice", "event", EVENTS, delay = 300)
        // leave() runs before the 300 ms delay ends, so the answer reaches a screen that is gone.
        openEvents(loaded = false).leave()

        offline()
        TestServer.reset()
        // After reset nothing is cached, so offline the error view is shown at once, without any
        // wait.
        activity = openEvents(loaded = false)
        assertTrue(activity.v(R.id.fragment_event_list_error_wrap).isShown)

        // Writes the JSON under the "events" key that the cache is read from.
        Preferences(RuntimeEnvironment.getApplication()).putString("events", EVENTS)
        activity = openEvents()
        assertEquals(listOf(FESTYN, "Koncert kolęd"), activity.rows())
        // The list is built from the cache alone, with no request.
        assertEquals(emptyList<String>(), TestServer.requests)
    }
}
