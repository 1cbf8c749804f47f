/*
 * Tests the home screen's menu under Robolectric. It checks the rows' order, titles and icons, and
 * the screen each tap opens. It also checks how long names are cut, the social links shown only on
 * the about row, and the close dialog that the back key opens. Menus are passed to startMain as
 * JSON, either MENU reversed or a hand-built one. The row helper scrolls a position into view so
 * its holder can be read.
 */
package pl.renbelio.krzyzanowice.fragment.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.renbelio.krzyzanowice.MENU
import pl.renbelio.krzyzanowice.MainActivity
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.fragment.about.AboutFragment
import pl.renbelio.krzyzanowice.fragment.attractions.AttractionsFragment
import pl.renbelio.krzyzanowice.fragment.fauna.FaunaFragment
import pl.renbelio.krzyzanowice.fragment.history.HistoryFragment
import pl.renbelio.krzyzanowice.fragment.historyGallery.HistoryGalleryFragment
import pl.renbelio.krzyzanowice.fragment.meandry.MeandryFragment
import pl.renbelio.krzyzanowice.fragment.monuments.MonumentsFragment
import pl.renbelio.krzyzanowice.fragment.places.PlacesFragment
import pl.renbelio.krzyzanowice.fragment.trails.TrailsFragment
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.offline
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.startedIntent
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Before
    fun setUp() = TestServer.reset()

    /** The menu's row at [position], scrolled into view. */
    private fun MainActivity.row(position: Int): View {
        // Takes the first fragment rather than top(), so the home list is still found after a tap
        // has opened another screen over it.
        val list = supportFragmentManager.fragments.first().requireView().findViewById<RecyclerView>(R.id.fragment_home_list_rv)
        // Scrolls and then idles, because positions off screen have no holder and the !! below
        // would fail.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun listsTheMenuByPositionWithTheIconOfItsIndexAndOpensTheScreenOfTheTappedIndex() {
        offline()
        // The menu is fed in reverse array order, yet the rows below keep the same order, so rows
        // follow each entry's position field.
        val activity = startMain(Gson().toJson(Gson().fromJson(MENU, Array<Menu>::class.java).reversed()))
        val rows = listOf("Fauna i flora" to FaunaFragment::class, "Zabytki" to MonumentsFragment::class,
            "Meandry Odry" to MeandryFragment::class, "Historia" to HistoryFragment::class,
            "Galeria historyczna" to HistoryGalleryFragment::class, "Miejsca" to PlacesFragment::class,
            "Atrakcje" to AttractionsFragment::class, "Szlaki" to TrailsFragment::class, "O gminie" to AboutFragment::class)
        val icons = listOf(R.drawable.ic_fauna, R.drawable.ic_zabytki, R.drawable.ic_meandry, R.drawable.ic_historia,
            R.drawable.ic_history_galleria, R.drawable.ic_miejsca, R.drawable.ic_atrakcje, R.drawable.ic_trails, R.drawable.ic_app_info)
        for ((position, entry) in rows.withIndex()) {
            val row = activity.row(position)
            assertEquals(entry.first, row.findViewById<TextView>(R.id.item_menu_title).text.toString())
            // createdFromResId names the drawable resource, so the icon chosen for each index is
            // checked directly.
            assertEquals(icons[position], shadowOf(row.findViewById<ImageView>(R.id.item_menu_img).drawable).createdFromResId)
            tapRow(row.parent as RecyclerView, position, R.id.menu_item_wrap)
            // Each row must open its own screen class on top.
            assertTrue(entry.second.isInstance(activity.top()))
        }
    }

    @Test
    fun cutsNamesOver45CharactersAndTheLastRowOpensTheLinksOfTheIndex8Entry() {
        // Two 45- and 46-character names are followed by MENU's text from after the id-8 key,
        // wrapped in a new object: that entry without its id, plus whatever follows it.
        val activity = startMain("""[{"index":1,"position":1,"name":"${"a".repeat(45)}"},
            {"index":2,"position":2,"name":"${"b".repeat(46)}"},{""" + MENU.substringAfter("\"id\":8,"))
        // 45 characters stay whole, while 46 are cut to 45 and "..." is added.
        assertEquals(listOf("a".repeat(45), "b".repeat(45) + "...", "O gminie"),
            (0..2).map { activity.row(it).findViewById<TextView>(R.id.item_menu_title).text.toString() })
        // Only the about row shows the social links.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            (0..2).map { activity.row(it).findViewById<View>(R.id.item_menu_social_wrap).visibility })

        val last = activity.row(2)
        // Only the facebook button is visible on that row.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.item_menu_facebook, R.id.item_menu_twitter,
            R.id.item_menu_instagram).map { last.findViewById<View>(it).visibility })
        last.findViewById<View>(R.id.item_menu_facebook).performClick()
        // The tap starts an intent whose data is the facebook address.
        assertEquals("https://facebook.com/krzyzanowice", startedIntent().dataString)
    }

    @Test
    fun backOpensTheCloseDialogWhoseNoKeepsTheAppAndYesEndsIt() {
        val activity = startMain()
        // The negative button comes first, since the positive one finishes the activity and ends
        // the loop's use of it.
        for ((button, ends) in listOf(R.id.dialog_close_button_negative to false, R.id.dialog_close_button_positive to true)) {
            activity.onBackPressed()
            idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(button).performClick()
            assertEquals(ends, activity.isFinishing)
            // After "no" the dialog must be closed, with the activity still running.
            if (!ends) assertFalse(dialog.isShowing)
        }
    }
}
