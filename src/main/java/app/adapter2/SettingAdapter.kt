/*
 * Renders settings entries from a list of label strings, each shown as text with an icon above it.
 * onBindViewHolder finds each label's icon through getIconAndName, which compares the label with
 * localized string resources. dataList must therefore hold strings produced by this context's
 * getString. Taps are forwarded to onItemClickListener with the bound position.
 */
package app.adapter2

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
 * 我的界面设置
 */
class SettingAdapter(
    val context: Context, val dataList: MutableList<String>
) : RecyclerView.Adapter<SettingAdapter.SettingViewHolder>() {

    // item点击监听器
    private var onItemClickListener: ((position: Int) -> Unit)? = null

    private fun getDrawableById(id: Int): Drawable? = context.resources.getDrawableForDensity(id, 0, null)

    // 根据条目文字获取对应的图标和名称
    fun getIconAndName(itemInfo: String): Pair<Drawable?, String> {
        // Matching uses the exact text, and recommend_mode and nice_mode share the exchange_mode
        // icon. An unknown label gets no icon and an empty name, so its row shows no text.
        val (icon, name) = when {
            itemInfo == context.getString(R.string.app_skin) -> {
                getDrawableById(R.drawable.app_skin) to context.getString(R.string.app_skin)
            }

            itemInfo == context.getString(R.string.elderly_mode) -> {
                getDrawableById(R.drawable.icon_elderly_mode) to context.getString(R.string.elderly_mode)
            }
            itemInfo == context.getString(R.string.device_share) -> {
                getDrawableById(R.drawable.ic_drawer_menu_device_share) to context.getString(R.string.device_share)
            }
            itemInfo == context.getString(R.string.usage_instruction_title) -> {
                getDrawableById(R.drawable.ic_drawer_menu_usage_instruction) to context.getString(R.string.usage_instruction_title)
            }
            itemInfo == context.getString(R.string.recommend_mode) -> {
                getDrawableById(R.drawable.exchange_mode) to context.getString(R.string.recommend_mode)
            }
            itemInfo == context.getString(R.string.nice_mode) -> {
                getDrawableById(R.drawable.exchange_mode) to context.getString(R.string.nice_mode)
            }
            itemInfo == context.getString(R.string.contact_customer_service) -> {
                getDrawableById(R.drawable.ic_drawer_menu_contact) to context.getString(R.string.contact_customer_service)
            }

            else -> null to ""
        }
        // 设置Drawable的尺寸
        icon?.setBounds(0, 0, 60, 60)
        // The bounds above are required by setCompoundDrawables, and 60 by 60 is in pixels, not
        // dp.
        return Pair(icon, name)
    }

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        if (dataList.isEmpty()) return
        val pair = getIconAndName(dataList[position])

        // 设置图标和文本
        holder.setItemText.text = pair.second
        // The icon goes in the top slot, above the text.
        pair.first?.let { holder.setItemText.setCompoundDrawables(null, it, null, null) }

        // 设置点击事件
        holder.setItemLayout.setOnClickListener {
            // The position is captured at bind time and is passed unchanged on each tap.
            onItemClickListener?.invoke(position)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself, while parent still
        // supplies the layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_myfragment_set, parent, false)
        return SettingViewHolder(view)
    }

    // 设置item点击监听器
    fun setOnItemClickListener(onItemClick: (position: Int) -> Unit) {
        this.onItemClickListener = onItemClick
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Looks up the row container and its label once, when the holder is created.
     */
    class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val setItemLayout: LinearLayout = itemView.findViewById(R.id.setItem)
        val setItemText: TextView = itemView.findViewById(R.id.setItemTv)
    }
}
