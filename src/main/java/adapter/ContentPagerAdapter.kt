/*
 * Supplies one page per RightsContent. onCreateViewHolder inflates the page layout, and
 * onBindViewHolder copies the entry at that position into the holder's three text views and sets
 * its drawable as the page background. The page count is the list size, so an empty list gives no
 * pages.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.vip.R
import com.bridarex.vip.data.RightsContent

/**
 * The pages of VipRightsActivity's ViewPager2: one right a page, on its background.
 */
class ContentPagerAdapter(private val contents: List<RightsContent>) :
    RecyclerView.Adapter<ContentPagerAdapter.PageHolder>() {

    /**
     * Looks the three views up once per inflated page, not on every bind.
     */
    class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rightsTitle)
        val secondTitle: TextView = view.findViewById(R.id.rightsSecondTitle)
        val content: TextView = view.findViewById(R.id.rightsContent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.vip_adapter_rights, parent, false))

    override fun getItemCount(): Int = contents.size

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val item = contents[position]
        holder.title.text = item.title
        holder.secondTitle.text = item.secondTitle
        holder.content.text = item.content
        holder.itemView.background = item.background
    }
}
