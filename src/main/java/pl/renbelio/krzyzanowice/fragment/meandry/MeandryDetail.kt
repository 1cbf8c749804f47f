/*
 * Shows one Meandry record in detail. The record is found by id in the array stored in
 * preferences, using the position passed in through onShown, and init then fills the layout with
 * its name, banner, description, address and coordinates. The gallery, description web view,
 * contact, location and map sections appear only when their fields are non-null. A system back
 * press or a tap on the back arrow removes the fragment. onShown must run before onCreate, because
 * onCreate looks up the record by position and requires a match.
 */
package pl.renbelio.krzyzanowice.fragment.meandry

import android.annotation.SuppressLint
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
import pl.renbelio.krzyzanowice.model.Meandry
import pl.renbelio.krzyzanowice.utils.Events

class MeandryDetail: BaseFragment(){
    private val layout: Int = R.layout.fragment_detail
    override fun getLayout(): Int {
        return layout
    }

    /**
     * Stores the position, which onCreate later compares with Meandry.id. The id argument is
     * ignored.
     */
    override fun onShown(position: Int, id: Int) {
        Log.e(TAG, position.toString())
        this.position = position
    }

    private lateinit var data: Meandry
    private var position: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fragment is the lifecycle owner, so the callback is active only while the fragment
        // is started and is dropped when it is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@MeandryDetail)
            }
        })
        // Requires that a record was found. If position is still -1 or matches no stored id, this
        // throws.
        data = getObject()!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)
    }

    private lateinit var title: TextView
    private lateinit var back: ImageView
    private lateinit var name: TextView
    private lateinit var image: ImageView
    private lateinit var gallery: ImageView
    private lateinit var webView: WebView

    companion object {
        private val TAG = MeandryDetail::class.java.simpleName
    }

    @SuppressLint("SetTextI18n")
    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_detail_title)
        // Names longer than 40 characters are cut for the header. A 50-character name shows its
        // first 40 characters plus "...", 43 in all. The name field below gets the full text.
        title.text = "${if (data.name!!.length > 40) data.name!!.take(40) + "..." else data.name!!}"
        back = view.findViewById(R.id.fragment_detail_back)
        back.setOnClickListener { getMainActivity()!!.onBackPressed() }
        name = view.findViewById(R.id.fragment_detail_name)
        name.text = data.name
        image = view.findViewById(R.id.fragment_detail_image)
        gallery = view.findViewById(R.id.fragment_detail_gallery)
        webView = view.findViewById(R.id.fragment_detail_web_view)

        loadImage(data.banner!!, image)

        if(data.gallery != null){
            gallery.visibility = View.VISIBLE
            gallery.setOnClickListener {
                val intent = Intent(requireContext(), GalleryActivity::class.java)
                intent.putExtra("position", data.gallery)
                startActivity(intent)
            }
        }
        if(data.desc != null){
            initWebView(webView, getMainActivity()!!, data.desc!!)
        }
        if(data.address != null){
            requireView().findViewById<TextView>(R.id.fragment_detail_contact).visibility = View.VISIBLE
        }
        if(data.address != null){
            val wrapLocation = requireView().findViewById<LinearLayout>(R.id.fragment_detail_location_wrap)
            wrapLocation.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_location).text = data.address

            wrapLocation.setOnClickListener {
                // Navigation needs both coordinates, and without them the tap does nothing. They
                // are joined as "lat, lng", so 50.1 and 17.9 become "50.1, 17.9".
                if (data.latitude != null && data.longitude != null){
                    Events.openGoogleNav(requireContext(), "${data.latitude}, ${data.longitude}")
                }
            }
        }
        if(data.latitude != null && data.longitude != null){
            val showMap = requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map)
            showMap.visibility = View.VISIBLE
            showMap.setOnClickListener {
                // The record id is passed as both arguments to addFragment.
                addFragment(MapMeandryDetailFragment(), data.id!!, data.id!!)
            }
        }
    }

    /**
     * Scans the stored array in order and returns the first record whose non-null id equals
     * position. Returns null if nothing matches or the array is empty.
     */
    private fun getObject(): Meandry?{
        var item: Meandry? = null
        preferences.getMeandryArray().forEach {
            if(it.id != null && it.id == position){
                item = it
                return item
            }
        }
        return item
    }
}
