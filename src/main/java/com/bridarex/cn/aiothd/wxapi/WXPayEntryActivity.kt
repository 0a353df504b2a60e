/*
 * Activity that the WeChat SDK delivers payment results to. It creates the API object and passes
 * the launching intent, or a later one from onNewIntent, to handleIntent. The SDK then calls
 * onResp, which reports success or failure to PayUtils and finishes the activity.
 */
package com.bridarex.cn.aiothd.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bridarex.vip.manager.PayUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private var wxApi: IWXAPI? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest result intent.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
    }

    override fun onResp(baseResp: BaseResp) {
        // Only ERR_OK counts as success; every other code, including a user cancel, is reported as
        // false.
        val resp = baseResp as PayResp
        PayUtils.handlePayResult(resp.errCode == BaseResp.ErrCode.ERR_OK)
        finish()
    }

}
