/*
 * Shows a list of attractions on a list layout whose title comes from the stored menu entry
 * matching the position given to onShown. When the view is created, the fragment checks the
 * network. If it is online, it fetches attractions through the shared Retrofit client, saves them
 * to preferences and builds the adapter from the saved copy. If it is offline, it uses the cached
 * array, or shows the error layout when there is no cache. Both the system back press and the back
 * icon remove the fragment, and tapping a row opens AttractionsDetail with that row's index.
 */
package pl.renbelio.krzyzanowice.fragment.attractions

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.IOException

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.base.RetrofitClient
import pl.renbelio.krzyzanowice.model.Attractions
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttractionsFragment : BaseFragment() {

    private lateinit var menu: Menu
    /**
     * Stays -1 until onShown runs, so onShown must come before onViewCreated. Otherwise getTitle
     * looks for a menu entry with index -1, and the title lookup in init can fail.
     */
    private var position: Int = -1
    override fun getLayout() = R.layout.fragment_list

    private lateinit var title: TextView
    private lateinit var errorWrap: LinearLayout
    private lateinit var back: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AttractionsAdapter

    companion object {
        private val TAG = AttractionsFragment::class.java.simpleName
        private const val API_PARAMETER = "attractions"

        /**
         * Created on first use and shared by every instance of this fragment, so repeated visits
         * reuse one Retrofit client.
         */
        val client: RetrofitClient by lazy {
            RetrofitClient.create()
        }
    }

    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as the lifecycle owner, so back presses go to
        // removeFragment only while this fragment's lifecycle is active.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@AttractionsFragment)
                }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        // Branch order matters: a live network always triggers a fresh download even when a cache
        // exists. The cached array is used only offline, and the error layout only when both are
        // unavailable.
        when {
            AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!) -> {
                getData(position)
            }
            preferences.getAttractionsArray().isNotEmpty() -> {
                initAdapter(preferences.getAttractionsArray())
            }
            else -> {
                success(false)
            }
        }
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
        // getTitle returns null when no menu entry matches position, and the !! then throws while
        // the view is being set up.
        title.text = getTitle()!!.name
        progressBar = view.findViewById(R.id.fragment_list_progress_bar)
        recyclerView = view.findViewById(R.id.fragment_list_rv)
        errorWrap = view.findViewById(R.id.fragment_list_error_wrap)
        back = view.findViewById(R.id.fragment_list_back)
        back.setOnClickListener {
            getMainActivity()!!.onBackPressed()
        }
    }

    /**
     * Hides the progress bar; shows the error layout when [success] is false
     */
    private fun success(success: Boolean) {
        if (success) {
            progressBar.visibility = View.GONE
            errorWrap.visibility = View.GONE
        } else {
            progressBar.visibility = View.GONE
            errorWrap.visibility = View.VISIBLE
        }
    }

    /*
     * Get selected menu title
     */
    private fun getTitle(): Menu? {
        // Entries with a null index are skipped, and the first entry whose index equals position
        // wins, so later duplicates are ignored. The match is also kept in the menu field.
        for (menu in preferences.getMenuArray()) {
            if (menu.index == null) continue
            else if (menu.index != position) continue
            else {
                this.menu = menu
                return menu
            }
        }
        return null
    }

    /*
     * Initialize adapter with current attractions array
     */
    private fun initAdapter(array: ArrayList<Attractions>) {
        // Hides both the progress bar and the error layout before the list is attached.
        success(true)
        adapter = AttractionsAdapter(object : AttractionsAdapter.Listener {
            override fun onSelect(index: Int) {
                addFragment(AttractionsDetail(), index, 0)
            }
        }, array, requireContext())
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    private fun getData(position: Int) {
        try {
            client.getDataAttractions(getJsonObject(API_PARAMETER, getCurrentLanguage()))
                .enqueue(object : Callback<ArrayList<Attractions>> {
                    override fun onResponse(
                        call: Call<ArrayList<Attractions>>,
                        response: Response<ArrayList<Attractions>>
                    ) {
                        // The reply can arrive after the fragment has been detached. Without this
                        // guard, initAdapter's requireContext would throw.
                        if (!isAdded) return
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            // The body is saved first and then read back, so the list shows the
                            // same data a later offline visit would load from the cache.
                            preferences.putAttractionsArray(body)
                            initAdapter(preferences.getAttractionsArray())
                        } else {
                            success(false)
                        }
                    }

                    override fun onFailure(
                        call: Call<ArrayList<Attractions>>,
                        e: Throwable
                    ) {
                        Log.e(TAG, e.message)
                        success(false)
                    }
                })
        } catch (e: IOException) {
            Log.e(TAG, e.message)
            success(false)
        }
    }
}
