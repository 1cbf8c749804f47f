/*
 * Shows one attraction either as an embedded PDF or as its name, a plain-text description and a
 * YouTube embed. onShown stores a position, and getObject, called from onCreate, looks for an
 * attraction with that id among those read from preferences, so onShown must run first.
 * onViewCreated then calls init, which uses isPdf to choose between the two layouts and wires up
 * their widgets. A back callback registered in onCreate removes this fragment.
 */
package pl.renbelio.krzyzanowice.fragment.attractions

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.model.Attractions
import pl.renbelio.krzyzanowice.utils.Events
import java.net.URLEncoder

class AttractionsDetail : BaseFragment() {
    override fun getLayout(): Int = R.layout.fragment_video_detail
    private lateinit var data: Attractions
    /**
     * Starts at -1 and is later compared with attraction ids, not with list indexes.
     */
    private var position = -1

    override fun onShown(position: Int, id: Int) {
        this.position = position

        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is tied to this fragment's lifecycle, so it only intercepts back while the
        // fragment is at least started, and it then removes the fragment instead of letting the
        // activity handle back.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@AttractionsDetail)
            }
        })

        // Depends on position having been set by onShown; if no stored attraction has that id, the
        // !! throws.
        this.data = getObject()!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
    }

    private lateinit var name: TextView
    private lateinit var desc: TextView
    private lateinit var back: ImageView
    private lateinit var title: TextView
    private lateinit var webView: WebView

    companion object {
        private val TAG: String = AttractionsDetail::class.java.simpleName

    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_video_detail_title)
        title.text = if(data.name!!.length > 40) data.name!!.take(40) + "..." else data.name

        back = view.findViewById(R.id.fragment_video_detail_back)
        // This goes through the activity's back dispatch, so it reaches the callback registered in
        // onCreate.
        back.setOnClickListener { getMainActivity()!!.onBackPressed() }

        // A null or 0 value selects the video layout; any other value, such as 1, shows the PDF
        // wrapper and hides the video scroll view.
        if (this.data.isPdf == null || this.data.isPdf == 0) {
            requireView().findViewById<FrameLayout>(R.id.fragment_video_detail_pdf_wrap).visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.fragment_video_detail_video_wrap).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.fragment_video_detail_pdf_wrap).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(R.id.fragment_video_detail_video_wrap).visibility = View.GONE

            try {
                if (this.data.pdfFile != null) {
                    val webSettings: WebSettings = requireView().findViewById<WebView>(R.id.fragment_video_detail_pdf).settings
                    webSettings.javaScriptEnabled = true

                    // pdfFile is URL-encoded into the viewer query. A null pdfFile leaves the PDF
                    // area empty with its spinner showing.
                    requireView().findViewById<WebView>(R.id.fragment_video_detail_pdf).loadUrl("https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(this.data.pdfFile.toString(), "UTF-8"))
                    requireView().findViewById<WebView>(R.id.fragment_video_detail_pdf).webViewClient = object : WebViewClient() {
                        // Returning true stops the WebView from following any link the user taps,
                        // so it stays on the viewer page.
                        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                            return true
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            // The page may finish after the fragment's view is gone.
                            this@AttractionsDetail.view?.findViewById<ProgressBar>(R.id.fragment_video_detail_pdf_progress)?.visibility = View.GONE
                            super.onPageFinished(view, url)
                        }
                    }
                }
            } catch (exception: Exception) {
                // the PDF view is optional; failures leave it as it is
            } catch (error: Error) {
                // the PDF view is optional; failures leave it as it is
            }

            // Ends init in PDF mode, so name, desc and webView are never assigned there and must
            // not be read.
            return
        }

        name = view.findViewById(R.id.fragment_video_detail_name)
        name.text = this.data.name

        desc = view.findViewById(R.id.fragment_video_detail_desc)

        // A null description hides the field; otherwise its HTML is reduced to plain text.
        if (this.data.desc == null) {
            desc.visibility = View.GONE
        } else {
            desc.text = html2text(this.data.desc.toString())
        }

        webView = view.findViewById(R.id.fragment_video_detail_web_view)
        // data.frame becomes the video id in the embed URL; a null frame throws before the WebView
        // is set up, and the button below passes the same value to Events.watchYoutubeVideo.
        initWebView(webView, requireContext(), "<iframe width='100%' height='100%' src='https://www.youtube.com/embed/" + data.frame!! + "' frameborder='0' allow='accelerometer; autoplay;'></iframe>")

        requireView().findViewById<Button>(R.id.fragment_video_detail_open_app).setOnClickListener {
            Events.watchYoutubeVideo(
                requireContext(),
                this.data.frame!!
            )
        }
    }

    /**
     * Jsoup parses the markup, and text() returns its visible text with whitespace normalized, so
     * "<p>Hi <b>there</b></p>" becomes "Hi there".
     */
    private fun html2text(html: String): String? {
        return org.jsoup.Jsoup.parse(html).text()
    }

    /**
     * Searches the list in order and returns the first attraction whose id equals position, or
     * null when none matches, for example while position is still -1 and no attraction has that
     * id.
     */
    private fun getObject(): Attractions? {
        preferences.getAttractionsArray().forEach {
            if (it.id == this.position) return it
        }

        return null
    }
}
