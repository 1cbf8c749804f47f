/*
 * Tests language switching between the launch screen and the language screen under Robolectric.
 * Each launch screen sends a menu request whose body carries the chosen lang, answered with an
 * empty array. shown reads the version text, the language button text and that lang from the
 * oldest logged request, then removes it. choose opens the language screen, taps a button, and
 * builds the launch screen it restarted. The calls must alternate this way so each shown call
 * reads the request of the screen it is given.
 */
package pl.renbelio.krzyzanowice.landing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.TestServer
import pl.renbelio.krzyzanowice.startedIntent

@RunWith(RobolectricTestRunner::class)
class LanguageActivityTest {

    @Before
    fun setUp() {
        TestServer.reset()
        // Every launch screen's menu request gets an empty menu.
        TestServer.answer("krzyzanowice", "menu", "[]")
    }

    /** Builds the activity the app started last, a [type]. */
    private fun <T : Activity> next(type: Class<T>): T {
        val intent = startedIntent()
        // Fails unless the last started intent targets the expected activity class.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Taps [button] on the language screen opened from [launch]; returns the launch screen it reopens. */
    private fun choose(launch: LaunchActivity, button: Int): LaunchActivity {
        launch.findViewById<View>(R.id.launch_lang_button).performClick()
        val language = next(LanguageActivity::class.java)
        language.findViewById<View>(button).performClick()
        // Every choice, including back, finishes the language screen.
        assertTrue(language.isFinishing)
        return next(LaunchActivity::class.java)
    }

    /** The version, the language button and the lang of the menu request. */
    private fun shown(launch: LaunchActivity): List<String> {
        TestServer.idleUntil { TestServer.requests.isNotEmpty() }
        // removeAt(0) takes the oldest request, so the next call sees the next screen's request.
        // The text after "lang": is, for example, "\"cz\"}".
        return listOf(R.id.launch_app_version, R.id.launch_lang_button).map { launch.findViewById<TextView>(it).text.toString() } +
            TestServer.requests.removeAt(0).substringAfter("\"lang\":")
    }

    @Test
    fun czechAndPolishReopenTheLaunchScreenInThatLanguage() {
        val polish = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Consumes the first launch's request, which carries pl.
        shown(polish)
        val czech = choose(polish, R.id.lang_cz_button)
        // The version, the button and the request all switch to Czech.
        assertEquals(listOf("Verze 1.0", "Jazyk", "\"cz\"}"), shown(czech))
        assertEquals(listOf("Wersja 1.0", "Język", "\"pl\"}"), shown(choose(czech, R.id.lang_pl_button)))
    }

    @Test
    fun backReturnsToTheLaunchScreenKeepingTheStoredLanguage() {
        // Starting with the lang extra "cz" stores Czech before the language screen is opened.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent().putExtra("lang", "cz")).setup().get()
        shown(launch)
        // The back button keeps cz, so the next request still asks for it.
        val back = choose(launch, R.id.language_back)
        assertEquals("\"cz\"}", shown(back).last())
        // The system back key does the same.
        back.findViewById<View>(R.id.launch_lang_button).performClick()
        val language = next(LanguageActivity::class.java)
        // The system back key finishes the language screen and restarts the launch screen, as the
        // back button does.
        language.onBackPressed()
        assertTrue(language.isFinishing)
        assertEquals("\"cz\"}", shown(next(LaunchActivity::class.java)).last())
    }
}
