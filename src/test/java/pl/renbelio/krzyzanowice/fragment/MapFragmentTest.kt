/*
 * Drives the map screen under Robolectric against a scripted TestServer and checks what ends up on
 * the GoogleMap. Each test opens the map from the main screen, takes the GoogleMap that the
 * fragment's MapView hands out, and waits until the progress bar is gone before it checks markers,
 * camera and recorded requests. setUp scripts the default category list with OBJECTS, so each test
 * starts from the same two drawable places. Marker snippets read "id.type", which tells entries
 * apart even when their ids repeat. The filter test reuses one fragment across two reloads, so its
 * assertions depend on the order of the dialog clicks.
 */
package pl.renbelio.krzyzanowice.fragment

import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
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
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.offline
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.startedIntent
import pl.renbelio.krzyzanowice.top
import pl.renbelio.krzyzanowice.utils.Image
import pl.renbelio.krzyzanowice.utils.Preferences

/**
 * Semicolon-joined categories the map asks for with no filter applied; the filter's negative
 * button brings this list back.
 */
private const val DEFAULT = "monuments;meandry;places;trails"
/**
 * The first two entries share id 7 and differ only in type, so only their "7.3" and "7.1" snippets
 * separate them. The third has no coordinates, and the full loads draw exactly two markers.
 */
private const val OBJECTS = """[{"id":7,"type":3,"name":"Pałac","banner":"b.png","desc":"<p>Opis</p>","gallery":4,
"address":"ul. Główna 1","latitude":49.99,"longitude":18.17},
{"id":7,"type":1,"name":"Przystań","banner":"b.png","address":"Chałupki","latitude":49.92,"longitude":18.32},
{"id":8,"type":5,"name":"Szlak bez współrzędnych"}]"""
/**
 * A single type 4 entry, so the places and fauna reload should give the one snippet "3.4".
 */
private const val FAUNA = """[{"id":3,"type":4,"name":"Bóbr","latitude":49.9,"longitude":18.3}]"""

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    /**
     * Application context used for permission grants, Preferences and the marker icon comparison.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Reset comes before scripting, so each test gets the default objects answer on a fresh
        // server.
        TestServer.reset()
        TestServer.answer("objects", DEFAULT, OBJECTS)
    }

    /** Taps the main screen's map button; the map is the one MapView hands to getMapAsync. */
    private fun openMap(activity: MainActivity, granted: Boolean = true): Pair<MapFragment, GoogleMap> {
        // The grant happens before the click, so the fragment already holds location when it
        // starts, and the first test expects isMyLocationEnabled to be true.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<View>(R.id.main_map_button).performClick()
        idle()
        // Without a grant, the pending location request is refused only once the map fragment is
        // up, and the map must still load.
        if (!granted) deny(Manifest.permission.ACCESS_FINE_LOCATION)
        val fragment = activity.top() as MapFragment
        var map: GoogleMap? = null
        // The map from getMapAsync on the fragment's own MapView is the one the fragment draws
        // markers on.
        fragment.requireView().findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        // Waiting for the progress bar as well as the map means the objects response has been
        // applied; the map alone could arrive before any marker is drawn.
        TestServer.idleUntil { map != null && progress(fragment) == View.GONE }
        // The fragment is returned too, so tests can open its filter and read its progress bar.
        return fragment to map!!
    }

    private fun progress(fragment: MapFragment) =
        fragment.requireView().findViewById<View>(R.id.map_fragment_progress_bar).visibility

    /**
     * Both the filter and the entry card are read through the latest shown AlertDialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Snippets identify a drawn entry by id and type, where titles alone could repeat.
     */
    private fun GoogleMap.snippets() = markers.map { it.snippet }

    @Test
    fun mapAsksForTheDefaultCategoriesInTheStoredLanguageDrawsOneMarkerPerPlaceAndOfflineTheCachedOnes() {
        val activity = startMain()
        // The language is stored after the activity starts but before the map opens, and the
        // request carries "lang":"cz", so it is read when the map loads.
        Preferences(app).putString("LANG", "cz")
        val (_, map) = openMap(activity)

        // Exactly one request is made: the default categories together with the stored language.
        assertEquals(listOf("/objects {\"type\":\"$DEFAULT\",\"lang\":\"cz\"}"), TestServer.requests)
        assertEquals(LatLng(49.93507, 18.340734), map.cameraPosition.target)
        assertEquals(12f, map.cameraPosition.zoom)
        assertTrue(map.isMyLocationEnabled)
        assertEquals(listOf("Pałac", "Przystań"), map.markers.map { it.title })
        assertEquals(listOf("7.3", "7.1"), map.snippets())
        assertEquals(LatLng(49.92, 18.32), map.markers[1].position)
        // The type 3 palace icon equals Image.createMapMarkerIcon(3, app) and differs from the
        // type 1 harbour icon, so icons depend on type.
        val palace = map.markers[0].icon.bitmap
        assertTrue(palace.sameAs(Image.createMapMarkerIcon(3, app)))
        assertFalse(palace.sameAs(map.markers[1].icon.bitmap))

        // Offline, a second opening still draws both markers while the request count stays at one.
        offline()
        val (_, cached) = openMap(activity)
        assertEquals(listOf("7.3", "7.1"), cached.snippets())
        assertEquals(1, TestServer.requests.size)
    }

    @Test
    fun anUnsuccessfulAnswerEndsTheProgressWithoutMarkers() {
        // A 500 answer replaces the default script; the progress bar still ends and no marker is
        // drawn.
        TestServer.answer("objects", DEFAULT, "[]", 500)
        assertEquals(0, openMap(startMain()).second.markers.size)
    }

    @Test
    fun mapLoadsAfterTheLocationPermissionIsDeniedWithoutMyLocation() {
        // The location request is denied after opening, and the places still load.
        val (_, map) = openMap(startMain(), granted = false)

        assertFalse(map.isMyLocationEnabled)
        assertEquals(listOf("7.3", "7.1"), map.snippets())
    }

    @Test
    fun filterPresetsTheCategoriesOnTheMapAsksForTheSwitchedOnesAndItsNegativeButtonForTheDefault() {
        // Scripts the answer for the places and fauna combination that the switches below produce.
        TestServer.answer("objects", "places;fauna", FAUNA)
        val (fragment, map) = openMap(startMain())
        val switches = listOf(R.id.switch_monuments, R.id.switch_meandry, R.id.switch_places, R.id.switch_fauna,
            R.id.switch_trails)
        fun openFilter(): AlertDialog {
            fragment.requireView().findViewById<View>(R.id.map_fragment_filter).performClick()
            idle()
            return dialog()
        }

        var filter = openFilter()
        assertEquals(listOf(true, false, true, false, false), switches.map { filter.findViewById<Switch>(it).isChecked })
        filter.findViewById<Switch>(R.id.switch_monuments).isChecked = false
        filter.findViewById<Switch>(R.id.switch_fauna).isChecked = true
        // Confirming closes the dialog, clears the markers at once and shows the progress bar
        // before the new answer arrives.
        filter.findViewById<View>(R.id.dialog_filter_button_positive).performClick()
        assertFalse(filter.isShowing)
        assertEquals(0, map.markers.size)
        assertEquals(View.VISIBLE, progress(fragment))
        TestServer.idleUntil { progress(fragment) == View.GONE }
        // "pl" is sent because this test stored no language.
        assertEquals("/objects {\"type\":\"places;fauna\",\"lang\":\"pl\"}", TestServer.requests.last())
        assertEquals(listOf("3.4"), map.snippets())

        filter = openFilter()
        assertEquals(listOf(false, false, false, true, false), switches.map { filter.findViewById<Switch>(it).isChecked })
        // The negative button clears the markers and requests the default categories again.
        filter.findViewById<View>(R.id.dialog_filter_button_negative).performClick()
        assertEquals(0, map.markers.size)
        TestServer.idleUntil { progress(fragment) == View.GONE }
        assertEquals("/objects {\"type\":\"$DEFAULT\",\"lang\":\"pl\"}", TestServer.requests.last())
        assertEquals(listOf("7.3", "7.1"), map.snippets())
    }

    @Test
    fun infoWindowShowsTheTitleAndItsClickOpensTheCardOfTheEntryWithThatIdAndType() {
        val (_, map) = openMap(startMain())
        val (palace, harbour) = map.markers
        // The info window layout carries the marker's title.
        val info = map.infoWindowAdapter.getInfoContents(palace)!!
        assertEquals("Pałac", info.findViewById<TextView>(R.id.title).text.toString())

        // Calling the listener directly with a marker opens that entry's card; the two markers
        // share id 7 and yield different cards, so the card follows both id and type.
        map.onInfoWindowClickListener.onInfoWindowClick(palace)
        idle()
        val card = dialog()
        assertEquals("Pałac", card.findViewById<TextView>(R.id.dialog_card_name).text.toString())
        assertEquals("ul. Główna 1", card.findViewById<TextView>(R.id.dialog_card_location).text.toString())
        assertEquals("<p>Opis</p>", shadowOf(card.findViewById<WebView>(R.id.dialog_card_web_view)).lastLoadDataWithBaseURL.data)
        card.findViewById<View>(R.id.dialog_card_location_wrap).performClick()
        // The address row starts navigation to the entry's coordinates, formatted as "lat, lng".
        assertEquals("google.navigation:q=49.99, 18.17", startedIntent().dataString)
        card.findViewById<View>(R.id.dialog_card_gallery).performClick()
        val gallery = startedIntent()
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        // The "position" extra carries the entry's gallery value 4 as a string.
        assertEquals("4", gallery.getStringExtra("position"))
        card.findViewById<View>(R.id.dialog_card_close).performClick()
        assertFalse(card.isShowing)

        map.onInfoWindowClickListener.onInfoWindowClick(harbour)
        idle()
        val other = dialog()
        assertEquals("Przystań", other.findViewById<TextView>(R.id.dialog_card_name).text.toString())
        assertEquals("Chałupki", other.findViewById<TextView>(R.id.dialog_card_location).text.toString())
        // The harbour has no gallery field, so its gallery button is hidden.
        assertEquals(View.GONE, other.findViewById<View>(R.id.dialog_card_gallery).visibility)
    }
}
