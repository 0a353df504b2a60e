/*
 * Lists the drive's visitors and sends invitations by phone number. Layout init wires up the
 * title's back button, the two inputs, the list and the invite button. onPostInit then fetches the
 * visitors, and each successful invite, cancel or re-invite fetches them again. The adapter is
 * built over the activity's own visitors list, which loadVisitors refills in place.
 */
package com.bridarex.cloud.activity

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.VisitorAdapter
import com.bridarex.cloud.data.VisitorData
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.http.InviteType

/**
 * Shares the current user's drive with family: the people it is shared with or invited, and an
 * invitation to a phone number. An accepted visitor can be cancelled, a refused one invited again.
 */
class CloudInviteActivity : BaseActivity2() {

    private var adapter: VisitorAdapter? = null
    private val visitors = ArrayList<VisitorData>()
    private var phoneInput: EditText? = null
    private var nameInput: EditText? = null

    override fun getLayoutId(): Int = R.layout.cloud_activity_invite

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.titleLayout)?.setOnLeftViewClickListener { finish() }
        phoneInput = findViewById(R.id.phoneInput)
        nameInput = findViewById(R.id.nameInput)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = VisitorAdapter(visitors).also {
            // The position indexes visitors directly, which works because the adapter was given
            // this same list.
            it.setOnItemChildClickListener { _, _, position -> onVisitClick(visitors[position]) }
        }
        recyclerView.adapter = adapter
        findViewById<View>(R.id.inviteView).setOnClickListener { invite() }
    }

    override fun onPostInit() {
        super.onPostInit()
        loadVisitors()
    }

    private fun loadVisitors() {
        // Failures are ignored, leaving the previous list on screen.
        HttpUtils.getVisitors(this, { list ->
            visitors.clear()
            visitors.addAll(list)
            adapter?.setNewData(visitors)
        }, {})
    }

    private fun invite() {
        val phone = phoneInput?.text?.toString()?.trim().orEmpty()
        // VisitorAdapter masks the fourth to seventh digits, so shorter numbers are not sent.
        if (phone.length < 7) {
            ToastUtil.showCenter(this, getString(R.string.cloud_invite_phone))
            return
        }
        val shareName = nameInput?.text?.toString()?.trim().orEmpty()
        HttpUtils.inviteVisitor(this, phone, shareName, { code, message ->
            ToastUtil.showCenter(this, message)
            if (code == 1) {
                // On success pushInvite is called for the same number with its result ignored,
                // then the phone field is cleared and the list reloaded.
                HttpUtils.pushInvite(this, phone) {}
                phoneInput?.setText("")
                loadVisitors()
            }
        }, {})
    }

    private fun onVisitClick(visitor: VisitorData) {
        // A visitor without a fid cannot be acted on, so the tap is ignored.
        val fid = visitor.fid ?: return
        // Only accepted and refused visitors respond to a tap; other statuses do nothing.
        when (visitor.status) {
            InviteType.ACCEPT.type -> HttpUtils.cancelVisitor(this, fid, { loadVisitors() }, {})
            InviteType.REFUSE.type -> HttpUtils.reInviteVisitor(this, fid) { loadVisitors() }
        }
    }
}
