/*
 * Shows one image full-screen with its name and author, all taken from the intent extras "url",
 * "name" and "author". When a network is available, Picasso loads the URL into the banner view and
 * puts a logo drawable there if loading fails; without a network, an error drawable is shown at
 * once and no load is tried. The name and author are applied only when they differ from a single
 * space. The close button goes back through onBackPressed.
 */
package pl.renbelio.krzyzanowice.gallery

import android.content.ContentValues
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseActivity
import pl.renbelio.krzyzanowice.utils.AvailableNetwork

class ActivitySingleImage : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_image)

        // Callers must put all three extras into the intent, because each is read into a non-null
        // String.
        val url: String = intent.getStringExtra("url")
        val name: String = intent.getStringExtra("name")
        val author: String = intent.getStringExtra("author")

        if (AvailableNetwork().verifyAvailableNetwork(this)) {
            try {
                // Picasso loads asynchronously, so the callback runs after onCreate has returned.
                Picasso.get().load(url).into(findViewById<ImageView>(R.id.activity_single_image_banner), object : Callback {
                    override fun onSuccess() {
                        Log.d(ContentValues.TAG, "success")
                    }

                    override fun onError(e: Exception) {
                        // Context.getDrawable(int) needs API 21, so on older devices a failed load
                        // leaves the banner as it was.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            findViewById<ImageView>(R.id.activity_single_image_banner).setImageDrawable(applicationContext.getDrawable(R.drawable.ic_logo))
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }else{
            findViewById<ImageView>(R.id.activity_single_image_banner).setImageResource(R.drawable.ic_error)
        }

        // A single space works as the "no value" marker, and in that case the name view keeps its
        // layout text.
        if (name != " "){
            findViewById<TextView>(R.id.activity_single_image_name).text = name
        }

        // The author view is made visible only here, so with no author it keeps whatever
        // visibility the layout gives it.
        if (author != " "){
            findViewById<TextView>(R.id.activity_single_image_autor).visibility = View.VISIBLE
            findViewById<TextView>(R.id.activity_single_image_autor).text = author
        }

        findViewById<ImageButton>(R.id.activity_single_image_close).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
