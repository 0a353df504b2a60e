/*
 * Shows an attached popup that lists the given babies vertically and reports the tapped row's
 * position back through onSelected. onCreate expects the layout returned by getImplLayoutId to
 * contain babyRecyclerView, and it hands selectedIndex to the adapter alongside the list.
 */
package com.bridarex.feed_diary.dialog

import adapter.FeedBabyAdapter
import android.annotation.SuppressLint
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.core.AttachPopupView
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.FeedBaby

@SuppressLint("ViewConstructor")
class SelectBabyPopupDialog(
    private val mContext: Context,
    val feedBabyList: List<FeedBaby>,
    private val selectedIndex: Int,
    private val onSelected: (Int) -> Unit
) : AttachPopupView(mContext) {

    override fun getImplLayoutId(): Int {
        return R.layout.diary_baby_select_popup_view
    }

    override fun onCreate() {
        super.onCreate()
        val recyclerView: RecyclerView = findViewById(R.id.babyRecyclerView)
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager

        val adapter = FeedBabyAdapter(feedBabyList, selectedIndex)
        // The adapter position is passed on unchanged, so it indexes feedBabyList directly;
        // nothing here dismisses the popup.
        adapter.setOnItemClickListener { _, _, position ->
            onSelected(position)
        }
        recyclerView.adapter = adapter
    }
}
