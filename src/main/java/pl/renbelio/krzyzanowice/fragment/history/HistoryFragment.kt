/*
 * Shows a list of History entries in a RecyclerView. When the network is available the entries are
 * fetched from the server; otherwise they come from an array cached in preferences. onShown must
 * set the position before the view is built, because getTitle matches menu items against it and
 * records the menu that initAdapter needs. A successful response is first written to preferences
 * and then read back to build the adapter, so the list and the cache share one source.
 */
package pl.renbelio.krzyzanowice.fragment.history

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
import pl.renbelio.krzyzanowice.model.History
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.AvailableNetwork

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryFragment : BaseFragment() {

    private val layout = R.layout.fragment_list
    /**
     * Stays -1 until onShown sets it; at -1 getTitle finds no item unless a menu item has index
     * -1, and the title lookup in init would then throw.
     */
    private var position = -1
    /**
     * Set only as a side effect of getTitle; initAdapter dereferences it with !!, so the title
     * lookup must succeed first.
     */
    private var menu: Menu? = null

    override fun getLayout(): Int {
        return layout
    }

    /**
     * The id argument is ignored; only the position is kept.
     */
    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is enabled from the start and bound to this fragment's lifecycle, so it
        // answers back presses only while the fragment is active.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@HistoryFragment)
            }
        })
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        // Online goes to the server; offline shows the cached array, or the error view if nothing
        // has been cached yet.
        if (AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!)){
            getData(position)
        }else{
            if(!preferences.getHistoryArray().isEmpty()){
                initAdapter(preferences.getHistoryArray())
            }else{
                success(false)
            }
        }
    }

    /**
     * Must run before getData or initAdapter, since success and initAdapter use these lateinit
     * views.
     */
    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
        title.text = getTitle()!!.name
        progressBar = view.findViewById(R.id.fragment_list_progress_bar)
        recyclerView = view.findViewById(R.id.fragment_list_rv)
        errorWrap = view.findViewById(R.id.fragment_list_error_wrap)
        back = view.findViewById(R.id.fragment_list_back)
        back.setOnClickListener { getMainActivity()!!.onBackPressed()}
    }

    /**
     * Both branches hide the progress bar; the flag only decides whether the error view is shown.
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
     * Returns the first item whose index equals position and skips items with a null index; e.g.
     * with indexes null, 1, 2 and position 2, it picks the third item.
     */
    private fun getTitle(): Menu? {
        var menu: Menu? = null
        for (item: Menu in preferences.getMenuArray()) {
            if (item.index != null) {
                if (item.index == position) {
                    menu = item
                    this.menu = menu
                    break
                }
            }
        }
        return menu
    }

    private fun initAdapter(array: ArrayList<History>) {
        success(true)
        adapter = HistoryAdapter(object : HistoryAdapter.Listener {
            override fun onSelect(position: Int) {
                // The tapped row's position is passed on so the detail screen can find its entry.
                addFragment(HistoryDetail(), position, 0)
            }

            override fun onGallery(position: Int, type: Int) {
                // Always opens with 0, 0, whichever entry or type was tapped.
                addFragment(HistoryGalleryFragment(), 0, 0)
            }
        }, array, menu!!, requireContext())
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    /**
     * The position argument is not used in the request; the body holds only API_PARAMETER and the
     * current language.
     */
    private fun getData(position: Int) {
        try {
            client.getDataHistory(
                getJsonObject(
                    API_PARAMETER,
                    getCurrentLanguage()
                )
            )
                .enqueue(object : Callback<ArrayList<History>> {
                    override fun onFailure(call: Call<ArrayList<History>>, t: Throwable) {
                        Log.e(TAG, t.message)
                        success(false)
                    }

                    override fun onResponse(
                        call: Call<ArrayList<History>>,
                        response: Response<ArrayList<History>>
                    ) {
                        // The reply can arrive after the fragment is detached; without this guard,
                        // requireContext in initAdapter would throw.
                        if (!isAdded) return
                        if (response.isSuccessful) {
                            // A successful response with an empty body would throw here.
                            preferences.putHistoryArray(response.body()!!)
                            initAdapter(preferences.getHistoryArray())
                        } else {
                            success(false)
                        }
                    }
                })
        } catch (e: IOException) {
            Log.e(TAG, e.message)
            success(false)
        }
    }

    private lateinit var title: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorWrap: LinearLayout
    private lateinit var adapter: HistoryAdapter
    private lateinit var back: ImageView

    companion object {
        private val TAG: String = HistoryFragment::class.java.simpleName
        private const val API_PARAMETER = "history"
        /**
         * One lazily created client is shared by every instance and is built on the first getData.
         */
        val client by lazy { RetrofitClient.create() }
    }
}
