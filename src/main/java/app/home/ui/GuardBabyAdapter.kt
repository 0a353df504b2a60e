/*
 * Shows babies as rows with a round head image and a nickname, and passes row clicks to one
 * listener set by setOnItemClickListener. When a baby has an img value the head comes from
 * OssUtils.downloadHeadCover and is loaded through Glide; otherwise a drawable is picked by sex.
 * The download callback loads only if the holder's adapterPosition still equals the requested
 * position, so a recycled row does not get another baby's head.
 */
package app.home.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.f_2
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.cn.aiothd.R
import l4.c_2

/**
 * 我的-守护宝宝 适配器
 */
class GuardBabyAdapter(
    private val context: Context,
    guardData: List<BabyInfoListRes.BabyInfoListResDetail>
) : RecyclerView.Adapter<GuardBabyAdapter.GuardBabyViewHolder>() {


    /**
     * The given list is kept, not copied, so later changes to it show only after the caller
     * notifies the adapter.
     */
    private val babies = guardData


    /**
     * 点击 item 的回调监听器
     */
    private var onItemClickListener: ((View, Int, BabyInfoListRes.BabyInfoListResDetail) -> Unit)? =
        null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuardBabyViewHolder {
        return GuardBabyViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_myfragment_guardbaby,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: GuardBabyViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (babies.isNotEmpty()) {
            // A null or empty nickname clears the name text.
            if (!babies[position].nickname.isNullOrEmpty())
                holder.nameView.text = babies[position].nickname
            else
                holder.nameView.text = ""

            //判断宝宝头像是否存在：存在时，就拿到头像，显示出来；不存在，判断宝宝性别，展示不同头像
            when {
                !babies[position].img.isNullOrEmpty() -> {
                    // Posting runs the download later on the main thread instead of during
                    // binding.
                    holder.headView.post{ loadGuardBabyHead( position, holder) }
                }

                // sex 1 shows boy_baby; every other value shows girl_baby.
                babies[position].sex == 1 ->  GlideProvider.getRequestManager(context)?.load(R.drawable.boy_baby)?.into(holder.headView)
                else ->  GlideProvider.getRequestManager(context)?.load(R.drawable.girl_baby)?.into(holder.headView)
            }
        } else {
            GlideProvider.getRequestManager(context)?.load(R.drawable.boy_baby)?.into(holder.headView)
        }

        // item 点击事件监听
        holder.itemLayout.setOnClickListener(object : f_2.c_2(10) {
            override fun a(v: View, filterActionType: Int) {
                if (filterActionType == 1) {
                    onItemClickListener?.invoke(v, position, babies[position])
                }
            }

            override fun b(v: View) {
            }
        })
    }

    override fun getItemCount(): Int {
        return babies.size
    }


    /**
     * 获取守护宝宝头像
     */
    private fun loadGuardBabyHead(position: Int, holder: GuardBabyViewHolder) {
        OssUtils.downloadHeadCover(babies[position].img) {
            // If the row was rebound to another position meanwhile, the URL is dropped and the
            // view keeps what it shows.
            if (holder.adapterPosition == position) loadRemoteHead(holder, it)
            Unit
        }
    }


    /**
     * Returns null when getRequestManager returns null; callers ignore the result.
     */
    private fun loadRemoteHead(holder: GuardBabyViewHolder, url: String) =
        GlideProvider.getRequestManager(context)?.load(url)?.g(c_2.b)
            ?.g0(true)
            ?.W(R.drawable.default_head)
            ?.j(R.drawable.default_head)?.h()
            ?.into(holder.headView)


    /**
     * 设置点击 item 的回调
     *
     * @param onCommonItemClick
     */
    fun setOnItemClickListener(onCommonItemClick: (View, Int, BabyInfoListRes.BabyInfoListResDetail) -> Unit) {
        // Only one listener is kept; rows bound earlier read the field at click time, so they call
        // the newest one.
        onItemClickListener = onCommonItemClick
    }

    /**
     * 守护宝宝ViewHolder
     */
    class GuardBabyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // item 布局
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.guardBabyItem)

        // 头像
        val headView: CircleImageView = itemView.findViewById(R.id.babyHead)

        // 宝宝名字
        val nameView: TextView = itemView.findViewById(R.id.babyName)
    }
}
