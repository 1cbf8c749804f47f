package pl.renbelio.krzyzanowice

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.jsoup.Jsoup
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.renbelio.krzyzanowice.landing.LaunchActivity
import kotlin.system.exitProcess

/**
 * The host's part of a run by hand (launch.sh): starts LaunchActivity in Robolectric, with the
 * settings that launch.sh passes pointing at the content server, and prints the texts of the launch
 * screen's visible views once it has loaded. Not a test: main runs it through JUnit's runner.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchScreen {

    @Test
    fun launch() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
        System.getProperty("launch.lang").takeIf { !it.isNullOrEmpty() }?.let { intent.putExtra("lang", it) }
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        val progress = activity.findViewById<View>(R.id.launch_progress_wrap)
        val end = System.currentTimeMillis() + 15_000
        while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (!view.isShown) return
        when (view) {
            is TextView -> if (view.text.isNotBlank()) println(view.text)
            is WebView -> shadowOf(view).lastLoadDataWithBaseURL?.let { println(Jsoup.parse(it.data).text()) }
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(LaunchScreen::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
