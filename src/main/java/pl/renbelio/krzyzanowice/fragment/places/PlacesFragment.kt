/*
 * Shows the places list for the menu entry whose position arrives through onShown. When a network
 * is available it fetches the list from the server; otherwise it falls back to the list cached in
 * preferences. A successful response is saved to preferences and then read back, so both paths
 * build the adapter from the same stored list. The success method hides the progress bar and shows
 * or hides the error panel. Tapping a row opens PlacesDetail with that row's index.
 */
package pl.renbelio.krzyzanowice.fragment.places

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
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.model.Places
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlacesFragment : BaseFragment() {
    override fun getLayout() = R.layout.fragment_list
    private lateinit var menu: Menu

    private lateinit var title: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorWrap: LinearLayout
    private lateinit var back: ImageView
    private lateinit var adapter: PlacesAdapter

    companion object {

        val client by lazy { RetrofitClient.create() }
        private const val API_PARAMETER = "places"
        private val TAG: String = PlacesFragment::class.java.simpleName
    }

    /**
     * Starts at -1, which matches no menu index, so onShown must set it before onViewCreated runs
     * init.
     */
    private var position = -1
    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tying the callback to this fragment's lifecycle drops it when the fragment is destroyed,
        // so back presses then go elsewhere.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@PlacesFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)

        if (AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!)) {
            getData(position)
        } else {
            // Offline with a non-empty cache shows the cached places; offline with an empty cache
            // shows the error panel.
            if (preferences.getPlacesArray().isNotEmpty()) {
                initAdapter(preferences.getPlacesArray())
            } else {
                success(false)
            }
        }
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
        // Names longer than 40 characters are cut, so a 50-character name shows its first 40
        // characters plus "...", 43 in all. Calling getTitle here also sets menu, which
        // initAdapter needs later.
        title.text = if (getTitle()!!.name!!.length > 40) {
            getTitle()!!.name!!.take(40) + "..."
        } else {
            getTitle()!!.name
        }

        progressBar = view.findViewById(R.id.fragment_list_progress_bar)
        recyclerView = view.findViewById(R.id.fragment_list_rv)
        errorWrap = view.findViewById(R.id.fragment_list_error_wrap)
        back = view.findViewById(R.id.fragment_list_back)
        back.setOnClickListener {
            getMainActivity()!!.onBackPressed()
        }
    }

    /**
     * Both branches hide the progress bar; only the error panel's visibility depends on the flag.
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

    /**
     * Returns the first cached menu entry whose index equals position and stores it in menu as a
     * side effect; returns null when none match.
     */
    private fun getTitle(): Menu? {
        for (menu in preferences.getMenuArray()) {
            if (menu.index != null && menu.index == position) {
                this.menu = menu
                return menu
            }
        }
        return null
    }

    private fun initAdapter(array: ArrayList<Places>) {
        success(true)

        val listener = object : PlacesAdapter.Listener {
            override fun onSelect(index: Int) {
                addFragment(PlacesDetail(), index, 0)
            }
        }

        // The menu passed here was set by getTitle during init, so init must run before this.
        adapter = PlacesAdapter(listener, array, menu, requireContext())

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    private fun getData(position: Int) {
        try {
            val jsonObject = getJsonObject(API_PARAMETER, getCurrentLanguage())
            client.getDataPlaces(jsonObject).enqueue(object : Callback<ArrayList<Places>> {
                override fun onResponse(
                    call: Call<ArrayList<Places>>,
                    response: Response<ArrayList<Places>>
                ) {
                    // The reply can arrive after the fragment is detached; returning early avoids
                    // updating views or calling requireContext then.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        // Reading the list back from preferences, not the body, keeps the shown
                        // data identical to what the offline path would load.
                        preferences.putPlacesArray(response.body()!!)
                        initAdapter(preferences.getPlacesArray())
                    } else {
                        success(false)
                    }
                }

                override fun onFailure(call: Call<ArrayList<Places>>, e: Throwable) {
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
