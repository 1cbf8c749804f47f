/*
 * Opens each content section from MainActivity's home list with MENU cached, and checks it against
 * TestServer. The checks cover the list's title, rows and cache, the error view on failure, and
 * the cached list offline. They also cover the detail with its gallery, navigation, web, phone and
 * YouTube intents, and the map screen's marker. The sections table drives the loops. Each pass
 * opens a new MainActivity through open(), and TestServer.reset() between passes clears answers
 * and recorded requests.
 */
package pl.renbelio.krzyzanowice.fragment

import android.Manifest
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.renbelio.krzyzanowice.MainActivity
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.deny
import pl.renbelio.krzyzanowice.fragment.attractions.AttractionsDetail
import pl.renbelio.krzyzanowice.fragment.attractions.AttractionsFragment
import pl.renbelio.krzyzanowice.fragment.fauna.FaunaDetail
import pl.renbelio.krzyzanowice.fragment.fauna.FaunaFragment
import pl.renbelio.krzyzanowice.fragment.history.HistoryDetail
import pl.renbelio.krzyzanowice.fragment.history.HistoryFragment
import pl.renbelio.krzyzanowice.fragment.home.HomeFragment
import pl.renbelio.krzyzanowice.fragment.meandry.MapMeandryDetailFragment
import pl.renbelio.krzyzanowice.fragment.meandry.MeandryDetail
import pl.renbelio.krzyzanowice.fragment.meandry.MeandryFragment
import pl.renbelio.krzyzanowice.fragment.monuments.MapMonumentsDetailFragment
import pl.renbelio.krzyzanowice.fragment.monuments.MonumentsDetail
import pl.renbelio.krzyzanowice.fragment.monuments.MonumentsFragment
import pl.renbelio.krzyzanowice.fragment.places.MapPlacesDetailFragment
import pl.renbelio.krzyzanowice.fragment.places.PlacesDetail
import pl.renbelio.krzyzanowice.fragment.places.PlacesFragment
import pl.renbelio.krzyzanowice.fragment.trails.MapTrailsDetailFragment
import pl.renbelio.krzyzanowice.fragment.trails.TrailsDetail
import pl.renbelio.krzyzanowice.fragment.trails.TrailsFragment
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.leave
import pl.renbelio.krzyzanowice.list
import pl.renbelio.krzyzanowice.offline
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.startedIntent
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top
import pl.renbelio.krzyzanowice.utils.Preferences

/** The content sections, each opened from its menu entry on MainActivity's home list. */
@RunWith(RobolectricTestRunner::class)
class ContentSectionsTest {

    /**
     * Clears answers and requests and gives Picasso and Dexter a fresh start before each test.
     */
    @Before
    fun setUp() = TestServer.reset()

    /**
     * A section: its type (also its cache key and marker icon), the home row of its menu entry (MENU), that
     * entry's name and icon, its screens, and what its detail shows of a full entry: a address, n navigation
     * on tapping it, p phone, w www, m "show on map".
     */
    private class Section(
        val type: String, val row: Int, val name: String, val icon: Int,
        val list: Class<*>, val detail: Class<*>, val map: Class<*>? = null, val parts: String = ""
    )

    /**
     * Rows are positions in the home list, which follows MENU's order; row 4, "Galeria
     * historyczna", isn't a section here. Each section with a map screen has the m letter, while
     * fauna, history and attractions have no parts.
     */
    private val sections = listOf(
        Section("fauna", 0, "Fauna i flora", R.drawable.ic_fauna, FaunaFragment::class.java, FaunaDetail::class.java),
        Section("monuments", 1, "Zabytki", R.drawable.ic_zabytki, MonumentsFragment::class.java,
            MonumentsDetail::class.java, MapMonumentsDetailFragment::class.java, "anpm"),
        Section("meandry", 2, "Meandry Odry", R.drawable.ic_meandry, MeandryFragment::class.java,
            MeandryDetail::class.java, MapMeandryDetailFragment::class.java, "anm"),
        Section("history", 3, "Historia", R.drawable.ic_historia, HistoryFragment::class.java, HistoryDetail::class.java),
        Section("places", 5, "Miejsca", R.drawable.ic_miejsca, PlacesFragment::class.java,
            PlacesDetail::class.java, MapPlacesDetailFragment::class.java, "anwm"),
        Section("attractions", 6, "Atrakcje", R.drawable.ic_atrakcje, AttractionsFragment::class.java,
            AttractionsDetail::class.java),
        Section("trails", 7, "Szlaki", R.drawable.ic_trails, TrailsFragment::class.java,
            TrailsDetail::class.java, MapTrailsDetailFragment::class.java, "am")
    )

    /**
     * 53 characters long. Lists cut names to 45 characters and details and maps to 40, each
     * followed by "...".
     */
    private val long = "Zespół pałacowo-parkowy Lichnowskich w Krzyżanowicach"

    /** A full entry with a 53-character name, and a bare one (a banner and a video every entry has). */
    private fun entries(type: String) = """[{"id":7,"name":"$long","banner":"${TestServer.url("/$type.png")}",
        "desc":"<p>Opis</p>","gallery":"5","address":"ul. Polna 1","phone":"600100200","www":"https://example.pl/",
        "latitude":50.1,"longitude":18.2,"iFrame":"VID"},{"id":8,"name":"Krótka","banner":"b","iFrame":"VID"}]"""

    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(s: Section, lang: String = "pl"): MainActivity {
        // startMain stores LANG "pl". It is overwritten before the tap, so the section's request
        // carries the given language.
        val activity = startMain()
        Preferences(activity).putString("LANG", lang)
        val home = activity.top().requireView().findViewById<RecyclerView>(R.id.fragment_home_list_rv)
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so the row
        // is scrolled to and laid out before the tap.
        home.scrollToPosition(s.row)
        idle()
        tapRow(home, s.row, R.id.menu_item_wrap)
        return activity
    }

    private fun MainActivity.error() = shown(top().requireView(), R.id.fragment_list_error_wrap)

    private fun loaded(activity: MainActivity): RecyclerView {
        // Waits until the adapter holds at least one item, then idles once more so the rows are
        // laid out before callers read their view holders.
        TestServer.idleUntil { (activity.list().adapter?.itemCount ?: 0) > 0 }
        idle()
        return activity.list()
    }

    private fun detail(activity: MainActivity, s: Section, row: Int = 0): View {
        val list = loaded(activity)
        list.scrollToPosition(row)
        idle()
        // Attraction rows put their click listener on a different view than the other sections'
        // rows.
        tapRow(list, row, if (s.type == "attractions") R.id.item_video_list_wrap else R.id.item_gallery_list_wrap)
        return activity.top().requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun shown(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun eachListIsTitledByItsMenuEntryAndListsItsTypeInTheStoredLanguageOpeningTheTappedDetail() {
        // The sections cache their raw answer in the default shared preferences under their type.
        val cache = PreferenceManager.getDefaultSharedPreferences(app)
        for (s in sections) {
            TestServer.answer("krzyzanowice", s.type, entries(s.type))
            // Opened in "cz", so the recorded request must carry "lang":"cz".
            val activity = open(s, "cz")
            val view = activity.top().requireView()
            assertTrue(s.type, s.list.isInstance(activity.top()))
            assertEquals(s.name, text(view, R.id.fragment_list_title))
            val list = loaded(activity)
            assertTrue(TestServer.requests.contains("""/krzyzanowice {"type":"${s.type}","lang":"cz"}"""))
            assertTrue(cache.getString(s.type, "")!!.contains(long))
            // Attraction rows have another layout, so only the other sections' rows are checked.
            if (s.type != "attractions") {
                val first = list.findViewHolderForAdapterPosition(0)!!.itemView
                val last = list.findViewHolderForAdapterPosition(1)!!.itemView
                // The header shows only on the first row and the footer only on the last. The
                // footer loads the section's MENU description, e.g. "Meandry Odry" has
                // "<p>Meandry</p>", the name's first word.
                assertTrue(shown(first, R.id.item_list_gallery_header))
                assertEquals(s.name, text(first, R.id.item_list_gallery_title))
                assertEquals(s.icon, shadowOf(first.findViewById<ImageView>(R.id.item_gallery_list_image).drawable).createdFromResId)
                // The first 45 of the 53 characters plus "..."; the 6-character "Krótka" stays
                // whole.
                assertEquals(long.take(45) + "...", text(first, R.id.item_gallery_list_name))
                assertFalse(s.type, shown(first, R.id.item_list_gallery_footer))
                assertFalse(shown(last, R.id.item_list_gallery_header))
                assertEquals("Krótka", text(last, R.id.item_gallery_list_name))
                assertTrue(shown(last, R.id.item_list_gallery_footer))
                assertEquals("<p>${s.name.substringBefore(' ')}</p>",
                    shadowOf(last.findViewById<WebView>(R.id.item_gallery_list_web_view)).lastLoadDataWithBaseURL.data)
            }
            detail(activity, s)
            assertTrue(s.detail.isInstance(activity.top()))
            // Back leaves the detail for the list. Then the list's own back button, on the view
            // read before the detail opened, returns to the home list.
            activity.onBackPressed()
            idle()
            view.findViewById<View>(R.id.fragment_list_back).performClick()
            idle()
            assertTrue(activity.top() is HomeFragment)
            // Each pass answers anew, so the previous section's answer and requests are cleared.
            TestServer.reset()
        }
    }

    @Test
    fun anUnsuccessfulAnswerOrAFailedRequestShowsTheErrorViewAndOfflineTheCacheIsListedOrElseTheErrorView() {
        for (s in sections) for (failed in listOf(false, true)) {
            // When failed is false the server answers 500; when true it drops the connection at
            // start. Both must end on the error view with no items.
            if (failed) TestServer.drop("krzyzanowice", s.type) else TestServer.answer("krzyzanowice", s.type, "[]", 500)
            val activity = open(s)
            TestServer.idleUntil { activity.error() }
            assertEquals(0, activity.list().adapter?.itemCount ?: 0)
        }
        TestServer.reset()
        // From here on there is no active network, so sections must list from their cache.
        offline()
        val cache = PreferenceManager.getDefaultSharedPreferences(app)
        // FaunaFragment has no offline branch: it always asks the server.
        for (s in sections.drop(1)) {
            // Without a cache entry the section shows its error view.
            assertTrue(s.type, open(s).error())
            // commit() writes synchronously, so the next open finds the entries at once.
            cache.edit().putString(s.type, entries(s.type)).commit()
            val activity = open(s)
            assertFalse(activity.error())
            assertEquals(2, activity.list().adapter!!.itemCount)
        }
        // No section request went to the server while offline.
        assertEquals(listOf<String>(), TestServer.requests.filter { it.startsWith("/krzyzanowice") })
    }

    @Test
    fun anEntryWithoutIdOrNameIsSkippedAndWhatArrivesAfterLeavingAListOrDetailChangesNothing() {
        for (s in sections) {
            // An answer whose only entry is an empty object still leaves exactly one item in the
            // adapter.
            TestServer.answer("krzyzanowice", s.type, "[{}]")
            assertEquals(s.type, 1, loaded(open(s)).adapter!!.itemCount)
            // The 300 ms delay lets leave() pop the list first. Its eight idles of 100 ms then let
            // the answer arrive after the screen is gone.
            TestServer.answer("krzyzanowice", s.type, entries(s.type), delay = 300)
            open(s).leave()
            // The detail's image fails to load only after the detail is left.
            TestServer.answer("krzyzanowice", s.type, entries(s.type))
            open(s).apply { detail(this, s) }.leave()
        }
    }

    @Test
    fun eachDetailShowsTheTappedEntryAndOpensItsGalleryNavigationAndWebsite() {
        // Attractions have a video detail of their own, checked in the last test.
        for (s in sections.filter { it.type != "attractions" }) {
            TestServer.answer("krzyzanowice", s.type, entries(s.type))
            val activity = open(s)
            val view = detail(activity, s)
            assertTrue(s.type, s.detail.isInstance(activity.top()))
            // TrailsDetail shows the whole name as its title.
            if (s.type != "trails") assertEquals(long.take(40) + "...", text(view, R.id.fragment_detail_title))
            assertEquals(long, text(view, R.id.fragment_detail_name))
            assertEquals("<p>Opis</p>", shadowOf(view.findViewById<WebView>(R.id.fragment_detail_web_view)).lastLoadDataWithBaseURL.data)
            // Picasso's dispatcher waits on the clock that idle() moves on.
            TestServer.idleUntil { idle(); view.findViewById<ImageView>(R.id.fragment_detail_image).drawable != null }
            // The banner points at TestServer, and an image GET has an empty body. So it is
            // recorded as, e.g., "/monuments.png " with a trailing space.
            assertTrue(TestServer.requests.any { it.startsWith("/${s.type}.png ") })

            view.findViewById<View>(R.id.fragment_detail_gallery).performClick()
            val gallery = startedIntent()
            assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
            // The entry's "gallery":"5" is passed on as the position extra.
            assertEquals("5", gallery.getStringExtra("position"))

            val parts = mapOf('a' to R.id.fragment_detail_location_wrap, 'p' to R.id.fragment_detail_phone_wrap,
                'w' to R.id.fragment_detail_www_wrap, 'm' to R.id.fragment_detail_show_map)
            // Each letter's view shows exactly when the section lists that letter; a failure
            // message reads, e.g., "placesw".
            parts.forEach { (part, id) -> assertEquals(s.type + part, part in s.parts, shown(view, id)) }
            if ('n' in s.parts) {
                view.findViewById<View>(R.id.fragment_detail_location_wrap).performClick()
                // Latitude 50.1 and longitude 18.2 are joined as "lat, lng", the form
                // Events.openGoogleNav takes.
                assertEquals("google.navigation:q=50.1, 18.2", startedIntent().data.toString())
            }
            if ('w' in s.parts) {
                view.findViewById<View>(R.id.fragment_detail_www_wrap).performClick()
                assertEquals("https://example.pl/", startedIntent().data.toString())
            }
            view.findViewById<View>(R.id.fragment_detail_back).performClick()
            idle()
            assertTrue(s.list.isInstance(activity.top()))
            TestServer.reset()
        }
    }

    @Test
    fun thePhoneOpensTheCallDialogThatClosesOrCallsAfterTheRequestAndABareEntryShowsNoExtras() {
        // Monuments, the second section, has a phone part.
        val s = sections[1]
        TestServer.answer("krzyzanowice", s.type, entries(s.type))
        val activity = open(s)
        val view = detail(activity, s)
        val phone = view.findViewById<View>(R.id.fragment_detail_phone_wrap)
        phone.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("600100200", dialog.findViewById<TextView>(R.id.dialog_call_number).text.toString())
        dialog.findViewById<View>(R.id.dialog_call_button_close).performClick()
        assertFalse(dialog.isShowing)
        // Without CALL_PHONE, the call button goes through Dexter, whose request is denied here,
        // and the number then opens in the dialer (DIAL). With the permission granted, the call is
        // placed (CALL).
        for (granted in listOf(false, true)) {
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            phone.performClick()
            ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialog_call_button_call).performClick()
            if (!granted) deny(Manifest.permission.CALL_PHONE)
            val call = startedIntent()
            assertEquals(if (granted) "android.intent.action.CALL" else "android.intent.action.DIAL", call.action)
            assertEquals("tel:600100200", call.data.toString())
        }

        view.findViewById<View>(R.id.fragment_detail_back).performClick()
        idle()
        // Row 1 is the bare entry, with only a name, a banner and a video, so none of its extras
        // show.
        val bare = detail(activity, s, 1)
        listOf(R.id.fragment_detail_gallery, R.id.fragment_detail_contact, R.id.fragment_detail_location_wrap,
            R.id.fragment_detail_phone_wrap, R.id.fragment_detail_show_map).forEach { assertFalse(shown(bare, it)) }
    }

    @Test
    fun showOnMapPutsOneMarkerOfItsTypeOnTheEntryAfterTheLocationRequestGrantedOrDenied() {
        val location = Manifest.permission.ACCESS_FINE_LOCATION
        // Only monuments, meandry, places and trails have a map screen. Each is tried with the
        // location permission granted and then denied.
        for (s in sections.filter { it.map != null }) {
            TestServer.answer("krzyzanowice", s.type, entries(s.type))
            for (granted in listOf(true, false)) {
                if (granted) shadowOf(app).grantPermissions(location) else shadowOf(app).denyPermissions(location)
                val activity = open(s)
                detail(activity, s).findViewById<View>(R.id.fragment_detail_show_map).performClick()
                idle()
                // A denied permission goes through Dexter's request activity, answered here with a
                // denial; the map screen opens either way.
                if (!granted) deny(location)
                assertTrue(s.type, s.map!!.isInstance(activity.top()))
                val view = activity.top().requireView()
                var map: GoogleMap? = null
                // getMapAsync's callback runs on the main looper, so the map is read only after
                // idle().
                view.findViewById<MapView>(R.id.map_view_detail).getMapAsync { map = it }
                idle()
                val marker = map!!.markers.single()
                assertEquals(LatLng(50.1, 18.2), marker.position)
                assertEquals(long, marker.title)
                // The icon bitmap's description names the drawable it came from, e.g.
                // "drawable/mapmarker_trails ".
                assertTrue(shadowOf(marker.icon.bitmap).description.contains("drawable/mapmarker_${s.type} "))
                assertEquals(marker.position, map!!.cameraPosition.target)
                // The map screen cuts the name at 40 characters, as the detail title does.
                assertEquals(long.take(40) + "...", text(view, R.id.fragment_map_detail_name))
                activity.onBackPressed()
                idle()
                assertTrue(s.detail.isInstance(activity.top()))
            }
            TestServer.reset()
        }
    }

    @Test
    fun anAttractionWithIsPdfZeroOrMissingShowsItsTextAndVideoAndAnyOtherTheViewerPageOfItsPdf() {
        // Three attractions: is_pdf 0, is_pdf missing, and is_pdf 1 with a pdf_file.
        TestServer.answer("krzyzanowice", "attractions", """[{"id":1,"is_pdf":0,"name":"Film",
            "desc":"<p>Krótki <b>film</b></p>","iFrame":"VID1"},{"id":2,"name":"Bez pola","iFrame":"VID2"},
            {"id":3,"is_pdf":1,"name":"Przewodnik","pdf_file":"https://example.pl/p.pdf"}]""")
        val activity = open(sections[5])
        var pdf: WebView? = null
        for (row in 0..2) {
            val view = detail(activity, sections[5], row)
            // Only row 2 shows the PDF panel; rows 0 and 1 show the video.
            assertEquals(row == 2, shown(view, R.id.fragment_video_detail_pdf_wrap))
            assertEquals(row < 2, shown(view, R.id.fragment_video_detail_video_wrap))
            if (row < 2) {
                assertEquals(listOf("Film", "Bez pola")[row], text(view, R.id.fragment_video_detail_name))
                // Row 1 has no desc, so its description view stays hidden.
                assertEquals(row == 0, shown(view, R.id.fragment_video_detail_desc))
                val video = shadowOf(view.findViewById<WebView>(R.id.fragment_video_detail_web_view)).lastLoadDataWithBaseURL.data
                // The video page embeds the entry's iFrame value as the YouTube embed id.
                assertTrue(video.contains("src='https://www.youtube.com/embed/VID${row + 1}'"))
                view.findViewById<View>(R.id.fragment_video_detail_open_app).performClick()
                // The open-app button starts the YouTube app's URI for that id.
                assertEquals("vnd.youtube:VID${row + 1}", startedIntent().data.toString())
            } else {
                pdf = view.findViewById(R.id.fragment_video_detail_pdf)
                // The PDF's URL goes into the viewer's url parameter percent-encoded: ':' becomes
                // %3A and '/' becomes %2F.
                assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fexample.pl%2Fp.pdf",
                    shadowOf(pdf).lastLoadedUrl)
            }
            // The HTML desc is shown as plain text with its tags dropped.
            if (row == 0) assertEquals("Krótki film", text(view, R.id.fragment_video_detail_desc))
            // Back returns to the list for the next row.
            activity.onBackPressed()
            idle()
        }
        // The viewer page may finish loading after the detail is left.
        shadowOf(pdf).webViewClient.onPageFinished(pdf, null)
    }
}
