/*
 * Shows one gallery as a swipeable pager of images with a circle indicator. The gallery is chosen
 * by matching the "position" extra against each gallery's id. Online, getGallery fetches every
 * gallery through the shared Retrofit client, caches the whole list in preferences and passes each
 * matching gallery to setupSlider. Offline, the cached list is searched instead. setupSlider turns
 * the gallery's image field into paths with getImageArray, then either attaches a
 * GalleryHorizontalAdapter to the pager or shows the error layout in place of the progress bar.
 */
package pl.renbelio.krzyzanowice.gallery

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import com.viewpagerindicator.CirclePageIndicator
import java.io.IOException
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseActivity
import pl.renbelio.krzyzanowice.base.RetrofitClient
import pl.renbelio.krzyzanowice.model.Gallery
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GalleryActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any setupSlider call, and setupSlider relies on that order when
     * it sets the adapter.
     */
    private var galleryPagerView: ViewPager? = null
    /**
     * Holds the index of the page selected last, written by the indicator's listener.
     */
    private var currentPage: Int = 0
    /**
     * Assigned only in setupSlider's non-empty branch.
     */
    private lateinit var galleryHorizontalScrollViewAdapter: GalleryHorizontalAdapter
    lateinit var close: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        close = findViewById(R.id.close)
        close.setOnClickListener {
            onBackPressed()
        }

        galleryPagerView = findViewById(R.id.gallery_pager)

        // Holds the id as text and is compared with Gallery.id.toString(), so "7" selects the
        // gallery whose id is 7.
        val position: String = intent.getStringExtra("position")

        if (AvailableNetwork().verifyAvailableNetwork(this)) {
            getGallery(position)
        } else {
            if (preferences.getGalleryArray().isNotEmpty()) {
                (preferences.getGalleryArray()).forEach {
                    // If no id matches, neither the slider nor the error view appears and the
                    // progress bar stays visible. If several ids match, each one rebuilds the
                    // slider and the last one is what stays.
                    if (position == it.id.toString()) {
                        setupSlider(it)
                    }
                }
            } else {
                findViewById<ProgressBar>(R.id.activity_gallery_progress_bar).visibility = View.GONE
                findViewById<LinearLayout>(R.id.activity_gallery_error_wrap).visibility = View.VISIBLE
            }
        }
    }

    // Call rest api to get gallery data
    private fun getGallery(position: String) {
        try {
            // The request is built from "gallery" and the current language. enqueue runs it off
            // the main thread, and Retrofit on Android delivers the callbacks on the main thread,
            // so they can touch views.
            client.getDataGallery(getJsonObject(API_PARAMETER, getCurrentLanguage())).enqueue(object : Callback<ArrayList<Gallery>> {
                override fun onResponse(call: Call<ArrayList<Gallery>>, response: Response<ArrayList<Gallery>>) {
                    if (response.isSuccessful) {
                        run {
                            // Caches the full list before matching, so a later offline visit can
                            // find any gallery, not just this one.
                            preferences.putGalleryArray(response.body()!!)

                            response.body()!!.forEach {
                                Log.e(TAG, it.id.toString())
                                if (position == it.id.toString()) {
                                    setupSlider(it)
                                }
                            }
                        }
                    } else {
                        findViewById<ProgressBar>(R.id.activity_gallery_progress_bar).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.activity_gallery_error_wrap).visibility = View.VISIBLE
                    }
                }

                // Called for transport failures, for example no connection or a timeout, as
                // opposed to HTTP error codes.
                override fun onFailure(call: Call<ArrayList<Gallery>>, t: Throwable) {
                    Log.e(TAG, t.message)
                    findViewById<ProgressBar>(R.id.activity_gallery_progress_bar).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.activity_gallery_error_wrap).visibility = View.VISIBLE
                }
            })
        }catch (e: IOException){
            Log.e(TAG, e.message)
            findViewById<ProgressBar>(R.id.activity_gallery_progress_bar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.activity_gallery_error_wrap).visibility = View.VISIBLE
        }
    }

    private fun setupSlider(galleries: Gallery) {
        try {
            val imageDataArray = getImageArray(galleries)

            imageDataArray.forEach {
                Log.e(TAG, it)
            }

            // A gallery whose image field holds no usable paths ends on the error view.
            if (imageDataArray.size == 0){
                findViewById<ProgressBar>(R.id.activity_gallery_progress_bar).visibility = View.GONE
                findViewById<LinearLayout>(R.id.activity_gallery_error_wrap).visibility = View.VISIBLE
            }else{
                findViewById<ProgressBar>(R.id.activity_gallery_progress_bar).visibility = View.GONE
                findViewById<LinearLayout>(R.id.activity_gallery_error_wrap).visibility = View.GONE
                findViewById<ViewPager>(R.id.gallery_pager).visibility = View.VISIBLE

                // A new adapter is built on each call, so a later call replaces the pages
                // entirely.
                galleryHorizontalScrollViewAdapter = GalleryHorizontalAdapter(imageDataArray, applicationContext)
                galleryPagerView!!.adapter = galleryHorizontalScrollViewAdapter

                val indicator = findViewById<CirclePageIndicator>(R.id.gallery_indicator)
                // The indicator is bound after the adapter is set, so it reads the final page
                // count.
                indicator.setViewPager(galleryPagerView)

                val density = resources.displayMetrics.density
                // Sets a 5 dp radius in pixels, for example 10 px at density 2.0.
                indicator.radius = 5 * density

                // Of the three listener methods, only onPageSelected does any work.
                indicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {

                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    override fun onPageSelected(position: Int) {
                        currentPage = position
                    }
                })
            }
        }catch (t: Throwable){
            // A gallery without its image field ends on the error view too.
            findViewById<ProgressBar>(R.id.activity_gallery_progress_bar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.activity_gallery_error_wrap).visibility = View.VISIBLE
        }
    }

    // Get all images for this gallery
    private fun getImageArray(it: Gallery): ArrayList<String> {
        // Splits the image field on ';' and keeps the first occurrence of each path in order.
        // Single-space and blank entries are then dropped, so "a.jpg;b.jpg;a.jpg; " becomes
        // ["a.jpg", "b.jpg"].
        val list: ArrayList<String> = arrayListOf()
        val imagesList = it.image!!.split(";").distinct()
        for (i in 0 until imagesList.distinct().size) {
            if (imagesList[i] != "" && imagesList[i] != " ") {
                if (imagesList[i].isNotEmpty()) {
                    list.add(imagesList[i])
                }
            }
        }
        return list
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        /**
         * One Retrofit client is shared by all instances and is created on first use.
         */
        val client by lazy {  RetrofitClient.create() }
        private val TAG = GalleryActivity::class.java.simpleName
        private const val API_PARAMETER = "gallery"
    }
}
