package pl.renbelio.krzyzanowice

import android.os.Bundle
import android.widget.Button
import pl.renbelio.krzyzanowice.base.BaseActivity
import pl.renbelio.krzyzanowice.fragment.MapFragment
import pl.renbelio.krzyzanowice.fragment.events.EventsFragment
import pl.renbelio.krzyzanowice.fragment.home.HomeFragment

/**
 * Hosts every fragment in R.id.nav_host_fragment: the menu first, and the bar below switches to
 * the menu, the map and the events.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        addFragmentFromMainActivity(HomeFragment(), this, 0)

        findViewById<Button>(R.id.main_menu_button).setOnClickListener {
            addFragmentFromMainActivity(HomeFragment(), this, 0)
        }
        findViewById<Button>(R.id.main_map_button).setOnClickListener {
            addFragmentFromMainActivity(MapFragment(), this, 1)
        }
        findViewById<Button>(R.id.main_events_button).setOnClickListener {
            addFragmentFromMainActivity(EventsFragment(), this, 2)
        }
    }
}
