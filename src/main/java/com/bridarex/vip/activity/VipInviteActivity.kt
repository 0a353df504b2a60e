/*
 * Lets the user pick from a horizontal row of accounts returned by VipApp.fetchDeviceUids and send
 * them invitations. Fetched accounts go into shareAccounts, all checked. That same list backs the
 * adapter, so a tap toggles an entry in place by its position. The invite card builds one
 * parameter map per checked account and sends it as Gson JSON through HttpUtils. The callback of
 * that request pushes the comma-joined phones, and the callback of the push dismisses loading,
 * shows a toast and closes the page two seconds later.
 */
package com.bridarex.vip.activity

import adapters.InviteAccountAdapter
import android.view.View
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.gyf.immersionbar.ImmersionBar
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.vip.R
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.data.ShareAccountData
import com.bridarex.vip.http.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

class VipInviteActivity : BaseActivity2() {
    private var recyclerView: RecyclerView? = null
    private var postInviteCardView: CardView? = null
    private var adapter: InviteAccountAdapter? = null

    /**
     * The adapter gets this one list at construction and again through setNewData, so click
     * positions index straight into it, and a change to isChecked here is what the row shows after
     * notifyItemChanged.
     */
    private val shareAccounts = mutableListOf<ShareAccountData>()

    override fun getLayoutId(): Int {
        return R.layout.vip_activity_cloud
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .init()
    }

    override fun onPostInit() {
        super.onPostInit()
        loadAccounts()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout?.setOnLeftViewClickListener {
            onBackClick(it)
        }
        recyclerView = findViewById(R.id.recyclerView)
        postInviteCardView = findViewById(R.id.postInviteCardView)
        val layoutManager = LinearLayoutManager(this)
        // Horizontal orientation lays the accounts out in a single scrolling row.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView?.layoutManager = layoutManager
        adapter = InviteAccountAdapter(shareAccounts)
        adapter?.setOnItemClickListener { itemAdapter, view, position ->
            onItemClick(itemAdapter, view, position)
        }
        recyclerView?.adapter = adapter
        postInviteCardView?.setOnClickListener { onInviteClick(it) }
    }

    fun isTitleLayoutHidden(): Boolean {
        return false
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onItemClick(
        itemAdapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // Only checked accounts end up in the invite parameters and in the pushed phone list, so
        // this toggle is the whole selection mechanism.
        shareAccounts[position].isChecked = !shareAccounts[position].isChecked
        adapter?.notifyItemChanged(position)
    }

    private fun onInviteClick(view: View) {
        inviteSelectedContacts()
    }

    private fun loadAccounts() {
        // Cleared before the fetch so accounts from an earlier load are not kept next to the new
        // ones.
        shareAccounts.clear()
        VipApp.fetchDeviceUids(this) { accounts ->
            onAccountsLoaded(accounts)
        }
    }

    private fun onAccountsLoaded(accounts: List<ShareAccountData>) {
        // Every fetched account starts selected, so the user deselects rather than selects: three
        // fetched accounts give three invite entries unless some are tapped off.
        accounts.forEach { account -> account.isChecked = true }
        shareAccounts.addAll(accounts)
        adapter?.setNewData(shareAccounts)
    }

    private fun inviteSelectedContacts() {
        val pimg = SpUtils.getString(this, "HEAD")
        val pphone = SpUtils.getString(this, "PHONE")
        val puid = SpUtils.getString(this, "USERUID")
        val selectedAccounts = shareAccounts.filter { account -> account.isChecked }
        // One map per checked account pairs the stored pimg, pphone and puid values read above
        // with that account's img and phone; a null or empty shareName falls back to the app name.
        val params = selectedAccounts.map { account ->
            mapOf(
                "pimg" to pimg,
                "pphone" to pphone,
                "puid" to puid,
                "img" to account.img,
                "phone" to account.phone,
                "shareName" to if (account.shareName.isNullOrEmpty()) resources.getString(R.string.app_name) else account.shareName
            )
        }
        // Uses the checked accounts but skips null or empty phones, so checked accounts with
        // phones a and b plus a checked one without a phone give "a,b".
        val phones = shareAccounts
            .filter { account -> account.isChecked && !account.phone.isNullOrEmpty() }
            .joinToString(",") { account -> account.phone!! }

        // With nothing checked the method returns here, before the loading indicator is shown, so
        // no request is made.
        if (params.isEmpty()) {
            ToastUtil.showDefault(this, getString(R.string.vip_invite_min))
            return
        }
        val str = Gson().toJson(params)
        showLoading("")
        // The push is issued only from this callback, so it follows the invite request, using the
        // phone string built before the call.
        HttpUtils.inviteBitchFriends(this, str) {
            sendToInvitePhones(phones)
        }
    }

    private fun sendToInvitePhones(it: String) {
        HttpUtils.inviteBatchPushMessage(this, it) {
            onPhonesPushed()
        }
    }

    private fun onPhonesPushed() {
        dismissLoading()

        ToastUtil.showDefault(this, resources.getString(R.string.vip_invite_tips))
        // Close the page shortly after the toast is shown
        lifecycleScope.launch(Dispatchers.Main) {
            // lifecycleScope cancels this coroutine if the activity is destroyed first, so finish
            // only runs while the page is still alive.
            delay(2.seconds)
            finish()
        }
    }
}
