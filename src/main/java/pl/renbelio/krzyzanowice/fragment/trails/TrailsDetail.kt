/*
 * Shows one trail's details. In onCreate it finds the Trails entry whose id equals the position
 * delivered through onShown, reading from the trails array cached in preferences. onViewCreated
 * then fills in the title, name, banner and description, and it reveals the gallery, address and
 * map controls only for fields that are present. Because the lookup runs in onCreate, onShown must
 * already have set position by then; otherwise position stays -1, and unless an id of -1 exists,
 * the !! on the lookup throws.
 */
package pl.renbelio.krzyzanowice.fragment.trails

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.model.Trails

class TrailsDetail: BaseFragment() {

    private lateinit var title: TextView
    private lateinit var name: TextView
    private lateinit var back: ImageView
    private lateinit var image: ImageView
    private lateinit var gallery: ImageView
    private lateinit var webView: WebView

    companion object {
        private val TAG = TrailsDetail::class.java.simpleName
    }

    /**
     * Set by onShown and matched against Trails.id in getObject; -1 means no position has been
     * delivered yet.
     */
    private var position = -1
    private lateinit var data: Trails
    private val layoutRes = R.layout.fragment_detail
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
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the callback is dropped when the
        // fragment is destroyed, and a back press while it is active removes this fragment.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@TrailsDetail)
            }
        })
        // data must be assigned here, before onViewCreated calls init, because init reads it
        // straight away.
        data = getObject()!!
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_detail_title)
        title.text = data.name
        back = view.findViewById(R.id.fragment_detail_back)
        back.setOnClickListener {
            getMainActivity()!!.onBackPressed()
        }
        name = view.findViewById(R.id.fragment_detail_name)
        name.text = data.name
        image = view.findViewById(R.id.fragment_detail_image)
        gallery = view.findViewById(R.id.fragment_detail_gallery)
        webView = view.findViewById(R.id.fragment_detail_web_view)

        // The banner is required, so a trail without one makes this throw.
        loadImage(data.banner!!, image)
        if (data.gallery != null) {
            gallery.visibility = View.VISIBLE
            gallery.setOnClickListener {
                val intent = Intent(requireContext(), GalleryActivity::class.java)
                // The gallery value is passed under the "position" extra for GalleryActivity to
                // read.
                intent.putExtra("position", data.gallery)
                startActivity(intent)
            }
        }

        if (data.desc != null) {
            initWebView(webView, getMainActivity()!!, data.desc!!)
        }

        if (data.address != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_location_wrap).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_location).text = data.address
        }

        // The map entry needs both coordinates; the trail id is passed as both addFragment
        // arguments.
        if (data.latitude != null && data.longitude != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map)
                .setOnClickListener {
                    addFragment(MapTrailsDetailFragment(), data.id!!, data.id!!)
                }
        }
    }

    /**
     * Scans the cached list in order and returns the first entry with a non-null id equal to
     * position, or null when nothing matches, including when the cache is empty.
     */
    private fun getObject(): Trails? {
        for (trails in preferences.getTrailsArray()) {
            if (trails.id != null && trails.id == position) {
                return trails
            }
        }
        return null
    }
}
