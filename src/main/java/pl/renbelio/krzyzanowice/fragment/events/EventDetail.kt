/*
 * Shows one stored event, looked up by the id passed in as position, and fills a detail screen
 * with it. onShown must set position before onCreate runs, because onCreate looks the event up by
 * that value and asserts the result non-null. init then fills the title, banner and description,
 * and reveals the date, address, contact, gallery and map rows only for fields that are non-null.
 * Each revealed row is wired to an action: navigation, share, a call dialog or the map fragment.
 * Both the back arrow and the system back press replace container ids with a new EventsFragment.
 */
package pl.renbelio.krzyzanowice.fragment.events

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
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
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.model.Event
import pl.renbelio.krzyzanowice.utils.Events
import pl.renbelio.krzyzanowice.base.BaseFragment

class EventDetail : BaseFragment() {

    /**
     * Holds the most recent dialog built by showCallDialog so its close button can dismiss it; it
     * stays null until the first call dialog opens.
     */
    internal var dialogCall: AlertDialog? = null
    private lateinit var image: ImageView
    private lateinit var name: TextView
    private lateinit var gallery: ImageView
    private lateinit var title: TextView
    private lateinit var back: ImageView
    private lateinit var webView: WebView

    companion object {

        private val TAG = EventDetail::class.java.simpleName

    }

    private lateinit var data: Event
    /**
     * Stays -1 until onShown runs, and getObject compares it against each Event.id.
     */
    private var position: Int = -1
    /**
     * Container id handed to replaceFragment when leaving for the events list.
     */
    private var ids: Int = -1

    override fun onShown(position: Int, ids: Int) {
        this.position = position
        this.ids = ids
        Log.e(TAG, position.toString())
    }

    override fun getLayout(): Int = R.layout.fragment_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws a NullPointerException if no stored event has an id equal to position, including
        // when onShown never ran and position is still -1.
        data = getObject()!!

        // The fragment is passed as the lifecycle owner, so the callback only intercepts back
        // presses while the fragment is started and is dropped when it is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    replaceFragment(ids, EventsFragment(), 0)
                }
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_detail_title)
        // A 50-character name shows its first 40 characters followed by "...", while a name of
        // exactly 40 characters is shown whole; the untruncated name still goes into the name view
        // below.
        title.text = if (data.name!!.length > 40) data.name!!.take(40) + "..." else data.name

        back = view.findViewById(R.id.fragment_detail_back)
        back.setOnClickListener {
            replaceFragment(ids, EventsFragment(), 0)
        }

        name = view.findViewById(R.id.fragment_detail_name)
        name.text = data.name
        image = view.findViewById(R.id.fragment_detail_image)
        gallery = view.findViewById(R.id.fragment_detail_gallery)
        webView = view.findViewById(R.id.fragment_detail_web_view)
        // banner is asserted non-null, so an event without one throws here.
        loadImage(data.banner!!, image)
        // The gallery value is sent to GalleryActivity under the "position" extra, and the icon
        // only appears when that value exists.
        if (data.gallery != null) {
            gallery.visibility = View.VISIBLE
            gallery.setOnClickListener {
                val intent = Intent(requireContext(), GalleryActivity::class.java)
                intent.putExtra("position", data.gallery)
                this.startActivity(intent)
            }
        }
        if (data.desc != null) {
            // The description is only rendered when present, and getMainActivity is asserted
            // non-null.
            initWebView(webView, getMainActivity()!!, data.desc!!)
        }

        // Unlike the rows below, this frame is made visible for every event.
        requireView().findViewById<FrameLayout>(R.id.fragment_detail_selector).visibility = View.VISIBLE

        if (data.startDate != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_calendar_wrap).visibility =
                View.VISIBLE
            // Each date is cut to its first ten characters, giving "start - end" when both exist
            // and only the start when endDate is null.
            requireView().findViewById<TextView>(R.id.fragment_detail_calendar).text =
                if (data.endDate != null) data.startDate!!.take(10) + " - " + data.endDate!!.take(
                    10
                )
                else data.startDate!!.take(10)
        }
        if (data.address != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_calendar_location_wrap).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_calendar_location).text =
                data.address
            // The address stays clickable even without coordinates, but navigation only opens when
            // both latitude and longitude are non-null, joined as "lat, lon".
            requireView().findViewById<TextView>(R.id.fragment_detail_calendar_location)
                .setOnClickListener {
                    if (data.latitude != null && data.longitude != null) {
                        Events.openGoogleNav(
                            requireContext(),
                            "${data.latitude}, ${data.longitude}"
                        )
                    }

                }
        }
        // The contact header appears if either an email or a phone number exists.
        if (data.email != null || data.phone != null) {
            requireView().findViewById<TextView>(R.id.fragment_detail_contact).visibility =
                View.VISIBLE
        }
        if (data.email != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_mail_wrap).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_mail).text = data.email
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_mail_wrap)
                .setOnClickListener {
                    Events.shareContent(requireContext(), data.email!!)
                }
        }
        if (data.phone != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_phone_wrap).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_detail_phone).text = data.phone
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_phone_wrap)
                .setOnClickListener {
                    showCallDialog(data.phone!!)
                }
        }
        if (data.latitude != null && data.longitude != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_show_map)
                .setOnClickListener {
                    // The event id is used for both addFragment arguments and is asserted
                    // non-null.
                    addFragment(MapEventDetailFragment(), data.id!!, data.id!!)
                }
        }
    }

    /**
     * Scans preferences.getEventsArray() in order and returns the first event whose id equals
     * position, or null when none matches or the array is empty.
     */
    private fun getObject(): Event? {

        for (data in preferences.getEventsArray()) {
            if (data.id == position) {
                return data
            }
        }

        return null
    }

    /**
     * Because the dialog is not cancelable, back presses and outside touches leave it open, and
     * only the close button dismisses it.
     */
    private fun showCallDialog(number: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val inflater: LayoutInflater = layoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_call, null)

        builder.setView(dialogLayout)
        builder.setCancelable(false)

        dialogLayout.findViewById<TextView>(R.id.dialog_call_number).text = number

        dialogLayout.findViewById<Button>(R.id.dialog_call_button_close).setOnClickListener {
            dialogCall!!.dismiss()
        }
        dialogLayout.findViewById<Button>(R.id.dialog_call_button_call).setOnClickListener {
            // Dexter checks CALL_PHONE, and both the granted and denied callbacks call
            // Events.makeCall, so the call action runs whatever the answer is.
            Dexter.withContext(context)
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(
                    object : PermissionListener {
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
                            // Continuing the token lets the system permission prompt appear
                            // without a rationale of its own.
                            token?.continuePermissionRequest()
                        }

                    }
                ).check()
        }

        // Each call replaces dialogCall with the new dialog, so the close button acts on the
        // latest one.
        dialogCall = builder.create()
        dialogCall!!.show()
    }

}
