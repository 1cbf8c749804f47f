/*
 * Shows a three-column grid of gallery images. When a network is available the images come from
 * the API; otherwise they come from lists cached in preferences. The type field, set from the
 * position passed to onShown, picks which items are kept and which cache is used: 0 for the fauna
 * array, 1 for the flora array. onViewCreated binds the views through init, then either calls
 * getData or reads the cache. Both paths end in initAdapter or in success(false). Tapping an image
 * opens ActivitySingleImage, and a back press removes this fragment.
 */
package pl.renbelio.krzyzanowice.fragment.fauna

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
import java.util.ArrayList

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.base.RetrofitClient
import pl.renbelio.krzyzanowice.gallery.ActivitySingleImage
import pl.renbelio.krzyzanowice.model.FaunaGallery
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import pl.renbelio.krzyzanowice.utils.GridDecoration
import pl.renbelio.krzyzanowice.utils.ViewUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FaunaGalleryFragment : BaseFragment() {

    override fun getLayout(): Int = R.layout.fragment_list

    /**
     * The onViewCreated branch reads this value, so it has to be set before the view is created.
     * If it stays at -1, no offline branch runs and the views stay as inflated. A fetch with -1
     * filters nothing in, so the error view is shown.
     */
    var type: Int = -1

    private lateinit var adapter: FaunaGalleryAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorWrap: LinearLayout
    private lateinit var title: TextView
    private lateinit var back: ImageView

    companion object {

        private const val API_PARAMETER = "fauna_gallery"
        private val TAG = FaunaGalleryFragment::class.java.simpleName
        /**
         * One lazily created client is shared by every instance of this fragment. It is built the
         * first time getData needs it.
         */
        private val client: RetrofitClient by lazy { RetrofitClient.create() }
    }

    override fun onShown(position: Int, id: Int) {

        type = position
        Log.e(TAG, "$position")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)

        val available = AvailableNetwork()

        // The network check only decides where the data comes from. The offline branches can show
        // only what an earlier successful fetch stored.
        if (available.verifyAvailableNetwork(getMainActivity()!!)) {
            getData()
        } else {
            if (type == 0 && preferences.getGalleryFaunaArray().isNotEmpty()) {
                initAdapter(preferences.getGalleryFaunaArray())
            } else if (type == 0 && preferences.getGalleryFaunaArray().isEmpty()) {
                success(false)
            } else if (type == 1 && preferences.getGalleryFloraArray().isNotEmpty()) {
                initAdapter(preferences.getGalleryFloraArray())
            } else if (type == 1 && preferences.getGalleryFloraArray().isEmpty()) {
                success(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is tied to this fragment's lifecycle, so it stops handling back presses
        // once the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@FaunaGalleryFragment)
                }
            })
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
        title.text = getString(R.string.list_gallery)
        progressBar = view.findViewById(R.id.fragment_list_progress_bar)
        recyclerView = view.findViewById(R.id.fragment_list_rv)
        errorWrap = view.findViewById(R.id.fragment_list_error_wrap)
        back = view.findViewById(R.id.fragment_list_back)
        back.setOnClickListener {
            // Going through the activity's onBackPressed lets the dispatcher callback from
            // onCreate remove this fragment.
            getMainActivity()!!.onBackPressed()
        }
    }

    /**
     * The progress bar is hidden in both cases. Only the error wrapper depends on the flag.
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
     * Each call builds a new adapter and adds another GridDecoration, so calling it twice on the
     * same view would stack the spacing.
     */
    private fun initAdapter(array: ArrayList<FaunaGallery>) {
        success(true)

        adapter = FaunaGalleryAdapter(object : FaunaGalleryAdapter.Listener {
            override fun onSelect(url: String, name: String, author: String) {
                val toActivity =
                    Intent(requireContext(), ActivitySingleImage::class.java)
                toActivity.putExtra("url", url)
                toActivity.putExtra("name", name)
                toActivity.putExtra("author", author)
                startActivity(toActivity)
            }
        }, array, this.requireContext())
        // The grid has three columns with 8dp spacing, converted to pixels by ViewUtil.dp2px.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(GridDecoration(ViewUtil.dp2px(8f)))
    }

    private fun getData() {
        try {
            // get data from api
            client.getDataFaunaGallery(
                getJsonObject(
                    API_PARAMETER,
                    getCurrentLanguage()
                )
            ).enqueue(object : Callback<ArrayList<FaunaGallery>> {
                override fun onResponse(
                    call: Call<ArrayList<FaunaGallery>>,
                    response: Response<ArrayList<FaunaGallery>>
                ) {
                    // A response can arrive after the fragment has been detached. Returning early
                    // avoids touching the context or the views once it is gone.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        val array = ArrayList<FaunaGallery>()

                        // Example: a body whose items have types 0, 1 and 0, with type 0, keeps
                        // two items and saves them as the fauna cache. The cache is written even
                        // when the filtered list is empty, so a later offline start shows the
                        // error view.
                        if (type == 0) {
                            array.addAll(response.body()!!.filter {
                                it.type == 0
                            })
                            preferences.putGalleryFaunaArray(array)
                        } else if (type == 1) {
                            array.addAll(response.body()!!.filter {
                                it.type == 1
                            })
                            preferences.putGalleryFloraArray(array)
                        }
                        if (array.size > 0) {
                            initAdapter(array)
                        } else {
                            success(false)
                        }
                    } else {
                        success(false)
                    }
                }

                // Network and conversion failures of the enqueued call land here rather than in
                // the catch below.
                override fun onFailure(call: Call<ArrayList<FaunaGallery>>, e: Throwable) {
                    Log.e(TAG, e.message)
                    success(false)
                }
            })
        } catch (io: IOException) {
            Log.e(TAG, io.message)
            success(false)
        }
    }
}
