/*
 * Displays the historical gallery list in a three-column grid. The data comes from the server when
 * a network is available, and otherwise from the copy cached in preferences. onShown records the
 * menu position. init uses that position to find the matching Menu for the title, and the lookup
 * also fills the menu field that initAdapter passes to the adapter, so init must run before any
 * adapter is built. getData sends a request through the shared Retrofit client, caches a
 * successful body and builds the adapter from that cache. Request failures and an empty offline
 * cache show the error view, and tapping a tile opens ActivitySingleImage with that tile's url,
 * name and author.
 */
package pl.renbelio.krzyzanowice.fragment.historyGallery

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.IOException

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.base.RetrofitClient
import pl.renbelio.krzyzanowice.gallery.ActivitySingleImage
import pl.renbelio.krzyzanowice.model.HistoricalGallery
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import pl.renbelio.krzyzanowice.utils.GridDecoration
import pl.renbelio.krzyzanowice.utils.ViewUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryGalleryFragment : BaseFragment() {
    private lateinit var menu: Menu
    /**
     * Holds -1 until onShown supplies a value; getTitle compares it with each Menu.index.
     */
    private var position: Int = -1
    override fun getLayout(): Int = layout
    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(
            TAG,
            position.toString()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is registered with this fragment as its lifecycle owner, so back presses
        // remove this fragment only while the fragment is at least started.
        activity?.onBackPressedDispatcher?. addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@HistoryGalleryFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)
        val network = AvailableNetwork()
        // When online, fresh data is fetched. When offline, the cached array is used, or the error
        // view is shown if nothing has been cached yet.
        if (network.verifyAvailableNetwork(getMainActivity()!!)) {
            getData(position)
        } else {
            if (preferences.getHistoricalGalleryArray().isNotEmpty()) {
                initAdapter(preferences.getHistoricalGalleryArray())
            } else {
                success(false)
            }
        }
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
        // getTitle also assigns menu as a side effect, and initAdapter depends on that field being
        // set.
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

    private fun getTitle(): Menu? {
        for (m in preferences.getMenuArray()) {
            // The first menu whose index equals position wins, and it is stored in menu before
            // being returned.
            if (m.index != null && m.index == position) {
                menu = m
                return menu
            }
        }
        return null
    }

    private fun initAdapter(array: ArrayList<HistoricalGallery>) {
        success(true)
        adapter = HistoryGalleryAdapter(
            object : HistoryGalleryAdapter.Listener {
                override fun onSelect(url: String, name: String, author: String) {
                    val intent = Intent(requireContext(), ActivitySingleImage::class.java)
                    intent.putExtra("url", url)
                    intent.putExtra("name", name)
                    intent.putExtra("author", author)
                    startActivity(intent)
                }
            }, array, menu, requireContext()
        )
        // Lays the tiles out in three columns with 8 dp spacing from GridDecoration.
        val layoutManager = GridLayoutManager(requireContext(), 3)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(GridDecoration(ViewUtil.dp2px(8f)))
    }

    private fun getData(position: Int) {
        try {

            val body = getJsonObject(API_PARAMETER, getCurrentLanguage())
            client.getDataHistoricalGallery(
                body
            ).enqueue(object : Callback<ArrayList<HistoricalGallery>> {
                override fun onResponse(
                    call: Call<ArrayList<HistoricalGallery>>,
                    response: Response<ArrayList<HistoricalGallery>>
                ) {
                    // The reply can arrive after the fragment has been detached. Returning early
                    // avoids calling requireContext or touching views on a detached fragment.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        // The body is saved first and then read back from preferences, so the list
                        // shown is the same one the offline path would later use.
                        preferences.putHistoricalGalleryArray(response.body()!!)
                        initAdapter(preferences.getHistoricalGalleryArray())
                    } else success(false)
                }

                override fun onFailure(
                    call: Call<ArrayList<HistoricalGallery>>,
                    throwable: Throwable
                ) {
                    Log.e(TAG, throwable.message)
                    success(false)
                }
            })

        } catch (e: IOException) {
            Log.e(TAG, e.message)
            success(false)
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var title: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorWrap: LinearLayout
    private lateinit var adapter: HistoryGalleryAdapter
    private lateinit var back: ImageView

    companion object {
        private val TAG = HistoryGalleryFragment::class.java.simpleName
        private const val API_PARAMETER = "historical_gallery"

        /**
         * Created on first use and shared by every instance of this fragment.
         */
        val client by lazy { RetrofitClient.create() }
    }
    private val layout = R.layout.fragment_list

}
