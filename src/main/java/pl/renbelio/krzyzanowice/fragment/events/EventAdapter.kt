/*
 * Binds Event items to rows of a RecyclerView. Each row shows a header on the first row only, a
 * shortened name, a date or date range, and a plain-text excerpt of the HTML description. When
 * showBanner is 1, it also loads a banner through Picasso and falls back to the app logo on error.
 * Tapping a row passes the event id stored in its holder to the Listener.
 */
package pl.renbelio.krzyzanowice.fragment.events

import android.content.ContentValues.TAG
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.jsoup.Jsoup

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.model.Event

class EventAdapter(
    private var listener: Listener,
    array: ArrayList<Event>,
    ctx: Context
) :
    RecyclerView.Adapter<EventAdapter.VerticalRecyclerViewHolder>() {

    private val items: ArrayList<Event> = array
    private var context: Context? = ctx

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.view_item_event, parent, false)
        return VerticalRecyclerViewHolder(v)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val item: Event = items[position]
        try {
            // Holders are recycled, so the header must be hidden explicitly on every other row,
            // not just shown on row 0.
            if (position == 0) {
                holder.header.visibility = View.VISIBLE
            } else {
                holder.header.visibility = View.GONE
            }
            holder.id = item.id!!
            // Names longer than 45 characters are cut. For example, a 50-character name becomes
            // its first 45 characters plus "...", 48 in total.
            holder.name.text = if (item.name!!.length > 45) item.name!!.take(45) + "..." else item.name
            holder.date.text = if (item.endDate != null) {
                // Only the first ten characters of each date string are kept. A missing end date
                // shows the start alone.
                item.startDate!!.take(10) + " - " + item.endDate!!.take(10)
            } else {
                item.startDate!!.take(10)
            }
            // "..." is appended even when the text is shorter than 120 characters. A null
            // description makes this throw, which skips the image step.
            holder.desc.text = html2text(item.desc)!!.take(120) + "..."
        } catch (e: Throwable) {
            // A failed bind, such as a missing name or start date, returns early, so the image
            // step is skipped for this row.
            return
        }
        // Now set image
        if (item.showBanner == 1) {
            // Visibility is set in both branches because a recycled row may still carry the state
            // of a previous event.
            holder.image.visibility = View.VISIBLE
            try {
                Picasso
                    .get()
                    .load(item.banner!!)
                    .into(holder.image, object : Callback {
                        override fun onSuccess() {
                            Log.d(TAG, "success")
                        }

                        override fun onError(e: Exception?) {
                            // Below Lollipop no fallback is set, so a failed load leaves whatever
                            // the view already showed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                holder.image.setImageDrawable(context!!.getDrawable(R.drawable.ic_logo))
                            }
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            holder.image.visibility = View.GONE
        }
    }

    /**
     * Strips HTML tags from [html]
     */
    private fun html2text(html: String?): String? {
        // Parses the string as an HTML document and returns only its combined text content, with
        // tags removed.
        return Jsoup.parse(html).text()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header: LinearLayout = itemView.findViewById(R.id.item_event_category_header)
        var name: TextView = itemView.findViewById(R.id.item_event_category_name)
        var date: TextView = itemView.findViewById(R.id.item_event_category_date)
        var desc: TextView = itemView.findViewById(R.id.item_event_category_description)
        var image: ImageView = itemView.findViewById(R.id.item_event_category_image)
        /**
         * Overwritten near the start of each bind. It keeps its previous value if item.id is null
         * and the bind aborts.
         */
        var id: Int = -1
        var wrap: FrameLayout = itemView.findViewById(R.id.item_event_category_wrap)

        init {
            // Attached once per holder. The id is read when the click happens, so it matches the
            // event currently bound to the row.
            wrap.setOnClickListener { listener.onSelect(id) }
        }
    }

    interface Listener {
        fun onSelect(index: Int)
    }
}
