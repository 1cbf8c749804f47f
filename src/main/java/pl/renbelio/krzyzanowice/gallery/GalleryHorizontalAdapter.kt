/*
 * A PagerAdapter that gives each page of the gallery pager an inflated item view whose image
 * Picasso loads from a host plus the page's relative path, with pinch-to-zoom. Pages are added to
 * and removed from the container directly, and the inflated view doubles as the page key. All zoom
 * state is shared across the adapter: one scale factor, one detector and one target view, which is
 * the image touched last. Pager state is neither saved nor restored.
 */
package pl.renbelio.krzyzanowice.gallery

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import pl.renbelio.krzyzanowice.R

class GalleryHorizontalAdapter(galleryArray: ArrayList<String>, ctx: Context) : PagerAdapter() {

    // Member Variables
    var items: ArrayList<String> = galleryArray
    /**
     * Used for the scale detector and for the fallback drawable.
     */
    var context: Context = ctx
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * Set by the touch listener before it forwards the event, so onScale always has a target.
     */
    private lateinit var currentZoomImage: View
    /**
     * Replaced by each instantiateItem, yet every page's touch listener forwards to this single
     * detector.
     */
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Shared by all pages, so zooming a second page starts from the factor left by the first.
     */
    private var mScaleFactor = 1.0f

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        // Inflated without attaching; the view is added at index 0 once its image request has been
        // started.
        val v = inflater.inflate(R.layout.view_item_activity_gallery, view, false)
        val id = items[position]
        val imageView = v.findViewById<ImageView>(R.id.image)

        mScaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
        imageView.setOnTouchListener { v, event ->
            currentZoomImage = v
            mScaleGestureDetector?.onTouchEvent(event)
            true
        }

        try{
            // The host comes from the "krzyzanowice.image.host" system property, with a built-in
            // default. The path is appended without adding a separator.
            Picasso.get().load(System.getProperty("krzyzanowice.image.host", "http://203.0.113.10") + id).into(imageView, object : Callback {
                override fun onSuccess() {
                    Log.d(ContentValues.TAG, "success")
                    // After loading, the view's layout height is pinned to its current height and
                    // the image is centred inside it.
                    imageView.layoutParams.height = imageView.height
                    imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                }

                override fun onError(e: Exception) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageView.setImageDrawable(context.getDrawable(R.drawable.ic_logo))
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        view.addView(v, 0)
        return v
    }

    fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // Scales by densityDpi/160, so 4 dp at 320 dpi gives 8 px.
        return dp * (metrics.densityDpi / 160f)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // A page matches its key only when it is the very view that instantiateItem returned.
        return view == `object`
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            mScaleFactor *= scaleGestureDetector.scaleFactor
            // Clamps the accumulated factor to 0.1–10, so 8.0 × 1.5 = 12.0 is stored as 10.0.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f))
            currentZoomImage.scaleX = mScaleFactor
            currentZoomImage.scaleY = mScaleFactor
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return super.onScaleBegin(detector)
        }
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }
    /**
     * Returning null leaves the pager nothing to pass to restoreState, which ignores its input
     * anyway.
     */
    override fun saveState(): Parcelable? {
        return null
    }
}
