/*
 * Lists the trails for the menu entry chosen by position. onShown stores the position, init looks
 * up the matching Menu for the title, and onViewCreated either fetches trails over the network or
 * falls back to the array cached in preferences. A successful fetch overwrites that cache before
 * the list is shown, and TrailsDetail later reads its trail from the same cache. Choosing a row
 * opens TrailsDetail through addFragment, and success switches between the progress bar and the
 * error panel.
 */
package pl.renbelio.krzyzanowice.fragment.trails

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
import pl.renbelio.krzyzanowice.model.Trails
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrailsFragment: BaseFragment() {

    private lateinit var title: TextView
    private lateinit var back: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorWrap: LinearLayout
    private lateinit var adapter: TrailsAdapter

    companion object {
        private val TAG = TrailsFragment::class.java.simpleName
        private const val API_PARAMETER = "trails"
        /**
         * Created on first use and shared by every instance of this fragment.
         */
        val client by lazy { RetrofitClient.create() }
    }

    /**
     * Assigned by getTitle during init; init throws if no Menu matches, so initAdapter can rely on
     * it being set.
     */
    private lateinit var menu: Menu
    private var position = -1
    private val layoutRes = R.layout.fragment_list
    override fun getLayout(): Int {
        return layoutRes
    }

    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        // When offline, cached trails are shown without any refresh; with an empty cache the error
        // panel is shown instead.
        if (AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!)) getData()
        else {
            if (preferences.getTrailsArray().isNotEmpty()) initAdapter(preferences.getTrailsArray())
            else success(false)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@TrailsFragment)
            }
        })
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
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
     * Both branches hide the progress bar; the flag only decides whether the error panel is shown.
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
     * Also stores the match in menu for initAdapter, and returns null when no index equals
     * position.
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

    private fun initAdapter(array: ArrayList<Trails>) {
        success(true)
        adapter = TrailsAdapter(object : TrailsAdapter.Listener {
            override fun onSelect(index: Int) {
                // Each selection creates a new TrailsDetail and forwards the adapter's index, with
                // 0 as the second argument.
                addFragment(TrailsDetail(), index, 0)
            }
        }, array, menu, requireContext())
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // Tells RecyclerView that adapter content changes do not alter its own size, so it can
        // skip relayout of itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    private fun getData() {
        try {
            // The request is built from API_PARAMETER and the current language, and the reply
            // arrives later in this callback.
            client.getDataTrails(getJsonObject(API_PARAMETER, getCurrentLanguage())).enqueue(object : Callback<ArrayList<Trails>> {
                override fun onResponse(call: Call<ArrayList<Trails>>, response: Response<ArrayList<Trails>>) {
                    // A reply can arrive after the fragment has been detached; requireContext in
                    // initAdapter would then throw, so late replies are ignored.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        // The cache is written first, so offline launches and TrailsDetail see the
                        // latest list.
                        preferences.putTrailsArray(response.body()!!)
                        initAdapter(response.body()!!)
                    } else success(false)
                }

                // Network errors and replies that cannot be processed end here and show the error
                // panel.
                override fun onFailure(call: Call<ArrayList<Trails>>, e: Throwable) {
                    Log.e(TAG, e.message)
                    success(false)
                }

            })
        } catch (e: IOException) {
            // If an IOException escapes the request setup, the same error state is shown.
            Log.e(TAG, e.message)
            success(false)
        }
    }
}
