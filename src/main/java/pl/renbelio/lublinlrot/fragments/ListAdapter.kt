/*
 * Shows a list of PointArray items as view_item_list rows in a RecyclerView. onBindViewHolder
 * fills each holder from the point at its position. It hides the image, address, phone and
 * navigation views whose data is missing, and it stores the point and a "lat, lng" string on the
 * holder. The holder's click handlers are set once in its init block and read those stored fields
 * when clicked. A row tap goes to Listener.onSelect, and a tap on the nav icon goes to onNavClick.
 */
package pl.renbelio.lublinlrot.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.models.PointArray

class ListAdapter(
    private var listener: Listener,
    array: ArrayList<PointArray>,
    ctx: Context)
    : RecyclerView.Adapter<ListAdapter.VerticalRecyclerViewHolder>() {

    /**
     * getItemCount and binding read this list directly, so a change the caller makes to it needs a
     * RecyclerView notify call before it shows.
     */
    private var items: ArrayList<PointArray> = array
    /**
     * This is the context Glide loads into, and setContext can replace it.
     */
    private var context: Context = ctx

    /**
     * Callbacks receive the holder's id and either its bound point or its location string.
     */
    interface Listener {
        fun onSelect(index: Int, point: PointArray)
        fun onNavClick(index: Int, location: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return VerticalRecyclerViewHolder(inflater.inflate(R.layout.view_item_list, parent, false))
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val point = items[position]
        try {
            // Marking the holder as not recyclable keeps the views set to GONE below from carrying
            // over into another position's row.
            holder.setIsRecyclable(false)
            holder.name.text = point.name

            if (point.banner != null) {
                // Only exceptions thrown while the load is being started are caught here, and they
                // hide the image.
                try {
                    Glide.with(context)
                        .load(point.banner)
                        .into(holder.img)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    holder.img.visibility = View.GONE
                }
            } else {
                holder.img.visibility = View.GONE
            }

            // Each optional row sets its visibility in both branches, so the row matches the
            // current point.
            if (point.linkAddress != null) {
                holder.addressWrap.visibility = View.VISIBLE
                holder.address.text = point.linkAddress }
            else {
                holder.addressWrap.visibility = View.GONE
            }

            if (point.linkPhone != null) {
                holder.phoneWrap.visibility = View.VISIBLE
                holder.phone.text = point.linkPhone }
            else {
                holder.phoneWrap.visibility = View.GONE
            }

            // Both coordinates must be present. Otherwise the nav icon is hidden and location
            // keeps its earlier value, which is "" for a new holder.
            if (point.latitude != null && point.longitude != null) {
                holder.nav.visibility = View.VISIBLE
                // The two coordinates joined as "lat, lng", e.g. 51.25 and 22.57 give "51.25, 22.57".
                holder.location = "${point.latitude}, ${point.longitude}"
            }
            else {
                holder.nav.visibility = View.GONE
            }

            // Stored so that the row click can pass it to onSelect.
            holder.point = point

            // Four known marker values each map to their own drawable, and any other value,
            // including null, uses the fallback drawable.
            holder.marker.setImageResource(
                when(point.marker) {
                    "pomaranczowy" -> R.drawable.ic_map_marker_one
                    "zolty" -> R.drawable.ic_map_marker_two
                    "niebieski" -> R.drawable.ic_map_marker_three
                    "zielony" -> R.drawable.ic_map_marker_four
                    else -> R.drawable.map_marker_inny
                }
            )


        } catch (err: Error) {

        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun getContext(): Context {
        return context
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Declared inner so that its click handlers can reach the adapter's listener.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var point: PointArray? = null
        var id: Int = -1
        var location: String = ""

        var name: TextView = itemView.findViewById(R.id.list_name)

        var addressWrap: LinearLayout = itemView.findViewById(R.id.list_address_wrap)
        var address: TextView = itemView.findViewById(R.id.list_address)

        var phoneWrap: LinearLayout = itemView.findViewById(R.id.list_phone_wrap)
        var phone: TextView = itemView.findViewById(R.id.list_phone)

        var img: ImageView = itemView.findViewById(R.id.list_image)
        var nav: ImageView = itemView.findViewById(R.id.list_nav)
        var marker: ImageView = itemView.findViewById(R.id.list_marker)

        init {
            itemView.setOnClickListener {
                // point is set during binding, before the row can be tapped, so the non-null
                // assertion holds for any bound row.
                listener.onSelect(id, point!!)
            }
            nav.setOnClickListener {
                listener.onNavClick(id, location)
            }
        }
    }
}
