/*
 * Shows a list of fauna entries fetched from the server for the current language. Once the view
 * exists, init sets the header title from the menu entry whose index equals the position stored by
 * onShown and wires the back arrow. getData then enqueues an asynchronous request whose callback
 * either caches the list in preferences and builds the adapter, or hides the progress bar and
 * shows the error panel. The menu entry found by getTitle is kept in a lateinit field that the
 * adapter needs, so init must run before initAdapter. System back presses remove this fragment.
 */
package pl.renbelio.krzyzanowice.fragment.fauna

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
import pl.renbelio.krzyzanowice.model.Fauna
import pl.renbelio.krzyzanowice.model.Menu

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FaunaFragment : BaseFragment() {

    override fun getLayout() = R.layout.fragment_list
    /**
     * Until onShown runs, getTitle can match only a menu entry whose index is -1.
     */
    private var position = -1
    /**
     * Assigned only inside getTitle. initAdapter can read it because onViewCreated calls init
     * before getData starts the request.
     */
    private lateinit var menu: Menu

    override fun onShown(position: Int, id: Int) {
        // getTitle matches menu entries against position, so init needs onShown to have run with
        // an index present in menuArray, or the !! in init throws.
        this.position = position
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With this fragment as the lifecycle owner, the callback is active only while the
        // fragment is started and is dropped when it is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@FaunaFragment)
                }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        getData()
    }

    private fun init() {
        requireView().findViewById<TextView>(R.id.fragment_list_title).text = getTitle()!!.name
        // The back arrow goes through the activity's onBackPressed rather than calling
        // removeFragment directly.
        requireView().findViewById<ImageView>(R.id.fragment_list_back).setOnClickListener {
            getMainActivity()!!.onBackPressed()
        }
    }

    /**
     * Scans the menu array and returns the first entry whose index equals position, caching it in
     * menu. For example, with entries indexed 0, 1 and 2 and position 1, the second entry is
     * returned. If nothing matches, it returns null and leaves menu untouched.
     */
    private fun getTitle(): Menu? {
        preferences.getMenuArray().forEach {
            if (it.index == position) {
                menu = it
                return it
            }
        }
        return null
    }

    /**
     * Both branches hide the progress bar. The flag only decides whether the error panel is shown.
     */
    private fun success(success: Boolean) {
        if (success) {
            requireView().findViewById<ProgressBar>(R.id.fragment_list_progress_bar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.fragment_list_error_wrap).visibility = View.GONE
        } else {
            requireView().findViewById<ProgressBar>(R.id.fragment_list_progress_bar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.fragment_list_error_wrap).visibility = View.VISIBLE
        }
    }

    private fun initAdapter(array: ArrayList<Fauna>) {
        success(true)
        adapter = FaunaAdapter(object : FaunaAdapter.Listener {
            override fun onSelect(index: Int) {
                // onGallery passes type as the fragment index and does not forward the
                // item index.
                addFragment(FaunaDetail(), index, 0)
            }

            override fun onGallery(index: Int, type: Int) {
                addFragment(FaunaGalleryFragment(), type, 0)
            }
        }, array, menu, requireContext())
        // Vertical and not reversed, so the first item is at the top.
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.fragment_list_rv).layoutManager = manager
        // Tells RecyclerView that adapter changes will not resize the list itself, so it can skip
        // full relayouts.
        requireView().findViewById<RecyclerView>(R.id.fragment_list_rv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.fragment_list_rv).adapter = adapter
    }

    /**
     * The request body is built from the "fauna" parameter and the current language. Results
     * arrive later on the callback, not as a return value.
     */
    private fun getData() {
        try {
            client.getDataFauna(getJsonObject(API_PARAMETER, getCurrentLanguage()))
                .enqueue(object : Callback<ArrayList<Fauna>> {
                    override fun onResponse(
                        call: Call<ArrayList<Fauna>>,
                        response: Response<ArrayList<Fauna>>
                    ) {
                        // The response can arrive after the fragment is detached. Returning early
                        // keeps requireView and requireContext from throwing
                        // IllegalStateException.
                        if (!isAdded) return
                        // isSuccessful covers HTTP 200 to 299. Any other status shows the error
                        // panel.
                        if (response.isSuccessful) {
                            // The list is cached before the adapter is built from the same body.
                            preferences.putFaunaArray(response.body()!!)
                            initAdapter(response.body()!!)
                        } else {
                            success(false)
                        }
                    }

                    override fun onFailure(call: Call<ArrayList<Fauna>>, t: Throwable) {
                        if (!isAdded) return
                        Log.e(TAG, t.message)
                        success(false)
                    }
                })
        } catch (e: IOException) {
            // Handles an IOException thrown while building or enqueueing the request. Failures
            // during the call itself are delivered to onFailure instead.
            Log.e(TAG, e.message)
            success(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the menu entry for the current position, so the title follows any position set
        // by onShown while the fragment was paused.
        init()
    }

    private lateinit var adapter: FaunaAdapter

    companion object {
        private const val API_PARAMETER = "fauna"
        /**
         * Lives in the companion object, so one client is created on first access and shared by
         * every instance.
         */
        val client: RetrofitClient by lazy {
            RetrofitClient.create()
        }
        private val TAG = FaunaFragment::class.java.simpleName

    }

}
