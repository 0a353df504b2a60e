/*
 * Shows a bottom popup with a horizontal row of catalogue categories and a vertical list of the
 * articles in the selected category, and opens with the article whose URL equals webUrl
 * highlighted. The two adapters are built on the popup's own titles and articles lists, so each
 * click handler first changes those lists and the isChecked flags in place and then refreshes the
 * adapters. onCreate clears every flag, picks the starting category and wires both click
 * listeners. Tapping a category only changes which articles are listed, while tapping an article
 * works out the checked category again and passes the article's URL to onResult.
 */
package com.bridarex.device.widget.popupwindow

import com.blankj.utilcode.util.ColorUtils

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.core.BottomPopupView
import com.bridarex.baselib.bean.CatalogueBean
import com.bridarex.device.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ParentingBabyCataloguePopupView : BottomPopupView {
    /**
     * Only the full constructor fills this; after the one-argument constructor it stays empty, so
     * onCreate checks nothing and both lists show no rows.
     */
    private var titles: MutableList<CatalogueBean.CatalogueBeanTitleBean> = mutableListOf()
    /**
     * Holds only the current category's articles; it is cleared and refilled rather than
     * reassigned, because ContentAdapter was built with this list instance.
     */
    private var articles: ArrayList<CatalogueBean.CatalogueBeanTitleBean.CatalogueBeanContentBean> = arrayListOf()
    private val context: Context

    /**
     * Compared by equality with each articleUrl in onCreate; if no article matches, the first
     * category is selected instead.
     */
    private var webUrl: String? = null
    var onResult: ((String) -> Unit)? = null
    private var selectedIndex: Int = 0

    private var contentAdapter: ContentAdapter? = null

    /**
     * Null entries are dropped and a null list gives an empty one, but the remaining beans are the
     * caller's objects, so the isChecked flags set later are visible on them.
     */
    constructor(context: Context, list: List<CatalogueBean.CatalogueBeanTitleBean>?,webUrl: String,onResult: (String) -> Unit) : super(context) {
        this.context = context
        this.webUrl = webUrl
        this.onResult = onResult
        this.titles = list?.filterNotNull()?.toMutableList() ?: mutableListOf()
    }

    constructor(context: Context) : super(context) {
        this.context = context
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_parenting_baby_catalogue_list
    }

    override fun onCreate() {
        super.onCreate()

        val recyclerViewTitle = findViewById<RecyclerView>(R.id.recyclerView_title)
        val recyclerViewContent = findViewById<RecyclerView>(R.id.recyclerView_content)

        // 🔹 重置所有 isChecked 状态
        titles.forEach { title ->
            title.isChecked = false
            // Flags left over from an earlier showing of the same beans would otherwise leave a
            // second category or article highlighted.
            title.articleModelList.forEach { article ->
                article.isChecked = false
            }
        }

        // return@loop leaves the whole run block, skipping the remaining iterations and the
        // fallback below; for example, if the third article of category 1 matches, category 1 and
        // that article are checked, articles holds category 1's list, and category 0 is not
        // checked.
        run loop@ {
            titles.forEachIndexed { titleIndex, title ->
                title.articleModelList.forEachIndexed { articleIndex, article ->
                    if (webUrl == article.articleUrl) {
                        // 选中当前分类
                        selectedIndex = titleIndex
                        title.isChecked = true
                        article.isChecked = true
                        // 只展示当前分类的内容
                        articles.clear()
                        articles.addAll(title.articleModelList)
                        return@loop
                    }
                }
            }

            // 如果没有找到匹配的文章，默认选中第一个分类
            if (titles.isNotEmpty()) {
                // Reached only when no article matched; with an empty titles list nothing is
                // checked and articles stays empty.
                selectedIndex = 0
                titles[0].isChecked = true
                articles.clear()
                articles.addAll(titles[0].articleModelList)
            }
        }

        val titleAdapter = TitleAdapter()
        //标题初始化 使用水平方向
        recyclerViewTitle.layoutManager = LinearLayoutManager(recyclerViewTitle.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerViewTitle.adapter = titleAdapter
        // 设置item切换无动画效果
        (recyclerViewTitle.itemAnimator as? androidx.recyclerview.widget.SimpleItemAnimator)?.supportsChangeAnimations = false

        //添加文章标题点击事件
        titleAdapter.setItemClickListener { position ->
            if (position in titles.indices) {
                // 取消所有大分类
                titles.forEach { it.isChecked = false }
                // 选中点击的那个
                titles[position].isChecked = true
                selectedIndex = position
                // 只展示当前分类的内容
                articles.clear()
                articles.addAll(titles[position].articleModelList)
                // Flags changed on both the old and the new category row, so all rows are rebound;
                // article flags are left as they are, so an article checked earlier is still
                // highlighted when its category is shown again.
                titleAdapter.notifyDataSetChanged()
                // contentAdapter is assigned further down in onCreate, but this listener runs only
                // on a later click, by which time it is set.
                contentAdapter?.setNewData(articles)

            }
        }

        contentAdapter = ContentAdapter()
        //内容列表默认一列显示
        recyclerViewContent.layoutManager = LinearLayoutManager(recyclerViewContent.context, RecyclerView.VERTICAL, false)
        recyclerViewContent.adapter = contentAdapter
        // 设置item切换无动画效果
        (recyclerViewContent.itemAnimator as? androidx.recyclerview.widget.SimpleItemAnimator)?.supportsChangeAnimations = false
        contentAdapter?.setItemClickListener { position ->
            if (position in articles.indices) {
                // Read before the flags change so the callback gets the tapped article's URL.
                val articleUrl = articles[position].articleUrl
                // 取消文章
                titles.forEach { title ->
                    title.articleModelList.forEach { it.isChecked = false }
                }
                // 选中点击的那个
                articles[position].isChecked = true

                // Categories before the one holding the checked article are unchecked, the first
                // one that holds it is checked and the loop stops, and later categories keep their
                // flags; for example, with a click in category 1, category 0 is cleared, category
                // 1 is checked and category 2 is not visited.
                for (index in titles.indices) {
                    val bean = titles[index]
                    val hasChecked = bean.articleModelList.any { it.isChecked }
                    if(!hasChecked) {
                        titles[index].isChecked = hasChecked
                    }else {
                        titles[index].isChecked = true
                        selectedIndex = index
                        break
                    }
                }

                // The list is the same instance, so this only makes the rows redraw their colours
                // for the new flags.
                contentAdapter?.setNewData(articles)
                titleAdapter.notifyDataSetChanged()

                // 回调选中的 articleUrl
                onResult?.invoke(articleUrl)
            }
        }


    }


    // 标题适配器
    inner class TitleAdapter() : BaseQuickAdapter<CatalogueBean.CatalogueBeanTitleBean, BaseViewHolder>(R.layout.item_catalogue_title, titles) {

        private var itemClickListener: ((Int) -> Unit)? = null

        override fun convert(helper: BaseViewHolder, bean: CatalogueBean.CatalogueBeanTitleBean) {
            val titleTextView = helper.getView<TextView>(R.id.tv_title)
            val numberTextView = helper.getView<TextView>(R.id.tv_sum)
            val tvLine = helper.getView<View>(R.id.view_line)
            titleTextView.text = bean.title ?: ""
            // Shows the total number of articles in the category, whichever one is checked.
            numberTextView.text = "${bean.articleModelList.size}"
            // Comparing with true means a flag that is not true draws the row as unchecked.
            titleTextView.setTextColor(ColorUtils.getColor( if (bean.isChecked == true) R.color.app_color else R.color.basis_black))
            numberTextView.setTextColor(ColorUtils.getColor(if (bean.isChecked == true) R.color.app_color else R.color.basis_gray))
            tvLine.visibility = if (bean.isChecked == true) {
                View.VISIBLE
            } else {
                View.GONE
            }

            helper.itemView.setOnClickListener {
                // The position is read when the click happens, not when the row was bound, and
                // NO_POSITION means the row is not laid out at that moment, so the click is
                // ignored.
                val layoutPosition = helper.layoutPosition
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    itemClickListener?.invoke(layoutPosition)
                }
            }

        }

        fun setItemClickListener(listener: (Int) -> Unit) {
            itemClickListener = listener
        }
    }


    // 内容适配器
    inner class ContentAdapter() : BaseQuickAdapter<CatalogueBean.CatalogueBeanTitleBean.CatalogueBeanContentBean, BaseViewHolder>(R.layout.item_catalogue_content, articles) {

        private var itemClickListener: ((Int) -> Unit)? = null

        override fun convert(helper: BaseViewHolder, bean: CatalogueBean.CatalogueBeanTitleBean.CatalogueBeanContentBean) {
            val contentTextView = helper.getView<TextView>(R.id.tv_content)
            contentTextView.text = bean.articleTitle ?: ""
            contentTextView.setTextColor(ColorUtils.getColor(if (bean.isChecked == true) R.color.app_color else R.color.basis_black))

            helper.itemView.setOnClickListener {
                val layoutPosition = helper.layoutPosition
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    itemClickListener?.invoke(layoutPosition)
                }
            }

        }

        fun setItemClickListener(listener: (Int) -> Unit) {
            itemClickListener = listener
        }
    }



}
