/*
 * Base class for the app's fragments. Each subclass names its layout through getLayout, which
 * onCreateView inflates. addFragment and replaceFragment call onShown(position, id) on the target
 * just before committing it into MainActivity's nav_host_fragment. onCreate builds Preferences
 * from the host that getMainActivity finds, so that lookup must succeed before getCurrentLanguage
 * works. Other helpers hide the keyboard, load images with Picasso and set up a WebView that shows
 * supplied HTML.
 */
package pl.renbelio.krzyzanowice.base

import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.gson.JsonObject
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.krzyzanowice.MainActivity
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.utils.Preferences

abstract class BaseFragment : Fragment() {

    /**
     * Created with the fragment, so subclasses can add Rx subscriptions to it.
     */
    protected val disposable  = CompositeDisposable();
    abstract fun getLayout() : Int;
    abstract fun onShown(position: Int, id: Int);
    lateinit var preferences :Preferences
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes a fragment that is not hosted by MainActivity fail here with a
        // NullPointerException.
        preferences = Preferences(getMainActivity()!!.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayout(), container, false)
    }


    fun getJsonObject(parameterName: String, currentLanguage: String): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", parameterName)
        jsonObject.addProperty("lang", currentLanguage)
        return jsonObject
    }

    fun getCurrentLanguage(): String {
        return preferences.getString("LANG");
    }

    fun Fragment.hideKeyboard() {
        // Does nothing when the fragment has no view or is not attached to an activity.
        view?.let { activity?.hideKeyboard(it) }
    }

    fun Activity.hideKeyboard() {
        // When no view has focus, a new unattached View is used instead.
        hideKeyboard(currentFocus ?: View(this))
    }

    fun Context.hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Walks the context wrapper chain to find the hosting MainActivity
    fun getMainActivity(): MainActivity? {
        var context: Context? = context
        while (context is ContextWrapper) {
            // This check comes before unwrapping because MainActivity is itself a ContextWrapper.
            // Null is returned once the chain ends, which includes a detached fragment whose
            // context is null.
            if (context is MainActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun loadImage(data: String, image: ImageView) {
        try {
            Picasso.get()
                .load(data)
                .into(image, object : Callback {
                    override fun onSuccess() {
                        Log.d(TAG, "success")
                    }

                    // Load failures arrive here asynchronously. On API 21 and above the logo
                    // drawable replaces the image; on older versions the view is left unchanged.
                    override fun onError(e: Exception) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        } else {
                            image.setImageDrawable(image.context.getDrawable(R.drawable.ic_logo))
                        }
                    }
                })
        } catch (e: Exception) {
            // Only exceptions thrown while building or starting the request reach this catch.
            e.printStackTrace();
        }
    }


    fun addFragment(fragment: BaseFragment, position:Int, id: Int=0) {
        try {
            // The target learns its position and id before the transaction. If no MainActivity
            // hosts this fragment, the !! throws and the catch silently drops the whole call.
            fragment.onShown(position, id);
            var fragmentTransaction: FragmentTransaction = getMainActivity()!!.supportFragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.add(R.id.nav_host_fragment, fragment);
            fragmentTransaction.commit();
        } catch (e: Throwable) {
        }
    }
    /**
     * Unlike add and replace, this commits with no back stack entry and no try, so a missing
     * MainActivity host propagates as an exception.
     */
    fun removeFragment(fragment: BaseFragment) {

        var fragmentTransaction: FragmentTransaction = getMainActivity()!!.supportFragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment).commit()
    }
    fun replaceFragment(position:Int, fragment: BaseFragment, id: Int=0) {
        try {
            fragment.onShown(position, id);
            var fragmentTransaction: FragmentTransaction = getMainActivity()!!.supportFragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(null)
            // replace removes the fragments currently in the container; because the transaction is
            // on the back stack, Back brings them back.
            fragmentTransaction.replace(R.id.nav_host_fragment, fragment);
            fragmentTransaction.commit();
        } catch (e: Throwable) {
        }
    }

    fun initWebView(
        webView: WebView,
        ctx: Context,
        data: String
    ) {
        webView.settings.setDefaultFontSize(50)
        webView.settings.javaScriptEnabled = true;
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isScrollbarFadingEnabled = false
        // The string is rendered as UTF-8 HTML with a null base URL, which WebView treats as
        // about:blank, so relative links in it have no real origin.
        webView.loadDataWithBaseURL(
            null,
            data,
            "text/html; charset=utf-8",
            "UTF-8",
            null
        );
        webView.settings.apply {
            setAppCacheEnabled(true)
            setCacheMode(WebSettings.LOAD_DEFAULT)
            setAppCachePath(ctx.cacheDir.path)
            blockNetworkImage = false
            loadsImagesAutomatically = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            loadWithOverviewMode = true
            allowContentAccess = true
            setGeolocationEnabled(true)
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            allowFileAccess = false
        }
        webView.fitsSystemWindows = true


        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {
                try {
                    // The view becomes visible only after a page finishes, so callers can keep it
                    // hidden while it loads.
                    webView.visibility = View.VISIBLE
                    // Injects a stylesheet that overrides the page's text styling
                    val css: String = "*{" +
                            "color:#006563!important; " +
                            "font-family: Roboto, Arial, Helvetica, sans-serif;" +
                            "text-align: left!important; line-height: 60px!important;" +
                            "font-size:48px!important;" +
                            "}"
                    // The CSS is placed inside single quotes in the script, so it must not contain
                    // a single quote or a raw newline.
                    val js = ("var style = document.createElement('style'); "
                            + "style.innerHTML = '" + css + "'; "
                            + "document.head.appendChild(style);")
                    webView.evaluateJavascript(js, null)
                } catch (e: Throwable) {
                    // If showing the view or injecting the style throws, super.onPageFinished is
                    // skipped.
                    return
                }
                super.onPageFinished(view, url)

            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String?
            ): Boolean {
                // Returning true cancels every navigation the page starts, so the WebView keeps
                // showing the supplied HTML.
                return true
            }
        }
    }
}
