/*
 * Shows one menu entry's details: name, an HTML description in a web view, place name and address,
 * website, phone, email and social icons. The entry is the one from preferences.getMenuArray()
 * whose index equals the position passed to onShown. getObject() repeats that lookup on every
 * call, including inside click handlers, and each caller asserts a match with !!, so onShown has
 * to run before the view is set up. Phone taps open a confirmation dialog that asks for CALL_PHONE
 * through Dexter before handing the number to Events.makeCall.
 */
package pl.renbelio.krzyzanowice.fragment.about

import android.Manifest
import android.app.AlertDialog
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
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.Events

class AboutFragment: BaseFragment() {

    /**
     * Stays -1 until onShown runs, so getObject() finds nothing unless some entry's index is -1.
     */
    private var position = -1
    /**
     * Written by getObject() on each match, but every lookup still scans the whole preferences
     * array again.
     */
    private var menu: Menu? = null
    private val layout = R.layout.fragment_about

    private lateinit var title: TextView
    private lateinit var back: ImageView
    internal var dialogCall: AlertDialog? = null

    companion object{

        private val TAG: String = AboutFragment::class.java.simpleName

    }

    override fun getLayout() = layout

    /**
     * Only the position is kept; the id argument is ignored.
     */
    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing this as the lifecycle owner ties the enabled callback to the fragment, so it
        // takes back presses only while the fragment is started and is dropped when the fragment
        // is destroyed.
        super.onCreate(savedInstanceState)
        //Add back listener
        activity?.onBackPressedDispatcher?.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    removeFragment(this@AboutFragment)
                }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first, filling the title, text fields and web view before the click handlers are
        // wired.
        init(view)

        // The string "0" counts as having no link; for example, facebook = "0" hides the icon with
        // GONE and no listener is attached.
        if(getObject()!!.facebook != null && getObject()!!.facebook != "0") {
            requireView().findViewById<ImageView>(R.id.fragment_about_facebook).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    // The URL is looked up again at click time, through the position current at
                    // that moment.
                    Events.openURL(getObject()!!.facebook!!, requireContext())
                }
            })
        } else {
            requireView().findViewById<ImageView>(R.id.fragment_about_facebook).visibility = View.GONE
        }

        if(getObject()!!.twitter != null && getObject()!!.twitter != "0") {
            requireView().findViewById<ImageView>(R.id.fragment_about_twitter).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    Events.openURL(getObject()!!.twitter!!, requireContext())
                }
            })
        } else {
            requireView().findViewById<ImageView>(R.id.fragment_about_twitter).visibility = View.GONE
        }

        if(getObject()!!.instagram != null && getObject()!!.instagram != "0") {
            requireView().findViewById<ImageView>(R.id.fragment_about_instagram).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    Events.openURL(getObject()!!.instagram!!, requireContext())
                }
            })
        } else {
            requireView().findViewById<ImageView>(R.id.fragment_about_instagram).visibility = View.GONE
        }

        //Go to Navigation
        requireView().findViewById<LinearLayout>(R.id.fragment_about_click_nav).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // The coordinates string goes to Events.openGoogleNav unchanged.
                Events.openGoogleNav(requireContext(), getObject()!!.coordinates!!)
            }
        })

        //Go to WWW
        requireView().findViewById<LinearLayout>(R.id.fragment_about_click_www).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                Events.openURL(getObject()!!.url!!, requireContext())
            }
        })

        //Make call
        requireView().findViewById<LinearLayout>(R.id.fragment_about_click_phone).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // The number is read at click time and also shown in the dialog's text field.
                showCallDialog(getObject()!!.phone!!)
            }
        })

        //Send email
        requireView().findViewById<LinearLayout>(R.id.fragment_about_click_email).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // The email address goes to Events.shareContent.
                Events.shareContent(requireContext(), getObject()!!.email!!)
            }
        })

    }

    /**
     * Called from onViewCreated, where requireView() returns the same view as the parameter, so
     * both lookup styles reach the same layout.
     */
    private fun init(view: View){
        title = view.findViewById(R.id.fragment_about_title)
        title.text = getObject()!!.name

        requireView().findViewById<TextView>(R.id.fragment_about_name).text = getObject()!!.name

        // With a null description the web view keeps whatever the layout defines.
        if(getObject()!!.desc != null) {
            val webView: WebView = requireView().findViewById(R.id.fragment_about_web_view)

            initWebView(webView, requireContext(), getObject()!!.desc!!)
        }

        requireView().findViewById<TextView>(R.id.fragment_about_geo_name).text = getObject()!!.geoName
        requireView().findViewById<TextView>(R.id.fragment_about_geo_address).text = getObject()!!.geoAddress
        requireView().findViewById<TextView>(R.id.fragment_about_www).text = getObject()!!.url
        requireView().findViewById<TextView>(R.id.fragment_about_phone).text = getObject()!!.phone
        requireView().findViewById<TextView>(R.id.fragment_about_email).text = getObject()!!.email

        back = view.findViewById(R.id.fragment_about_back)
        back.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // Sends the tap through the activity's back handling rather than removing the
                // fragment directly.
                getMainActivity()!!.onBackPressed()
            }
        })

    }

    // Finds the menu entry whose index matches the shown position and remembers it
    private fun getObject(): Menu? {
        // Linear scan in which the first match wins; with entry indices 0, 2, 2 and position 2,
        // the earlier of the two index-2 entries is returned. Entries with a null index are
        // skipped.
        for(i in preferences.getMenuArray()) {
            if(i.index != null) {
                if (i.index == position) {
                    this.menu = i
                    return menu
                }
            }
        }
        // Reached when no entry matches, including an empty array.
        return null
    }

    /**
     * Builds the dialog from dialog_call; the close button and the call button each get their own
     * handler.
     */
    private fun showCallDialog(number: String){
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_call, null)
        builder.setView(dialogLayout)
        // With cancelable false, neither back nor an outside tap closes the dialog, so the close
        // button is the way to dismiss it.
        builder.setCancelable(false)
        dialogLayout.findViewById<TextView>(R.id.dialog_call_number).text = number
        dialogLayout.findViewById<Button>(R.id.dialog_call_button_close).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // Reads the dialogCall field rather than a local, so it dismisses whichever
                // dialog this fragment stored last.
                dialogCall!!.dismiss()
            }
        })
        dialogLayout.findViewById<Button>(R.id.dialog_call_button_call).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                //Check permission
                Dexter.withContext(context)
                    .withPermission(Manifest.permission.CALL_PHONE)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse)
                        {
                            Log.e("Permission", "Granted")
                            Events.makeCall(requireContext(), number)
                        }

                        // The denied branch makes the same Events.makeCall request as the granted
                        // branch, so a tap always goes on to the call whatever the user chose.
                        override fun onPermissionDenied(response: PermissionDeniedResponse)
                        {
                            Log.e("Permission", "Denied")
                            Events.makeCall(requireContext(), number)
                        }

                        // The token is nullable here, and the safe call skips continuing when it
                        // is null.
                        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                            Log.e("Permission", "RationaleShouldBeShown")
                            // Continuing through the token lets the system permission prompt go
                            // ahead without any rationale UI first.
                            token?.continuePermissionRequest()                        }
                    }).check()

            }
        })
        // Stored before show() so the close button listener can reach it; opening
        // the dialog again replaces the stored reference.
        dialogCall = builder.create()
        // The dialog stays open after the call button is used, because only the close button
        // dismisses it.
        dialogCall!!.show()
    }

}
