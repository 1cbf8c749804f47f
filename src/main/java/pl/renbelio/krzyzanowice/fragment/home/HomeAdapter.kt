/*
 * Binds a list of Menu entries into home-screen rows and passes taps to a Listener supplied by the
 * owner. onCreateViewHolder inflates a row, and its holder attaches the click handlers once.
 * onBindViewHolder then fills the holder's index and social URLs, which those handlers read at tap
 * time, so a recycled row reports the entry it was last bound to. Only the first row shows a top
 * margin, and only the last row shows the social links block.
 */
package pl.renbelio.krzyzanowice.fragment.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.Image

/**
 * Stores the items list as passed in rather than a copy, so any sorting the caller does before
 * construction sets the row order.
 */
class HomeAdapter(
    private var listener: Listener,
    private var items: ArrayList<Menu>,
    var context: Context
) : RecyclerView.Adapter<HomeAdapter.VerticalRecyclerViewHolder>() {

    /**
     * Callbacks the owner implements. onSelect receives the entry's index, not its row position,
     * and the social callbacks receive the URL stored on the holder.
     */
    interface Listener {
        fun onSelect(index: Int)
        fun onSelectFacebook(url: String)
        fun onSelectTwitter(url: String)
        fun onSelectInstagram(url: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeAdapter.VerticalRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_menu, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    /**
     * Fills a recycled holder for the entry at position. An entry with a null index or name stops
     * binding at that point, because the !! throws into the surrounding try.
     */
    override fun onBindViewHolder(viewHolder: VerticalRecyclerViewHolder, position: Int) {
        val item = items[position]
        try {
            viewHolder.index = item.index!!
            // Names longer than 45 characters are cut to 45 and given an ellipsis: a 50-character
            // name shows as 45 characters plus "...", 48 in all, while a name of exactly 45 stays
            // whole.
            viewHolder.title.text = if (item.name!!.length > 45) item.name!!.take(45) + "..." else  item.name
            viewHolder.image.setImageResource(Image.getMenuIcon(item.index!!))
            if (position == 0)
                viewHolder.margin.visibility = View.VISIBLE
            else
                viewHolder.margin.visibility = View.GONE
            // Only the last row shows the social links, so they appear once, at the bottom of the
            // list.
            if (position == items.size - 1)
                viewHolder.socialWrap.visibility = View.VISIBLE
            else
                viewHolder.socialWrap.visibility = View.GONE
            // Social links are only configured on the "about" entry
            if (item.index == 8) {
                // A null or "0" value marks a missing link, so the icon is hidden and the holder
                // keeps whatever URL it held before.
                if (item.facebook != null && item.facebook != "0")
                    viewHolder.facebookURL = item.facebook!!
                else viewHolder.facebook.visibility = View.GONE
                if (item.twitter != null && item.twitter != "0")
                    viewHolder.twitterURL = item.twitter!!
                else viewHolder.twitter.visibility = View.GONE
                if (item.instagram != null && item.instagram != "0")
                    viewHolder.instagramURL = item.instagram!!
                else viewHolder.instagram.visibility = View.GONE
            }
        } catch (e: Throwable) {

        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * It is an inner class so the click handlers can reach the adapter's listener. The handlers
     * are attached once here and read index and the URL fields when tapped, so binding only has to
     * update those fields.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Stays -1 until a bind sets it.
         */
        var index: Int = -1
        var facebookURL: String = ""
        var twitterURL: String = ""
        var instagramURL: String = ""
        var title: TextView = itemView.findViewById(R.id.item_menu_title)
        var image: ImageView = itemView.findViewById(R.id.item_menu_img)
        var facebook: ImageView = itemView.findViewById(R.id.item_menu_facebook)
        var twitter: ImageView = itemView.findViewById(R.id.item_menu_twitter)
        var instagram: ImageView = itemView.findViewById(R.id.item_menu_instagram)
        var margin: FrameLayout = itemView.findViewById(R.id.item_menu_margin_top)
        var socialWrap: LinearLayout = itemView.findViewById(R.id.item_menu_social_wrap)
        var wrap: LinearLayout = itemView.findViewById(R.id.menu_item_wrap)
        init {
            wrap.setOnClickListener { listener.onSelect(index) }
            facebook.setOnClickListener { listener.onSelectFacebook(facebookURL) }
            twitter.setOnClickListener { listener.onSelectTwitter(twitterURL) }
            instagram.setOnClickListener { listener.onSelectInstagram(instagramURL) }
        }
    }
}
