/*
 * Lets the user pick the "pl" or "cz" code: a choice updates the locale of the base context's
 * resources and restarts LaunchActivity with the code in the "lang" extra, which that activity
 * saves as LANG in preferences.
 */
package pl.renbelio.krzyzanowice.landing

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.Button
import android.widget.ImageView
import java.util.Locale
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseActivity

class LanguageActivity : BaseActivity() {

    private val language_back get() = findViewById<ImageView>(R.id.language_back)
    private val lang_pl_button get() = findViewById<Button>(R.id.lang_pl_button)
    private val lang_cz_button get() = findViewById<Button>(R.id.lang_cz_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)

        language_back.setOnClickListener {
            onBackPressed()
            finish()
        }

        lang_pl_button.setOnClickListener {
            changeLang("pl")
        }

        lang_cz_button.setOnClickListener {
            changeLang("cz")
        }
    }

    /**
     * The shared configuration object is changed in place and pushed back through
     * updateConfiguration; LaunchActivity then keeps only "pl" or "cz" and saves anything else as
     * "pl".
     */
    private fun changeLang(lang: String) {
        val myLocale = Locale(lang)
        val res = baseContext.resources
        val dm: DisplayMetrics = res.displayMetrics
        val conf = res.configuration
        conf.locale = myLocale
        res.updateConfiguration(conf, dm)
        val intent = Intent(this, LaunchActivity::class.java)
        intent.putExtra("lang", lang)
        startActivity(intent)
        finish()
    }

    /**
     * Hands the saved code back, so LaunchActivity's getLang stores the same value again and the
     * language stays as it was.
     */
    override fun onBackPressed() {
        val intent = Intent(this, LaunchActivity::class.java)
        intent.putExtra("lang", preferences.getString("LANG"))
        startActivity(intent)
        finish()
    }
}
