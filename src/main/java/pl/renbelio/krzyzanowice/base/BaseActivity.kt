/*
 * Base class for the app's activities: it extends FragmentActivity but forwards lifecycle,
 * content-view, title, menu and configuration calls to an AppCompatDelegate, which gives it
 * AppCompat behaviour. onCreate must run first, because it starts the delegate and then creates
 * the Preferences object that getCurrentLanguage reads. Helpers build the type/lang request body,
 * format the version label, toggle visibility and push fragments onto MainActivity's back stack.
 */
package pl.renbelio.krzyzanowice.base

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.google.gson.JsonObject
import pl.renbelio.krzyzanowice.MainActivity
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.utils.Preferences

abstract class BaseActivity : FragmentActivity() {

    /**
     * Assigned in onCreate; reading it earlier, for example through getCurrentLanguage, throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var preferences :Preferences;

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory has to be installed before super.onCreate so that every layout inflated
        // afterwards goes through the delegate; this line is also the first access that builds the
        // lazy delegate.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        preferences = Preferences(applicationContext)
    }

    fun getJsonObject(parameterName: String, currentLanguage: String): JsonObject {
        val jsonObject = JsonObject()
        // For the arguments ("news", "en") the result serializes as {"type":"news","lang":"en"}.
        jsonObject.addProperty("type", parameterName)
        jsonObject.addProperty("lang", currentLanguage)
        return jsonObject
    }

    fun getCurrentLanguage(): String {
        return preferences.getString("LANG");
    }

    fun getVersionName(): String? {
        return try {
            val pInfo = this.applicationContext.packageManager.getPackageInfo(packageName, 0)
            // Puts the app_version string and a space in front of the package's versionName; the
            // fallback below has no prefix.
            getString(R.string.app_version) + " " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.0.0"
        }
    }


    public fun gone(view: View) {
        view.visibility = View.GONE
    }

    public fun visible(view: View) {
        view.visibility = View.VISIBLE
    }

    private val delegate: AppCompatDelegate by lazy {
        AppCompatDelegate.create(this, null)
    }


    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        delegate.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.setContentView(view, params)
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.addContentView(view, params)
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        delegate.setTitle(title)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate.onConfigurationChanged(newConfig)
    }



    override fun getMenuInflater(): MenuInflater {
        return delegate.menuInflater
    }

    override fun invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    fun addFragmentFromMainActivity(fragment: BaseFragment, activity: MainActivity, position:Int) {

        // onShown always receives id 0 here, and it is called before the transaction, so the
        // fragment knows its position before it is attached.
        fragment.onShown(position, 0);
        var fragmentTransaction: FragmentTransaction =
            activity.supportFragmentManager.beginTransaction();
        // Because the add is recorded on the back stack, Back removes the fragment; add stacks it
        // over whatever is already in nav_host_fragment rather than replacing it.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.add(R.id.nav_host_fragment, fragment);
        fragmentTransaction.commit();
    }

}
