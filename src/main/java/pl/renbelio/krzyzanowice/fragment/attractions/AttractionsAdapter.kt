/*
 * Binds a list of Attractions into rows of the view_item_video_list layout, each showing a
 * shortened name and a banner loaded with Picasso. Each holder keeps the id of the item it last
 * bound, and a tap on the row passes that id, not the list position, to the Listener.
 */
package pl.renbelio.krzyzanowice.fragment.attractions

import android.content.ContentValues.TAG
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.model.Attractions

class AttractionsAdapter(
    private var listener: Listener,
    private var items: ArrayList<Attractions>,
    private var context: Context
) : RecyclerView.Adapter<AttractionsAdapter.VerticalRecyclerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.view_item_video_list, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val item: Attractions = this.items[position]

        try {
            // A null id or name throws here, and the early return skips the banner load for this
            // row.
            holder.id = item.id!!
            // Names over 40 characters are cut to 40 and get "..." appended, so a 45-character
            // name shows as 43 characters; shorter names show unchanged.
            holder.name.text = if(item.name!!.length > 40) item.name!!.take(40) + "..." else item.name
        } catch (ignored: Throwable) {
            return
        }

        try {
            Picasso.get()
                .load(item.banner!!)
                .into(holder.image, object : Callback {
                    override fun onSuccess() {
                        Log.d(TAG, "success")
                    }

                    // On a failed load the row falls back to the app logo, but only on API 21 and
                    // above, where Context.getDrawable(int) exists.
                    override fun onError(e: Exception?) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.image.setImageDrawable(context.getDrawable(R.drawable.ic_logo))
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    inner class VerticalRecyclerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Stays -1 until the first bind, so a tap before that reports -1.
         */
        var id = -1
        lateinit var image: ImageView
        lateinit var name: TextView
        private lateinit var wrap: LinearLayout

        init {
            this.image = itemView.findViewById(R.id.item_video_list_image)
            this.name = itemView.findViewById(R.id.item_video_list_name)
            this.wrap = itemView.findViewById(R.id.item_video_list_wrap)

            // this.id is read at tap time, so the reported id follows the most recent bind of this
            // recycled holder.
            wrap.setOnClickListener {
                listener.onSelect(this.id)
            }
        }
    }

    interface Listener {
        fun onSelect(index: Int)
    }
}
