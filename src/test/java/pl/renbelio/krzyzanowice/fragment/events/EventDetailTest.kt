/*
 * Covers the event detail screen opened from a row of the events list. It checks the shown fields;
 * the intents that the address, mail, gallery and phone start; the hiding of parts an event lacks;
 * and the map screen with its single marker. setUp scripts the events answer once, so each test
 * reads the same list. Row 0 is the full event and row 1 is bare.
 */
package pl.renbelio.krzyzanowice.fragment.events

import android.Manifest
import android.content.Intent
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
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.startedIntent
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top

@RunWith(RobolectricTestRunner::class)
class EventDetailTest {

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.answer("krzyzanowice", "event", EVENTS)
    }

    /**
     * A row is opened by tapping its category wrap view.
     */
    private fun MainActivity.openRow(position: Int) =
        tapRow(v(R.id.fragment_event_list_rv) as RecyclerView, position, R.id.item_event_category_wrap)

    /**
     * isShown is false when the view or any ancestor is hidden, so a hidden wrapper also counts as
     * not shown.
     */
    private fun MainActivity.shown(id: Int) = v(id).isShown

    @Test
    fun showsTheTappedEventAndHandsItsAddressMailGalleryAndPhoneOn() {
        val activity = openEvents()
        activity.openRow(0)

        assertTrue(activity.top() is EventDetail)
        // The title is cut to 40 characters plus "...", while the name field keeps the full text.
        assertEquals(FESTYN.take(40) + "...", activity.text(R.id.fragment_detail_title))
        assertEquals(FESTYN, activity.text(R.id.fragment_detail_name))
        // A start and an end show as "start - end"; the bare event shows only its date.
        assertEquals("$TODAY - $OTHER", activity.text(R.id.fragment_detail_calendar))
        assertEquals("Boisko", activity.text(R.id.fragment_detail_calendar_location))
        assertEquals("<p>Korowód</p>", shadowOf(activity.v(R.id.fragment_detail_web_view) as android.webkit.WebView).lastLoadDataWithBaseURL.data)
        // Waits until the server has seen a request for /b.png.
        TestServer.idleUntil { TestServer.requests.any { it.startsWith("/b.png") } }

        activity.v(R.id.fragment_detail_calendar_location).performClick()
        assertEquals("google.navigation:q=49.99, 18.17", startedIntent().dataString)
        assertEquals("festyn@krzyzanowice.pl", activity.text(R.id.fragment_detail_mail))
        activity.v(R.id.fragment_detail_mail_wrap).performClick()
        startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("festyn@krzyzanowice.pl", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        activity.v(R.id.fragment_detail_gallery).performClick()
        startedIntent().let {
            assertEquals(GalleryActivity::class.java.name, it.component!!.className)
            // The "position" extra is the event's gallery value as a string, here "7".
            assertEquals("7", it.getStringExtra("position"))
        }

        // Granting first makes the dialog's call button start ACTION_CALL directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        activity.v(R.id.fragment_detail_phone_wrap).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("32 419 40 00", dialog.findViewById<TextView>(R.id.dialog_call_number).text.toString())
        dialog.findViewById<android.view.View>(R.id.dialog_call_button_call).performClick()
        startedIntent().let { assertEquals(Intent.ACTION_CALL to "tel:32 419 40 00", it.action to it.dataString) }

        activity.v(R.id.fragment_detail_back).performClick()
        idle()
        // The detail's back button returns to the list with both rows kept.
        assertTrue(activity.top() is EventsFragment)
        assertEquals(listOf(FESTYN, "Koncert kolęd"), activity.rows())
    }

    @Test
    fun hidesWhatTheEventLacksAndBackReturnsToTheList() {
        val activity = openEvents()
        activity.openRow(1)

        assertEquals("Koncert kolęd", activity.text(R.id.fragment_detail_title))
        assertEquals(TODAY, activity.text(R.id.fragment_detail_calendar))
        for (id in listOf(R.id.fragment_detail_calendar_location_wrap, R.id.fragment_detail_contact, R.id.fragment_detail_mail_wrap,
                R.id.fragment_detail_phone_wrap, R.id.fragment_detail_gallery, R.id.fragment_detail_show_map)) {
            // The resource name serves as the failure message, naming the view that was wrongly
            // shown.
            assertFalse(activity.resources.getResourceEntryName(id), activity.shown(id))
        }

        // System back through the dispatcher also returns to the list.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.top() is EventsFragment)
        assertEquals(listOf(FESTYN, "Koncert kolęd"), activity.rows())
    }

    /**
     * Takes the map that the detail MapView draws on; idle lets the getMapAsync callback run.
     */
    private fun MainActivity.map(): GoogleMap {
        var map: GoogleMap? = null
        (v(R.id.map_view_detail) as MapView).getMapAsync { map = it }
        idle()
        return map!!
    }

    @Test
    fun showOnMapPutsOneMarkerAtTheEventWhetherOrNotLocationIsAllowed() {
        val activity = openEvents()
        activity.openRow(0)

        activity.v(R.id.fragment_detail_show_map).performClick()
        idle()
        // Location is refused after the map screen opens, and the marker must still appear.
        deny(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(activity.top() is MapEventDetailFragment)
        activity.map().let { map ->
            assertEquals(listOf(FESTYN to LatLng(49.99, 18.17)), map.markers.map { it.title to it.position })
            assertFalse(map.isMyLocationEnabled)
        }
        // This header uses the shortened 40-character form.
        assertEquals(FESTYN.take(40) + "...", activity.text(R.id.fragment_map_detail_name))

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.top() is EventDetail)

        // On a second visit with location granted, my-location is on and there is still one
        // marker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.v(R.id.fragment_detail_show_map).performClick()
        idle()
        activity.map().let { map ->
            assertEquals(1, map.markers.size)
            assertTrue(map.isMyLocationEnabled)
        }
    }
}
