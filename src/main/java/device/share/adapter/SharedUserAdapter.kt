/*
 * Shows a list of user name strings, one TextView per row, and hands the tapped string to the
 * lambda set by setOnResultListener.
 */
package device.share.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.device_share.R

class SharedUserAdapter(
    private val mContext: Context,
    private val mDataList: List<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setOnResultListener is called; taps before that are ignored.
     */
    private var onResultListener: ((String) -> Unit)? = null

    fun setOnResultListener(onResult: (String) -> Unit) {
        onResultListener = onResult
    }

    /**
     * The list here is non-null, so its size is used directly.
     */
    override fun getItemCount(): Int = mDataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_device_shared_user, parent, false)
        return SharedUserViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as SharedUserViewHolder

        // Only non-empty entries are written to the view; the click below still reports the entry
        // as stored, empty or not.
        if (!TextUtils.isEmpty(mDataList[position])) {
            vh.username.text = mDataList[position]
        }

        vh.itemView.setOnClickListener {
            onResultListener?.invoke(mDataList[position])
        }
    }

    class SharedUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val username: TextView = itemView.findViewById(R.id.username)
    }
}
