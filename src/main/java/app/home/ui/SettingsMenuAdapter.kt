/*
 * Shows settings entries as rows with an icon above a title and reports a tapped row's position to
 * one listener. Each entry is a title string; buildMenuItem matches it against known string
 * resources to choose the icon and the text shown. Positions passed to the listener index into the
 * list given at construction, which is kept, not copied.
 */
package app.home.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.cn.aiothd.R

/**
 * 我的-更多设置 适配器
 */
class SettingsMenuAdapter(private val context: Context, dataList: List<String>) :
    RecyclerView.Adapter<SettingsMenuAdapter.SettingsMenuViewHolder>() {

    private val menuItems = dataList

    /**
     * 点击 item 的回调监听器
     */
    private var itemClickListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsMenuViewHolder {
        return SettingsMenuViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_myfragment_set,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: SettingsMenuViewHolder, position: Int) {
        if (menuItems.isEmpty()) return

        val menu = buildMenuItem(menuItems[position])

        // For a title buildMenuItem does not recognise, the text is empty and no drawable is set,
        // so the view keeps any top drawable from an earlier binding.
        holder.titleView.text = menu.second
        // set drawable top icon
        menu.first?.let { holder.titleView.setCompoundDrawables(null, it, null, null) }

        // item 点击事件监听
        holder.itemLayout.setOnClickListener {
            // Only the position is passed, so the caller maps it back to its own list.
            itemClickListener?.invoke(position)
        }
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    private fun loadDrawable(resId: Int): Drawable? {
        // Density 0 uses the current configuration's density, and no theme is applied.
        return context.resources.getDrawableForDensity(resId, 0, null)
    }

    fun buildMenuItem(title: String): Pair<Drawable?, String> {
        var icon: Drawable? = null
        var text = ""
        // Titles are compared with the strings of the current locale, so a title held in another
        // language matches no branch and returns a null icon with empty text.
        when (title) {
            context.getString(R.string.app_skin) -> {
                icon = loadDrawable(R.drawable.app_skin)
                text = context.getString(R.string.app_skin)
            }
            context.getString(R.string.elderly_mode) -> {
                icon = loadDrawable(R.drawable.icon_elderly_mode)
                text = context.getString(R.string.elderly_mode)
            }
            context.getString(R.string.device_share) -> {
                icon = loadDrawable(R.drawable.ic_drawer_menu_device_share)
                text = context.getString(R.string.device_share)
            }
            context.getString(R.string.usage_instruction_title) -> {
                icon = loadDrawable(R.drawable.ic_drawer_menu_usage_instruction)
                text = context.getString(R.string.usage_instruction_title)
            }
            // recommend_mode and nice_mode share the exchange_mode icon.
            context.getString(R.string.recommend_mode) -> {
                icon = loadDrawable(R.drawable.exchange_mode)
                text = context.getString(R.string.recommend_mode)
            }
            context.getString(R.string.nice_mode) -> {
                icon = loadDrawable(R.drawable.exchange_mode)
                text = context.getString(R.string.nice_mode)
            }
            context.getString(R.string.contact_customer_service) -> {
                icon = loadDrawable(R.drawable.ic_drawer_menu_contact)
                text = context.getString(R.string.contact_customer_service)
            }
        }
        // setCompoundDrawables draws nothing without bounds; 60 is in pixels, so the icon's
        // physical size varies with screen density.
        icon?.setBounds(0, 0, 60, 60)
        return Pair(icon, text)
    }

    /**
     * 设置点击 item 的回调
     *
     * @param onItemClick
     */
    fun setOnItemClickListener(onItemClick: (Int) -> Unit) {
        // A new call replaces the earlier listener, and rows already bound call the new one since
        // they read the field when clicked.
        itemClickListener = onItemClick
    }

    /**
     * 设置项ViewHolder
     */
    class SettingsMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // item 布局
        val itemLayout: LinearLayout = itemView.findViewById(R.id.setItem)

        // 菜单名称
        val titleView: TextView = itemView.findViewById(R.id.setItemTv)
    }

}
