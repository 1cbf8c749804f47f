/*
 * Starts MainActivity offline, with MENU cached and location granted. It then taps the map, events
 * and menu buttons in turn and checks which fragment is on top after each.
 */
package pl.renbelio.krzyzanowice

import android.Manifest
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.renbelio.krzyzanowice.fragment.MapFragment
import pl.renbelio.krzyzanowice.fragment.events.EventsFragment
import pl.renbelio.krzyzanowice.fragment.home.HomeFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun showsTheMenuFirstAndItsBarSwitchesToTheMapAndTheEvents() {
        // So the map and the events leave no request or Dexter check open.
        offline()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startMain()
        assertTrue(activity.top() is HomeFragment)
        // The order ends on the menu button, so a return to HomeFragment from another screen is
        // covered. idle() after each click lets the switch finish before top() reads the last
        // fragment.
        for ((button, screen) in listOf(R.id.main_map_button to MapFragment::class,
                R.id.main_events_button to EventsFragment::class, R.id.main_menu_button to HomeFragment::class)) {
            activity.findViewById<View>(button).performClick()
            idle()
            assertTrue(screen.isInstance(activity.top()))
        }
    }
}
