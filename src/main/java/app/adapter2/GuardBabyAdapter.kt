/*
 * A RecyclerView adapter that turns a fixed list of baby records into rows, each with a name and a
 * round head picture, and reports row taps to an optional listener. onBindViewHolder fills the
 * name and picks the picture. With no image URL it uses a bundled drawable chosen by sex.
 * Otherwise it resolves the image through OssUtils.downloadHeadCover and loads the result with
 * Glide, but only if the holder is still bound to the same position. Taps do nothing until
 * setItemClickListener has been called.
 */
package app.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ClickUtils
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bridarex.baselib.bean.BabyInfoListRes.BabyInfoListResDetail
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.cn.aiothd.R

class GuardBabyAdapter(private val context: Context, private val guardData: List<BabyInfoListResDetail>) : RecyclerView.Adapter<GuardBabyAdapter.GuardBabyViewHolder>() {
    /**
     * Stays null until setItemClickListener is called; it is invoked with the tapped view, the
     * bind-time position and that position's item.
     */
    private var itemClickListener: ((View, Int, BabyInfoListResDetail) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuardBabyViewHolder {
        // The row is inflated against the parent for layout params but not attached, since
        // RecyclerView attaches it itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_myfragment_guardbaby, parent, false)
        return GuardBabyViewHolder(view)
    }

    override fun onBindViewHolder(holder: GuardBabyViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Guards the index reads below; if the list is empty, the row only gets the boy drawable
        // and no name is set.
        if (guardData.isNotEmpty()) {
            // A null or empty nickname clears the text, so a recycled holder does not keep the
            // previous row's name.
            if (!guardData[position].nickname.isNullOrEmpty()) {
                holder.babyName.text =
                    guardData[position].nickname
            } else {
                holder.babyName.text = ""
            }
            if (guardData[position].img.isNullOrEmpty()) {
                // Only sex == 1 selects boy_baby; any other value falls through to girl_baby.
                if (guardData[position].sex == 1) GlideProvider.getRequestManager(context)?.load(R.drawable.boy_baby)?.into(holder.babyHead)
                else GlideProvider.getRequestManager(context)?.load(R.drawable.girl_baby)?.into(holder.babyHead)
            } else {
                // The URL is signed by OssUtils.getPresignedUrl, and the image is loaded
                // in its callback. The callback reads guardData with the position captured at bind
                // time.
                holder.babyHead.post{
                    // Runs from the view's message queue after this bind returns, so the download
                    // starts outside onBindViewHolder.
                    OssUtils.downloadHeadCover(guardData[position].img) {
                        // A holder rebound to another row in the meantime keeps its new picture.
                        if (holder.adapterPosition == position) {
                            // skipMemoryCache(true) makes each bind reload from the disk cache or
                            // network; default_head shows while loading and on failure.
                            GlideProvider.getRequestManager(context)?.load(it)?.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)?.skipMemoryCache(true)?.placeholder(R.drawable.default_head)
                                ?.error(R.drawable.default_head)?.into(holder.babyHead)
                        }
                        // The download callback's lambda must end in Unit.
                        Unit
                    }
                }
            }
        } else {
           GlideProvider.getRequestManager(context)?.load(R.drawable.boy_baby)?.into(holder.babyHead)
        }

        // Each bind replaces the previous listener, so the position and item passed on tap are
        // those from the latest bind of this holder.
        holder.guardBabyItem.setOnClickListener(object : ClickUtils.OnMultiClickListener(10) {
            // Only the first click of a series is handled
            override fun onBeforeTriggerClick(v: View, type: Int) {
                // For example, taps 1 through 9 of a series report types 1 to 9, and only type 1
                // reaches itemClickListener.
                if (type == 1 && itemClickListener != null) {
                    itemClickListener?.invoke(v, position, guardData[position])
                }
            }

            override fun onTriggerClick(v: View) {}
        })
    }

    override fun getItemCount(): Int {
        // The count always equals the list size given at construction.
        return guardData.size
    }

    fun setItemClickListener(onCommonItemClick: (View, Int, BabyInfoListResDetail) -> Unit) {
        itemClickListener = onCommonItemClick
    }

    /**
     * Looks up the three child views once per inflated row, so rebinding does no further
     * findViewById calls.
     */
    class GuardBabyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val guardBabyItem: RelativeLayout = itemView.findViewById(R.id.guardBabyItem)
        val babyHead: CircleImageView = itemView.findViewById(R.id.babyHead)
        val babyName: TextView = itemView.findViewById(R.id.babyName)
    }
}
