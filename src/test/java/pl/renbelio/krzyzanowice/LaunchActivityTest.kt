/*
 * Runs LaunchActivity in Robolectric against TestServer. Each test sets how the server answers the
 * "menu" request, or goes offline, then launches the activity and runs the main looper until the
 * progress panel hides. It then checks which panels show, the title, the description and which
 * activities the two buttons start. Requests are recorded as path plus posted body, so the tests
 * also check the language asked for.
 */
package pl.renbelio.krzyzanowice

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.renbelio.krzyzanowice.landing.LanguageActivity
import pl.renbelio.krzyzanowice.landing.LaunchActivity
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.Preferences

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    /**
     * All tests share TestServer's one server, so the previous test's answers and recorded
     * requests are cleared first.
     */
    @Before
    fun setUp() = TestServer.reset()

    private fun launch(lang: String? = null): LaunchActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
        // The extra is put only when a language is given. Without it the request carries "pl", as
        // the first test shows.
        lang?.let { intent.putExtra("lang", it) }
        return Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
    }

    /** Which of the progress, login and no-connection panels and the description show. */
    private fun LaunchActivity.panels() = listOf(R.id.launch_progress_wrap, R.id.launch_login_wrap, R.id.launch_wifi_wrap,
        R.id.launch_web_view).map { findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * Index 0 of panels() is the progress panel. idleUntil runs the main looper until it hides and
     * fails after ten seconds.
     */
    private fun LaunchActivity.loaded() = apply { TestServer.idleUntil { !panels()[0] } }

    private fun LaunchActivity.title() = findViewById<TextView>(R.id.launch_title).text.toString()

    /** Taps the language and start buttons; returns the start intent. */
    private fun tapButtons(activity: LaunchActivity): Intent {
        activity.findViewById<View>(R.id.launch_lang_button).performClick()
        // The language button is tapped and checked first, then the start button, each check
        // reading the started intent right after its own click.
        assertEquals(LanguageActivity::class.java.name, startedIntent().component!!.className)
        activity.findViewById<View>(R.id.launch_start_button).performClick()
        return startedIntent().also { assertEquals(MainActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun showsTheIndexZeroEntryAndStartOpensTheMenuOfTheOtherEntries() {
        // MENU.drop(1) removes MENU's opening bracket. The index-0 entry and its comma then join
        // MENU's nine entries into one array of ten.
        TestServer.answer("krzyzanowice", "menu", """[{"index":0,"name":"Witamy","desc":"<p style='color:#006563'>Gmina 100%</p>"},""" + MENU.drop(1))
        val activity = launch().loaded()

        assertEquals(listOf("""/krzyzanowice {"type":"menu","lang":"pl"}"""), TestServer.requests)
        // The order is progress, login, no-connection, description: once loaded, the login panel
        // and the description show.
        assertEquals(listOf(false, true, false, true), activity.panels())
        assertEquals("Witamy", activity.title())
        assertEquals("<p style='color:#006563'>Gmina 100%</p>", shadowOf(activity.findViewById<WebView>(R.id.launch_web_view)).lastLoadDataWithBaseURL.data)
        assertEquals("Wersja 1.0", activity.findViewById<TextView>(R.id.launch_app_version).text.toString())

        val main = Robolectric.buildActivity(MainActivity::class.java, tapButtons(activity)).setup().get()
        idle()
        assertTrue(activity.isFinishing)
        // The home list holds MENU's nine entries; the index-0 entry appears only on the launch
        // screen.
        assertEquals(9, main.top().requireView().findViewById<RecyclerView>(R.id.fragment_home_list_rv).adapter!!.itemCount)
    }

    @Test
    fun asksForThePolishMenuForALangExtraOtherThanPlOrCz() {
        TestServer.answer("krzyzanowice", "menu", "[]")
        launch("de")
        // With "[]" the wait is for the request itself, not for the progress panel.
        TestServer.idleUntil { TestServer.requests.isNotEmpty() }
        assertEquals("""/krzyzanowice {"type":"menu","lang":"pl"}""", TestServer.requests.single())
    }

    @Test
    fun leavesTheDescriptionOutWhenNullEmptyOrASpace() {
        // The descriptions are JSON null, an empty string and a single space. Each gets a new
        // activity, and only the description panel stays hidden while the title still shows.
        for (desc in listOf("null", "\"\"", "\" \"")) {
            TestServer.answer("krzyzanowice", "menu", """[{"index":0,"name":"Witamy","desc":$desc}]""")
            val activity = launch().loaded()
            assertEquals("Witamy", activity.title())
            assertEquals(listOf(false, true, false, false), activity.panels())
        }
    }

    @Test
    fun failedUnsuccessfulOrOfflineWithoutCacheShowsNoConnectionOfflineWithCacheTheLoginPanel() {
        // The body isn't JSON, so the call fails instead of returning an unsuccessful answer.
        TestServer.answer("krzyzanowice", "menu", "not a menu")
        val failed = launch().loaded()
        TestServer.answer("krzyzanowice", "menu", "[]", 500)
        val unsuccessful = launch().loaded()
        offline()
        // Offline launches send no request, so they aren't waited on with loaded(). The menu is
        // cached only after the noCache launch, so that launch still sees an empty cache.
        val noCache = launch()
        Preferences(noCache).putMenuArray(ArrayList(Gson().fromJson(MENU, Array<Menu>::class.java).asList()))
        val cached = launch()
        idle()

        // Only the two online launches reached the server.
        assertEquals(2, TestServer.requests.size)
        for (activity in listOf(failed, unsuccessful, noCache)) assertEquals(listOf(false, false, true, false), activity.panels())
        // The cached menu holds no index-0 entry: the login panel shows without its title.
        assertEquals(listOf(false, true, false, false), cached.panels())
        for (activity in listOf(failed, unsuccessful, noCache, cached)) tapButtons(activity)
    }
}
