/*
 * Tests the screen that shows one gallery image with its name and author, under Robolectric. The
 * first test reaches it through the historical gallery grid. It waits for the cell's own banner
 * load, taps the cell, and builds the activity from the intent the tap started. It then checks
 * that the image was requested, that name and author are shown, and that close finishes the
 * screen. The second test builds the screen offline from extras it sets itself. Offline, the error
 * drawable is shown, and an author of one space is hidden.
 */
package pl.renbelio.krzyzanowice.gallery

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.idle
import pl.renbelio.krzyzanowice.offline
import pl.renbelio.krzyzanowice.startMain
import pl.renbelio.krzyzanowice.startedIntent
import pl.renbelio.krzyzanowice.tapRow
import pl.renbelio.krzyzanowice.top

@RunWith(RobolectricTestRunner::class)
class ActivitySingleImageTest {

    @Before
    fun setUp() = TestServer.reset()

    /**
     * Returns the TextView itself, not its text.
     */
    private fun ActivitySingleImage.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun aGridTapLoadsTheImageAndShowsItsNameAndAuthorAndCloseReturns() {
        TestServer.answer("krzyzanowice", "historical_gallery",
            """[{"id":1,"name":"Rynek","author":"Muzeum","banner":"${TestServer.url("/s/rynek.png")}"}]""")
        val main = startMain()
        tapRow(main.top().requireView().findViewById(R.id.fragment_home_list_rv), 4, R.id.menu_item_wrap)
        val grid = main.top().requireView().findViewById<RecyclerView>(R.id.fragment_list_rv)
        // the cell's own load of the banner has failed (404) before the image is opened; Picasso's batch waits 200 ms
        TestServer.idleUntil { idle(); grid.findViewHolderForAdapterPosition(0)?.itemView?.let { (it as ImageView).drawable } != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // The tap only records the intent, so the activity is built from it here.
        val image = Robolectric.buildActivity(ActivitySingleImage::class.java, startedIntent()).setup().get()

        // Logged requests are the path followed by a space. Two requests mean one from the grid
        // cell and one from this screen.
        TestServer.idleUntil { TestServer.requests.count { it == "/s/rynek.png " } == 2 }
        assertEquals("Rynek", image.text(R.id.activity_single_image_name).text.toString())
        assertEquals("Muzeum", image.text(R.id.activity_single_image_autor).text.toString())
        assertEquals(View.VISIBLE, image.text(R.id.activity_single_image_autor).visibility)
        image.findViewById<View>(R.id.activity_single_image_close).performClick()
        assertTrue(image.isFinishing)
    }

    @Test
    fun offlineItShowsTheErrorImageAndASpaceAsAuthorShowsNone() {
        offline()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivitySingleImage::class.java)
            .putExtra("url", TestServer.url("/s/most.png")).putExtra("name", "Most").putExtra("author", " ")
        val image = Robolectric.buildActivity(ActivitySingleImage::class.java, intent).setup().get()

        val banner = image.findViewById<ImageView>(R.id.activity_single_image_banner)
        // Offline the load fails, so the banner shows the ic_error resource.
        assertEquals(R.drawable.ic_error, shadowOf(banner.drawable).createdFromResId)
        assertEquals("Most", image.text(R.id.activity_single_image_name).text.toString())
        // A blank author hides the author view instead of showing a space.
        assertEquals(View.GONE, image.text(R.id.activity_single_image_autor).visibility)
    }
}
