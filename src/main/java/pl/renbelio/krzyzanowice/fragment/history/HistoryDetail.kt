/*
 * Shows one History entry in detail: a title cut to 40 characters, the banner image, an optional
 * gallery button and an HTML description. The entry is found by id in the history array stored in
 * preferences, using the position given to onShown, so onShown must run before onCreate. The views
 * are bound afterwards, in onViewCreated. A system back press or a tap on the back icon removes
 * this fragment.
 */
package pl.renbelio.krzyzanowice.fragment.history

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.model.History

class HistoryDetail : BaseFragment() {

    /**
     * Holds the id to search for, not a list index: getObject compares it with each History id.
     */
    private var position: Int = -1

    override fun getLayout(): Int = R.layout.fragment_detail

    private lateinit var data: History

    private lateinit var title: TextView
    private lateinit var name: TextView
    private lateinit var image: ImageView
    private lateinit var gallery: ImageView
    private lateinit var back: ImageView
    private lateinit var webView: WebView

    companion object {
        private val TAG: String = HistoryDetail::class.java.simpleName

    }

    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@HistoryDetail)
            }
        })

        // Throws if no stored entry has an id equal to position, which includes the default -1
        // when onShown has not run.
        data = getObject()!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)
    }

    private fun init(view: View) {

        title = view.findViewById(R.id.fragment_detail_title)
        // For example, a 41-character name becomes its first 40 characters plus "..." in the
        // title, while the name field below shows it whole.
        title.text = if (data.name!!.length > 40) data.name!!.take(40) + "..." else data.name
        back = view.findViewById(R.id.fragment_detail_back)
        back.setOnClickListener { getMainActivity()!!.onBackPressed() }
        name = view.findViewById(R.id.fragment_detail_name)
        name.text = data.name

        image = view.findViewById(R.id.fragment_detail_image)
        gallery = view.findViewById(R.id.fragment_detail_gallery)
        webView = view.findViewById(R.id.fragment_detail_web_view)

        loadImage(data.banner!!, image)

        if (data.gallery != null) {
            gallery.visibility = View.VISIBLE
            gallery.setOnClickListener {
                val intent = Intent(requireContext(), GalleryActivity::class.java)
                // The gallery value is passed under the extra key "position".
                intent.putExtra("position", data.gallery)
                startActivity(intent)
            }
        }

        if (data.desc != null) {
            initWebView(webView, getMainActivity()!!, data.desc!!)
        }
    }

    private fun getObject(): History? {
        for (item in preferences.getHistoryArray()) {
            // The first entry with a matching id wins, and entries with a null id are skipped.
            if (item.id != null && item.id == position) return item
        }
        return null
    }
}
