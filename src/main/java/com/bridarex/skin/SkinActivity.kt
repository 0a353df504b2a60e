/*
 * Shows skin previews in a two-column grid and lets the user pick one through a popup. Tapping a
 * grid item shows the popup, which is built once in initView, and half a second later moves it to
 * the tapped position. Confirming in the popup stores that entry's skin index with SkinManager and
 * finishes with RESULT_OK, while the title's left button finishes with RESULT_CANCELED. The
 * adapter and the confirm callback each call getSkinList(), which builds a fresh list every time,
 * so grid positions and popup positions match only while that list's order stays fixed.
 */
package com.bridarex.skin

import android.app.Activity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import popup.PopupConfig
import com.blankj.utilcode.util.ScreenUtils
import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.skin.data.SkinData
import com.bridarex.skin.dialog.SkinPopupView
import com.lxj.xpopup.interfaces.SimpleCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.skin.SkinAdapter
import skin.SkinManager
import kotlin.time.Duration.Companion.milliseconds

class SkinActivity : BaseActivity2() {

    override fun getLayoutId() = R.layout.skin_activity_main

    /**
     * skinPopup is kept so showSkinDialog can move its page, and basePopup wraps it for showing.
     */
    private var skinPopup: SkinPopupView? = null
    private var basePopup: BasePopupView? = null

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            // The caller sees that no skin was chosen.
            finishWithResult(Activity.RESULT_CANCELED)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = SkinAdapter(getSkinList())
        val layoutMgr = GridLayoutManager(this, 2)
        // Two spans filled row by row, so the skins appear in rows of two.
        layoutMgr.setOrientation(LinearLayoutManager.VERTICAL)
        recyclerView.layoutManager = layoutMgr
        recyclerView.adapter = adapter

        adapter.setOnItemClickListener { _, _, position ->
            showSkinDialog(position)
        }

        // The popup must exist before any tap, because showSkinDialog uses safe calls and would
        // silently do nothing while it is null.
        initPopup()
    }

    private fun initPopup() {
        // The popup hands on the position of the confirmed preview; the list gives its skin index.
        skinPopup = SkinPopupView(this@SkinActivity) { position ->
            val skinValue = getSkinList()[position].index
            SkinManager.setSkinIndex(skinValue)

            finishWithResult(Activity.RESULT_OK)
        }
        // The popup is at most screen-sized and cannot be dragged. Only back dismisses it, so a
        // touch outside cannot close it by accident.
        basePopup = PopupConfig.PopupBuilder(this)
            .shadowBackground(true)
            .maxWidth(ScreenUtils.getScreenWidth())
            .maxHeight(ScreenUtils.getScreenHeight())
            .enableDrag(false)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(true)
            .setPopupCallback(PopupListener())
            .asCustom(skinPopup)
    }

    fun finishWithResult(code: Int) {
        // The result is set before finish so it is delivered to the caller.
        setResult(code)
        finish()
    }

    /**
     * The entries are in display order, not index order: 0, 7, then 1 to 6.
     */
    fun getSkinList(): ArrayList<SkinData> {
        val data = ArrayList<SkinData>()
        data.add(SkinData(getString(R.string.app_skin_0), R.drawable.app_skin_preview_0, 0))
        data.add(SkinData(getString(R.string.app_skin_7), R.drawable.app_skin_preview_7, 7))
        data.add(SkinData(getString(R.string.app_skin_1), R.drawable.app_skin_preview_1, 1))
        data.add(SkinData(getString(R.string.app_skin_2), R.drawable.app_skin_preview_2, 2))
        data.add(SkinData(getString(R.string.app_skin_3), R.drawable.app_skin_preview_3, 3))
        data.add(SkinData(getString(R.string.app_skin_4), R.drawable.app_skin_preview_4, 4))
        data.add(SkinData(getString(R.string.app_skin_5), R.drawable.app_skin_preview_5, 5))
        data.add(SkinData(getString(R.string.app_skin_6), R.drawable.app_skin_preview_6, 6))
        return data
    }

    fun showSkinDialog(index: Int) {
        basePopup?.show()
        // The page is set only after the popup has had time to show. Because the coroutine runs in
        // lifecycleScope, the wait is cancelled if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(500.milliseconds)
            skinPopup?.setCurrentItem(index)
        }
    }

    private class PopupListener : SimpleCallback() {
        override fun onDismiss(popupView: BasePopupView?) {
            super.onDismiss(popupView)
        }
    }

}
