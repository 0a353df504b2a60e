/*
 * Serves a list view's rows. getView reuses convertView when one is given, or else inflates the
 * option layout, then fills in the text, its left icon and its colour. The current choice is found
 * by comparing each option's text with current, so a null current marks nothing, and options that
 * share a text are all marked.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.bridarex.widget.R
import com.bridarex.widget.bean.SelectOption

/** The choices of a widget setting (its baby, a row's kind): icon and name, the current one marked. */
class SelectOptionAdapter(
    private val context: Context,
    private val options: List<SelectOption>,
    private val current: String?
) : BaseAdapter() {

    override fun getCount(): Int = options.size

    override fun getItem(position: Int): SelectOption = options[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.widget_adapter_option, parent, false)
        val option = options[position]
        view.findViewById<TextView>(R.id.optionText).apply {
            text = option.text
            // 0 means no drawable, so an option without an icon clears any icon a reused row had.
            setCompoundDrawablesWithIntrinsicBounds(option.iconRes ?: 0, 0, 0, 0)
            setTextColor(context.getColor(if (option.text == current) R.color.app_color else R.color.basis_black))
        }
        return view
    }
}
