/*
 * Shows the home menu list and routes taps on it to the matching screens or to external links.
 * After the view is created, the menu entries read from preferences are sorted by position and
 * handed to a HomeAdapter, together with a listener that maps each entry index to a fragment. A
 * back-press callback replaces the default back action with a confirmation dialog that can finish
 * the main activity. A configuration change rebuilds the adapter from preferences.
 */
package pl.renbelio.krzyzanowice.fragment.home

import android.app.AlertDialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.fragment.about.AboutFragment
import pl.renbelio.krzyzanowice.fragment.attractions.AttractionsFragment
import pl.renbelio.krzyzanowice.fragment.fauna.FaunaFragment
import pl.renbelio.krzyzanowice.fragment.history.HistoryFragment
import pl.renbelio.krzyzanowice.fragment.historyGallery.HistoryGalleryFragment
import pl.renbelio.krzyzanowice.fragment.meandry.MeandryFragment
import pl.renbelio.krzyzanowice.fragment.monuments.MonumentsFragment
import pl.renbelio.krzyzanowice.fragment.places.PlacesFragment
import pl.renbelio.krzyzanowice.fragment.trails.TrailsFragment
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.Events

class HomeFragment : BaseFragment() {

    private var dialogClose: AlertDialog? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: HomeAdapter

    companion object {
        private val TAG = HomeFragment::class.java.simpleName
    }

    override fun getLayout(): Int = R.layout.fragment_home

    override fun onShown(position: Int, id: Int) {
        // Logs the reported position at error level under the class-name tag.
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is registered with this fragment as lifecycle owner, so it intercepts back
        // only while the fragment is started and is removed when the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    buildCloseDialog()
                }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.fragment_home_list_rv)
        // The RecyclerView must be found first, because initAdapter assigns its layout manager and
        // adapter.
        initAdapter(preferences.getMenuArray())
    }

    private fun initAdapter(array: ArrayList<Menu>) {
        // sortBy reorders the passed list in place, so the adapter receives it already ordered by
        // position. A list of zero or one entry is left as it is.
        if (array.size > 1)
            array.sortBy{it.position}
        val listener = object : HomeAdapter.Listener {
            override fun onSelect(index: Int) {
                // Index values 1 to 9 each open one screen. Any other value, including the
                // holder's default of -1, does nothing.
                when (index) {
                    1 -> addFragment(FaunaFragment(), index, 0)
                    2 -> addFragment(MonumentsFragment(), index, 0)
                    3 -> addFragment(MeandryFragment(), index, 0)
                    4 -> addFragment(HistoryFragment(), index, 0)
                    5 -> addFragment(HistoryGalleryFragment(), index, 0)
                    6 -> addFragment(PlacesFragment(), index, 0)
                    7 -> addFragment(AttractionsFragment(), index, 0)
                    8 -> addFragment(AboutFragment(), index, 0)
                    9 -> addFragment(TrailsFragment(), index, 0)
                }
            }

            // All three social callbacks hand their URL to Events.openURL with this fragment's
            // context. requireContext throws if the fragment is detached at tap time.
            override fun onSelectFacebook(url: String) {
                Events.openURL(url, requireContext())
            }

            override fun onSelectTwitter(url: String) {
                Events.openURL(url, requireContext())
            }

            override fun onSelectInstagram(url: String) {
                Events.openURL(url, requireContext())
            }
        }
        // Each call builds a fresh adapter and listener and replaces the ones already on the list.
        adapter = HomeAdapter(listener, array, requireContext())
        val llm = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = llm
        // Tells RecyclerView that item changes do not change the list's own size, so it can skip
        // re-measuring it.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    /**
     * Each back press inflates and shows a new dialog and stores it in dialogClose, so the
     * negative button dismisses the most recently created one.
     */
    private fun buildCloseDialog() {
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        // Inflated with no parent, since the dialog supplies the container.
        val dialogView = inflater.inflate(R.layout.dialog_close, null)
        builder.setView(dialogView)
        dialogView.findViewById<Button>(R.id.dialog_close_button_negative)
            .setOnClickListener { dialogClose!!.dismiss() }
        dialogView.findViewById<Button>(R.id.dialog_close_button_positive)
            .setOnClickListener { getMainActivity()!!.finish() }
        dialogClose = builder.create()
        dialogClose!!.show()
    }

    /**
     * On a configuration change, the list is rebuilt from preferences, which re-sorts the entries
     * and sets a new adapter in either orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            initAdapter(preferences.getMenuArray())
        else initAdapter(preferences.getMenuArray())
    }
}
