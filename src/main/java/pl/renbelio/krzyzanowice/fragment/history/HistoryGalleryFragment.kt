/*
 * Shows a gallery list in a three-column grid and opens a tapped image in ActivitySingleImage with
 * its url, name and author as extras. When the view is created, the fragment fetches the list over
 * the network if one is available, otherwise it shows the copy stored in preferences, and
 * otherwise it shows the error view. A successful fetch is written to preferences first and then
 * read back for display, so later offline visits can use it. Back presses, from the system or the
 * on-screen back icon, remove the fragment.
 */
package pl.renbelio.krzyzanowice.fragment.history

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
import pl.renbelio.krzyzanowice.model.HistoryGallery
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import pl.renbelio.krzyzanowice.utils.GridDecoration
import pl.renbelio.krzyzanowice.utils.ViewUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryGalleryFragment: BaseFragment() {

    private val layout: Int = R.layout.fragment_list

    override fun getLayout(): Int {
        return layout
    }

    private var menu: Menu? = null

    /**
     * Only logs the position at error level; id is not used.
     */
    override fun onShown(position: Int, id: Int) {
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this as owner ties the callback to the fragment's lifecycle, so it only
        // intercepts back presses while the fragment is started and is removed when it is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@HistoryGalleryFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        // The order matters: network first, then a non-empty cache, then the error view. The !!
        // throws if the fragment has no main activity.
        if (AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!)) {
            getData()
        } else if (preferences.getHistoryGalleryArray().isNotEmpty()) {
            initAdapter(preferences.getHistoryGalleryArray())
        } else {
            success(false)
        }
    }

    /**
     * init assigns these views on each onViewCreated before any of them is used.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var title: TextView
    private lateinit var adapter: HistoryGalleryAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var errorWrap: LinearLayout
    private lateinit var back: ImageView

    companion object {

        private val TAG: String = HistoryGalleryFragment::class.java.simpleName
        /**
         * Sent to getJsonObject together with the current language to build the request argument.
         */
        private const val API_PARAMETER = "history_gallery"

        /**
         * Lives in the companion, so every instance shares one client, built on first use.
         */
        val client by lazy { RetrofitClient.create() }

    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
        title.text = getString(R.string.list_gallery)
        progressBar = view.findViewById(R.id.fragment_list_progress_bar)
        recyclerView = view.findViewById(R.id.fragment_list_rv)
        errorWrap = view.findViewById(R.id.fragment_list_error_wrap)
        back = view.findViewById(R.id.fragment_list_back)

        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Goes through the activity's back handling, so the dispatcher callback registered
                // in onCreate removes this fragment.
                getMainActivity()!!.onBackPressed()
            }
        })
    }

    /**
     * The progress bar is hidden in both cases; only the error wrap's visibility depends on the
     * flag.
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
     * Reached from the offline cache path and after a successful fetch.
     */
    private fun initAdapter(array: ArrayList<HistoryGallery>) {

        success(true)

        val listener = object : HistoryGalleryAdapter.Listener {
            override fun onSelect(url: String, name: String, author: String) {
                val intent = Intent(requireContext(), ActivitySingleImage::class.java)
                intent.putExtra("url", url)
                intent.putExtra("name", name)
                intent.putExtra("author", author)
                startActivity(intent)
            }
        }

        adapter = HistoryGalleryAdapter(listener, array, requireContext())
        // Three columns per row.
        val gridLayoutManager = GridLayoutManager(requireContext(), 3)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        // 8 dp is converted to pixels before being used as the spacing.
        val gridDecoration = GridDecoration(ViewUtil.dp2px(8f))
        recyclerView.addItemDecoration(gridDecoration)
    }

    private fun getData() {
        try {
            client.getDataHistoryGallery(getJsonObject(API_PARAMETER, getCurrentLanguage()))
                .enqueue(object : Callback<ArrayList<HistoryGallery>> {
                    override fun onResponse(
                        call: Call<ArrayList<HistoryGallery>>,
                        response: Response<ArrayList<HistoryGallery>>
                    ) {
                        // The response can arrive after the fragment is detached, and
                        // requireContext inside initAdapter would then throw.
                        if (!isAdded) return
                        if (response.isSuccessful) {
                            // The !! throws if a successful response has no body. The list shown
                            // is the one read back from preferences, not the raw response.
                            preferences.putHistoryGalleryArray(response.body()!!)
                            initAdapter(preferences.getHistoryGalleryArray())
                        } else {
                            success(false)
                        }
                    }

                    // Network or conversion errors land here and show the error view.
                    override fun onFailure(call: Call<ArrayList<HistoryGallery>>, t: Throwable) {
                        Log.e(TAG, t.message)
                        success(false)
                    }

                })
        } catch (e: IOException) {
            // Catches IOException thrown while building or enqueuing the call. Errors from the
            // request itself arrive later through onFailure.
            Log.e(TAG, e.message)
            success(false)
        }
    }
}
