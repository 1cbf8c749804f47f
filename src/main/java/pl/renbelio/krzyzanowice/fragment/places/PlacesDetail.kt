/*
 * Shows the detail screen for one place. onShown stores a position, onCreate looks up the stored
 * Places entry whose id equals that position, and onViewCreated fills the title, name, banner,
 * description and optional controls from it. onShown must therefore run before onCreate; otherwise
 * position is still -1 and the lookup fails. Each optional section becomes visible only when its
 * field is non-null. Back presses remove this fragment.
 */
package pl.renbelio.krzyzanowice.fragment.places

import android.app.AlertDialog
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
import pl.renbelio.krzyzanowice.model.Places
import pl.renbelio.krzyzanowice.utils.Events

class PlacesDetail : BaseFragment() {
    override fun getLayout(): Int = R.layout.fragment_detail
    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    /**
     * Stays -1 until onShown sets it. getObject compares it against place ids.
     */
    private var position: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle and enabled from the start, so back
        // removes this fragment instead of running the default handling.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@PlacesDetail)
                }
            },
        )
        // Throws if no stored place has an id equal to position. From here on, data is assumed
        // non-null.
        data = getObject()!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_detail_title)

        // A 45-character name shows its first 40 characters plus "...", 43 in all. The name view
        // below gets the full text.
        title.text = if (data!!.name!!.length > 40) data!!.name!!.take(40) + "..." else data!!.name

        back = view.findViewById(R.id.fragment_detail_back)
        // The back icon goes through the activity's onBackPressed rather than removing the
        // fragment directly.
        back.setOnClickListener { getMainActivity()!!.onBackPressed() }

        name = view.findViewById(R.id.fragment_detail_name)
        name.text = data!!.name
        image = view.findViewById(R.id.fragment_detail_image)
        gallery = view.findViewById(R.id.fragment_detail_gallery)
        webView = view.findViewById(R.id.fragment_detail_web_view)

        // A banner is required; a place without one throws here.
        loadImage(data!!.banner!!, image)
        if (data!!.gallery != null) {
            gallery.visibility = View.VISIBLE
            gallery.setOnClickListener {
                val i = Intent(requireContext(), GalleryActivity::class.java)
                // The place's gallery value is sent to GalleryActivity under the "position" extra.
                i.putExtra("position", data!!.gallery)
                startActivity(i)
            }
        }
        if (data!!.desc != null) initWebView(webView, getMainActivity()!!, data!!.desc!!)
        // The contact header appears if either an address or a website exists.
        if (data!!.address != null || data!!.www != null) {
            requireView().findViewById<TextView>(R.id.fragment_detail_contact).visibility = View.VISIBLE
        }
        if (data!!.address != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_location_wrap).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_location).text = data!!.address
            // The address row stays clickable without coordinates, but a tap does nothing unless
            // both are set. It then navigates to "lat, lng".
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_location_wrap).setOnClickListener {
                if (data!!.latitude != null && data!!.longitude != null) {
                    Events.openGoogleNav(requireContext(), "${data!!.latitude}, ${data!!.longitude}")
                }
            }
        }
        if (data!!.www != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_www_wrap).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_www).text = data!!.www
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_www_wrap).setOnClickListener { Events.openURL(data!!.www!!, requireContext()) }
        }
        // The map button appears only when both coordinates exist.
        if (data!!.latitude != null && data!!.longitude != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map).setOnClickListener {
                // The place id is passed as both position and id.
                addFragment(
                    MapPlacesDetailFragment(),
                    data!!.id!!,
                    data!!.id!!,
                )
            }
        }
    }

    // Finds the stored place whose id matches the shown position
    private fun getObject(): Places? {
        // Scans linearly, skips entries with a null id and returns the first match.
        for (data in preferences.getPlacesArray()) data.run {
            if (id != null && id!! == this@PlacesDetail.position) return data
        }
        return null
    }

    /**
     * Null until onCreate assigns it. init dereferences it without checks.
     */
    private var data: Places? = null

    private lateinit var back: ImageView
    private lateinit var title: TextView
    private lateinit var name: TextView
    private lateinit var image: ImageView
    private lateinit var gallery: ImageView
    private lateinit var webView: WebView
    private var dialogCall: AlertDialog? = null

    companion object {
        private val TAG = PlacesDetail::class.java.simpleName
    }
}
