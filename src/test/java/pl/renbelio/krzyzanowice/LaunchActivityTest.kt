package pl.renbelio.krzyzanowice

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.renbelio.krzyzanowice.landing.LaunchActivity

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun showsTheNameOfTheMenuIndexZeroEntry() {
        TestServer.answer("krzyzanowice", "menu",
            """[{"index":0,"name":"Witamy w Krzyżanowicach","desc":"<p>Gmina</p>"},{"index":1,"name":"Fauna","position":1}]""")

        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        TestServer.idleUntil { activity.findViewById<View>(R.id.launch_login_wrap).visibility == View.VISIBLE }

        assertEquals("Witamy w Krzyżanowicach", activity.findViewById<TextView>(R.id.launch_title).text.toString())
    }
}
