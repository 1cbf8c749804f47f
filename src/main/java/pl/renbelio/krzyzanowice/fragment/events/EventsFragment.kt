/*
 * Shows events as marks on a calendar with a list below it, loaded from a network request or, when
 * offline, from events stored in preferences. onViewCreated wires up search, calendar and sort,
 * then getData saves the response into eventArray and preferences before initCalendar marks every
 * start date and lists today's events. Day clicks, search text and the sort button each rebuild
 * the list through initAdapter. initAdapter also records the shown list in filterArray, so sorting
 * and a new search act on whatever is currently visible.
 */
package pl.renbelio.krzyzanowice.fragment.events

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.EventDay
import com.applandeo.materialcalendarview.listeners.OnDayClickListener
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.base.RetrofitClient
import pl.renbelio.krzyzanowice.model.Event
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventsFragment : BaseFragment() {

    private val layout: Int = R.layout.fragment_event_list
    override fun getLayout(): Int {return layout}

    /**
     * Stays -1 until onShown is called; it is passed on to addFragment when an event is opened.
     */
    private var position: Int = -1
    /**
     * Full set of loaded events, replaced as a whole by a response or by the stored copy; day
     * selection and search read from it without changing it.
     */
    private var eventArray: ArrayList<Event> = ArrayList()
    /**
     * The list currently bound to the adapter, since initAdapter assigns it; sort reorders this
     * same object in place.
     */
    private var filterArray: ArrayList<Event> = ArrayList()
    /**
     * The list shown when the search began, so a shorter query widens the result again.
     */
    private var searchArray: ArrayList<Event>? = null
    /**
     * True means the next sort click orders newest first and switches the label prefix to "Do".
     */
    private var dateSortOd: Boolean = true

    override fun onShown(position: Int, id: Int) {
        this.position = position
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        initSearchView()
        // At this point eventArray is still empty, so this only sets buttons and the click
        // listener and shows an empty list; it runs again once data arrives.
        initCalendar()

        requireView().findViewById<LinearLayout>(R.id.fragment_event_list_sort).setOnClickListener {
            sort(filterArray)
        }

        progressBar = view.findViewById(R.id.fragment_event_list_progress_bar)
        errorWrap = view.findViewById(R.id.fragment_event_list_error_wrap)
        // Online always fetches fresh data; offline falls back to the stored events, and with none
        // stored only the error view is shown.
        val online: Boolean = AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!)

        if (online) {
            getData()
        } else if(preferences.getEventsArray().isNotEmpty()) {
            eventArray = preferences.getEventsArray()
            // Rerun so the calendar marks and today's list use the stored events.
            initCalendar()
            requireView().findViewById<ScrollView>(R.id.fragment_event_list_scroll_view).visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        } else {
            success(false)
        }
    }

    private fun getData() {
        try {
            client.getDataEvent(getJsonObject(API_PARAMETER, getCurrentLanguage())).enqueue(object : Callback<ArrayList<Event>> {
                override fun onResponse(call: Call<ArrayList<Event>>, response: Response<ArrayList<Event>>) {
                    // The response can arrive after the fragment is detached, when requireView
                    // would throw.
                    if (!isAdded) return
                    if (response.isSuccessful) {

                        val events = ArrayList<Event>()
                        for (event in response.body()!!) {
                            events.add(event)
                        }
                        // Stored before display so a later offline start shows the last successful
                        // response.
                        preferences.putEventsArray(events)
                        eventArray = events
                        initCalendar()
                        requireView().findViewById<ScrollView>(R.id.fragment_event_list_scroll_view).visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    } else {
                        success(false)
                    }
                }

                override fun onFailure(call: Call<ArrayList<Event>>, t: Throwable) {
                    Log.e(TAG, t.message)
                    success(false)
                }
            })
        } catch (e: IOException) {
            Log.e(TAG, e.message)
            success(false)
        }
    }

    /**
     * The progress bar is hidden either way; only the error view depends on the flag.
     */
    private fun success(success: Boolean) {
        if(success){
            progressBar.visibility = View.GONE
            errorWrap.visibility = View.GONE

        } else {
            progressBar.visibility = View.GONE
            errorWrap.visibility = View.VISIBLE
        }
    }

    private fun initSearchView() {
        // A tap anywhere on the collapsed search view expands it for typing.
        requireView().findViewById<SearchView>(R.id.fragment_event_list_search_view).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.fragment_event_list_search_view).isIconified = false
        }

        requireView().findViewById<SearchView>(R.id.fragment_event_list_search_view).queryHint = getString(R.string.search_bar_title)
        requireView().findViewById<SearchView>(R.id.fragment_event_list_search_view).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(filter: String): Boolean {
                    checkWords(filter)
                    // Returning false leaves the search view's default handling in place; submit
                    // and typing filter the same way.
                    return false
                }

                override fun onQueryTextChange(filter: String): Boolean {
                    checkWords(filter)
                    return false
                }
            }
        )
    }

    private fun checkWords(filter: String) {
        if(filter.isNotEmpty()) {
            val eventArray = ArrayList<Event>()
            // The snapshot is taken from the list shown when typing began, such as a single day or
            // a sorted list. initAdapter replaces filterArray with the results, so without it each
            // keystroke would filter the previous result.
            searchArray = searchArray ?: filterArray
            // An event without a name never matches.
            val collection = searchArray!!.filter { it.name?.contains(filter, true) == true }
            eventArray.addAll(collection)
            initAdapter(eventArray)
        } else{
            // Clearing the query drops the snapshot and goes back to today's events, not to the
            // list shown before the search.
            searchArray = null
            initCalendar()
        }
    }

    private fun initCalendar() {
        requireView().findViewById<CalendarView>(R.id.fragment_event_list_calendar_view).
        setForwardButtonImage(resources.getDrawable(R.drawable.right))
        requireView().findViewById<CalendarView>(R.id.fragment_event_list_calendar_view).
        setPreviousButtonImage(resources.getDrawable(R.drawable.left))
        requireView().findViewById<CalendarView>(R.id.fragment_event_list_calendar_view).
        setOnDayClickListener(object : OnDayClickListener {
            override fun onDayClick(eventDay: EventDay) {
                // Formatted as yyyy-MM-dd so it can be matched against the start of each event's
                // startDate text.
                val df = SimpleDateFormat("yyyy-MM-dd")
                val calendar = eventDay.calendar
                getEventByDate(df.format(calendar.time).toString())
            }
        })
        val calendarEventArray = ArrayList<EventDay>()
        for (event in eventArray) {
            val calendar = Calendar.getInstance()
            // Only the first ten characters of startDate are parsed. An event without a start date
            // gets no mark; a malformed one throws here. Locale.ENGLISH keeps parsing independent
            // of the device locale.
            calendar.time = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(event.startDate?.take(10) ?: continue)
            calendarEventArray.add(EventDay(calendar, R.drawable.single_event))
        }
        requireView().findViewById<CalendarView>(R.id.fragment_event_list_calendar_view).setEvents(calendarEventArray)

        // After marking, the list defaults to today's date.
        getEventByDate(getCurrentDateTime())

    }

    private fun getEventByDate(itemDate: String){
        val eventArray = ArrayList<Event>()

        requireView().findViewById<TextView>(R.id.fragment_event_list_sort_text).text = "Od $itemDate"

        for (event in this.eventArray) {
            // A substring test, so a startDate holding a date followed by a time still matches its
            // day; a null startDate becomes the text "null" and never matches.
            if ("${event.startDate}".contains(itemDate, true)) {
                eventArray.add(event)
            }
        }

        if(eventArray.isNotEmpty()){
            initAdapter(eventArray)
            requireView().findViewById<TextView>(R.id.fragment_event_list_empty_wrap).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.fragment_event_list_sort_text).text = "Od $itemDate"
        }else{
            // With nothing on that day, the full event list is shown together with the empty
            // notice.
            initAdapter(this.eventArray)
            requireView().findViewById<TextView>(R.id.fragment_event_list_empty_wrap).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_event_list_sort_text).text = "Od $itemDate"
        }
    }

    // Alternates between descending and ascending order by start date on each call
    private fun sort(list: ArrayList<Event>){
        initAdapter(list)
        // The label always ends with a ten-character yyyy-MM-dd date, so taking the last ten
        // characters keeps the date while the prefix is swapped.
        val sortText = requireView().findViewById<TextView>(R.id.fragment_event_list_sort_text).text.toString().takeLast(10)
        if(dateSortOd){
            requireView().findViewById<TextView>(R.id.fragment_event_list_sort_text).text = "Do $sortText"
            // startDate is compared as text, which for yyyy-MM-dd strings gives date order; events
            // with a null startDate count as smallest, so they come first ascending and last
            // descending.
            if (list.size > 1) list.sortByDescending { it.startDate }
        }else{
            requireView().findViewById<TextView>(R.id.fragment_event_list_sort_text).text = "Od $sortText"
            if (list.size > 1) list.sortBy { it.startDate }
        }
        initAdapter(list)
        dateSortOd = !dateSortOd
    }

    private fun init(view: View) {

        title = view.findViewById(R.id.fragment_event_list_title)
        title.text = getString(R.string.fragment_events_title)
        recyclerView = view.findViewById(R.id.fragment_event_list_rv)
    }

    private fun initAdapter(eventArray: ArrayList<Event>) {
        // The same list object is kept, not a copy, so when the full list is shown, sorting also
        // reorders eventArray.
        filterArray = eventArray
        adapter = EventAdapter(object: EventAdapter.Listener {
            override fun onSelect(position: Int) {
                this@EventsFragment.hideKeyboard()
                // The index is the tapped row's position within the list shown at that moment.
                addFragment(EventDetail(), position, this@EventsFragment.position)
            }
        }, eventArray, requireContext())
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    fun getCurrentDateTime(): String {
        return SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time)
    }

    private lateinit var title: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EventAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var errorWrap: LinearLayout

    companion object {

        private val TAG = EventsFragment::class.java.simpleName

        private const val API_PARAMETER = "event"

        /**
         * Created on first use and shared by every instance of this fragment.
         */
        val client: RetrofitClient by lazy { RetrofitClient.create() }
    }
}
