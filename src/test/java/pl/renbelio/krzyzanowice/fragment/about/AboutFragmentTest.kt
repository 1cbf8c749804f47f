/*
 * Checks the About screen reached from the last menu row, at position 8. It covers the screen's
 * texts and web content, the intents its contact rows start, which social icons show, the call
 * dialog's permission flow, and both ways back to HomeFragment. Each test builds the activity from
 * a menu string, MENU by default, so the social test can pass an altered menu.
 */
package pl.renbelio.krzyzanowice.fragment.about

import android.Manifest
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import pl.renbelio.krzyzanowice.MENU
import pl.renbelio.krzyzanowice.MainActivity
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.deny
import pl.renbelio.krzyzanowice.fragment.home.HomeFragment
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.startedIntent
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {

    @Before
    fun setUp() = TestServer.reset()

    /** Opens About by tapping its row, the last, in the menu. */
    private fun openAbout(menu: String = MENU): MainActivity {
        val activity = startMain(menu)
        val list = activity.top().requireView().findViewById<RecyclerView>(R.id.fragment_home_list_rv)
        // Scrolling first lays out row 8 so tapRow can find its menu_item_wrap.
        list.scrollToPosition(8)
        idle()
        // tapRow taps that row's wrap view, which should open the About screen.
        tapRow(list, 8, R.id.menu_item_wrap)
        return activity
    }

    /**
     * Clicks a view by id inside whichever fragment is on top.
     */
    private fun MainActivity.tap(id: Int) = top().requireView().findViewById<View>(id).performClick()

    /**
     * Flattens the latest started intent to "action data" so that one assertEquals checks both.
     */
    private fun opened(): String = startedIntent().let { "${it.action} ${it.dataString}" }

    @Test
    fun showsTheIndex8EntryOpensItsPlaceWwwAndEmailAndBackClosesIt() {
        val activity = openAbout()
        val view = activity.top().requireView()
        assertEquals(listOf("O gminie", "O gminie", "Urząd Gminy", "ul. Główna 5", "https://www.krzyzanowice.pl", "32 419 40 27",
            "gmina@krzyzanowice.pl"), listOf(R.id.fragment_about_title, R.id.fragment_about_name, R.id.fragment_about_geo_name,
            R.id.fragment_about_geo_address, R.id.fragment_about_www, R.id.fragment_about_phone, R.id.fragment_about_email)
            .map { view.findViewById<TextView>(it).text.toString() })
        // The web view is loaded with the entry's HTML body.
        assertEquals("<p>Urząd</p>", shadowOf(view.findViewById<WebView>(R.id.fragment_about_web_view)).lastLoadDataWithBaseURL.data)

        activity.tap(R.id.fragment_about_click_nav)
        assertEquals("android.intent.action.VIEW google.navigation:q=49.99192, 18.16903", opened())
        activity.tap(R.id.fragment_about_click_www)
        assertEquals("android.intent.action.VIEW https://www.krzyzanowice.pl", opened())
        activity.tap(R.id.fragment_about_click_email)
        // The email row starts a wrapping intent; the SEND intent inside EXTRA_INTENT carries the
        // address as EXTRA_TEXT.
        val share = startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("android.intent.action.SEND gmina@krzyzanowice.pl", "${share.action} ${share.getStringExtra(Intent.EXTRA_TEXT)}")

        activity.tap(R.id.fragment_about_back)
        idle()
        assertTrue(activity.top() is HomeFragment)
    }

    @Test
    fun opensOnlyTheSocialLinksThatAreNeitherNullNor0AndBackClosesIt() {
        // The first case keeps facebook set, with twitter "0" and instagram null. The second
        // replaces that fragment of MENU so that facebook becomes "0" and the other two get links.
        // Both "0" and null count as absent.
        for ((menu, links) in listOf(MENU to listOf("https://facebook.com/krzyzanowice", null, null), MENU.replace(
                "\"https://facebook.com/krzyzanowice\",\"twitter\":\"0\",\"instagram\":null",
                "\"0\",\"twitter\":\"https://x.com/k\",\"instagram\":\"https://instagram.com/k\"") to
                listOf(null, "https://x.com/k", "https://instagram.com/k"))) {
            val activity = openAbout(menu)
            for ((id, link) in listOf(R.id.fragment_about_facebook, R.id.fragment_about_twitter, R.id.fragment_about_instagram).zip(links)) {
                val icon = activity.top().requireView().findViewById<View>(id)
                // An icon is GONE exactly when its expected link is null, and a visible icon opens
                // its link.
                assertEquals(link == null, icon.visibility == View.GONE)
                if (link != null) assertEquals(link, icon.performClick().let { startedIntent().dataString })
            }
            // Leaves through onBackPressed, where the first test used the screen's back button.
            activity.onBackPressed()
            idle()
            assertTrue(activity.top() is HomeFragment)
        }
    }

    @Test
    fun phoneOpensTheCallDialogWhoseCallButtonAsksForCallPhoneThenCalls() {
        val activity = openAbout()
        // The phone row opens a dialog showing the number rather than calling at once.
        activity.tap(R.id.fragment_about_click_phone)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("32 419 40 27", dialog.findViewById<TextView>(R.id.dialog_call_number).text.toString())
        dialog.findViewById<View>(R.id.dialog_call_button_close).performClick()
        assertFalse(dialog.isShowing)

        // Refused: Dexter asks through its own activity, and the number opens in the dialer.
        activity.tap(R.id.fragment_about_click_phone)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialog_call_button_call).performClick()
        // deny returns the activity that asked, whose last request must be CALL_PHONE alone.
        val dexter = deny(Manifest.permission.CALL_PHONE)
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(dexter).lastRequestedPermission.requestedPermissions.single())
        // After the refusal the number goes to the dialer with DIAL, not CALL.
        assertEquals("android.intent.action.DIAL tel:32 419 40 27", opened())

        // Granted: it calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        // With the permission granted beforehand, the call button leads straight to CALL.
        activity.tap(R.id.fragment_about_click_phone)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialog_call_button_call).performClick()
        // Lets the pending main-thread work start the call before the intent is read.
        idle()
        assertEquals("android.intent.action.CALL tel:32 419 40 27", opened())
    }
}
