/*
 * Shows the detail screen for one monument. onShown stores a position, onCreate picks the
 * Monuments record from preferences whose id equals that position, and init fills the layout from
 * it. onShown must therefore run before onCreate: otherwise position is still -1, getObject
 * returns null and the !! throws. Each optional field (gallery, desc, address, phone, coordinates)
 * reveals its own section only when it is non-null, and tapping the phone opens a custom dialog
 * that requests CALL_PHONE through Dexter before dialing.
 */
package pl.renbelio.krzyzanowice.fragment.monuments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.model.Monuments
import pl.renbelio.krzyzanowice.utils.Events

class MonumentsDetail : BaseFragment() {
    /**
     * Stays -1 until onShown runs, and getObject matches monument ids against it.
     */
    private var position: Int = -1
    private lateinit var data: Monuments
    private val layout: Int = R.layout.fragment_detail

    override fun getLayout(): Int = layout

    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, "$position")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the callback is dropped when the
        // fragment is destroyed. Being enabled, it handles back presses itself instead of the
        // activity's default behaviour.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@MonumentsDetail)
            }
        })

        // Fails with a NullPointerException if no stored monument has an id equal to position.
        data = getObject()!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_detail_title)
        // Titles longer than 40 characters are cut: a 50-character name becomes its first 40
        // characters plus "...", 43 in all. A name of exactly 40 characters is kept whole, and the
        // full name always appears in the name view below.
        title.text = if (data.name!!.length > 40) {
            "${data.name!!.take(40)}..."
        } else data.name

        back = view.findViewById(R.id.fragment_detail_back)
        back.setOnClickListener {
            getMainActivity()!!.onBackPressed()
        }

        name = view.findViewById(R.id.fragment_detail_name)
        name.text = data.name

        image = view.findViewById(R.id.fragment_detail_image)
        gallery = view.findViewById(R.id.fragment_detail_gallery)
        webView = view.findViewById(R.id.fragment_detail_web_view)

        loadImage(data.banner!!, image)

        if (data.gallery != null){
            gallery.visibility = View.VISIBLE
            gallery.setOnClickListener {
                val intent = Intent(requireContext(), GalleryActivity::class.java)
                // The gallery value is sent under the "position" extra key.
                intent.putExtra("position", data.gallery!!)
                startActivity(intent)
            }
        }

        if (data.desc != null) initWebView(webView, getMainActivity()!!, data.desc!!)

        // The contact header appears if at least one of address or phone is present, even when the
        // other is null.
        if (data.address != null || data.phone != null){
            requireView().findViewById<TextView>(R.id.fragment_detail_contact).visibility = View.VISIBLE
        }

        if (data.address != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_location_wrap).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_location).text = data.address

            // The row is clickable whenever an address exists, but it only starts navigation when
            // both coordinates are set, passed as "lat, lon"; otherwise the tap does nothing.
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_location_wrap).setOnClickListener {
                if (data.latitude != null && data.longitude != null) {
                    Events.openGoogleNav(requireContext(), "${data.latitude}, ${data.longitude}")
                }
            }
        }

        if (data.phone != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_phone_wrap).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_phone).text = data.phone

            requireView().findViewById<LinearLayout>(R.id.fragment_detail_phone_wrap).setOnClickListener {
                showCallDialog(data.phone!!)
            }
        }

        // The map button needs both coordinates, independent of whether an address exists.
        if (data.latitude != null && data.longitude != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map).visibility = View.VISIBLE

            requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map).setOnClickListener {
                // The monument id is passed as both the position and the id.
                addFragment(MapMonumentsDetailFragment(), data.id!!, data.id!!)
            }
        }
    }

    private fun getObject(): Monuments? {
        for (data in preferences.getMonumentsArray()) {
            // Entries with a null id are skipped, and the first matching entry is returned.
            if (data.id != null) if (data.id == position) return data
        }
        return null
    }

    private fun showCallDialog(number: String) {
        // The dialog is not cancelable, so only the close button dismisses it. That button reaches
        // the dialog through dialogCall, which is assigned below before any click can happen.
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_call, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        dialogView.findViewById<TextView>(R.id.dialog_call_number).text = number

        dialogView.findViewById<Button>(R.id.dialog_call_button_close).setOnClickListener {
            dialogCall!!.dismiss()
        }

        dialogView.findViewById<Button>(R.id.dialog_call_button_call).setOnClickListener {
            // Both the granted and the denied branch call makeCall. On a rationale request the
            // token continues, so the permission request goes on instead of stalling.
            Dexter.withContext(context)
                .withPermission(android.Manifest.permission.CALL_PHONE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        Log.e("Permission", "Granted")
                        Events.makeCall(requireContext(), number)
                    }
                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        Log.e("Permission", "Denied")
                        Events.makeCall(requireContext(), number)
                    }
                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest?,
                        token: PermissionToken?
                    ) {
                        Log.e("Permission", "RationaleShouldBeShown")
                        token?.continuePermissionRequest()
                    }
                }).check()
        }

        dialogCall = dialogBuilder.create()
        dialogCall!!.show()
    }

    private lateinit var title: TextView
    private lateinit var name: TextView
    private lateinit var back: ImageView
    private lateinit var image: ImageView
    private lateinit var gallery: ImageView
    private lateinit var webView: WebView
    /**
     * Holds the call dialog most recently created by showCallDialog; each call replaces it.
     */
    private var dialogCall: AlertDialog? = null

    companion object {
        private val TAG: String = MonumentsDetail::class.java.simpleName
    }
}
