// Stand-in for the WeChat app (package com.tencent.mm) on the phone, as far as WeChat Pay goes: a
// billing service, so this plain stand-in takes no payment and answers every pay request unpaid.
// The served WeChat SDK (wechat-sdk-android) sends the app's PayReq to WeChat's pay entry; WeChat
// calls the app back at its WXPayEntryActivity with the PayResp, which the SDK's handleIntent reads.
package wechat;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WeChatApp {

    public static final String PACKAGE = "com.tencent.mm";
    /** WeChat's pay entry, which the app's SDK reads from WeChat's meta-data. */
    static final String PAY_ENTRY = PACKAGE + ".plugin.wallet_index.ui.OrderHandlerUI";

    /**
     * The answer given: unpaid (ERR_COMM). Nothing of the app can change it (package-private); only a
     * test, in this package among the tests, replaces it to see what the app does with a paid order.
     */
    static int answer = BaseResp.ErrCode.ERR_COMM;

    private WeChatApp() {
    }

    /** WeChat as the phone's package manager lists it: signed with WeChat's certificate, which the SDK checks, and its pay entry named. */
    public static PackageInfo packageInfo() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature(certificate())};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        return info;
    }

    /** Whether WeChat is what the intent opens. */
    public static boolean opens(Intent intent) {
        return intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName());
    }

    /**
     * WeChat's answer to the pay request the intent carries, as WeChat calls the app back: the app's
     * WXPayEntryActivity opened with the PayResp (unpaid), signed as the SDK checks. Null for any
     * other request.
     */
    public static Intent answer(Intent request) {
        Bundle sent = request.getExtras();
        String appPackage = request.getStringExtra("_mmessage_appPackage");
        if (!PAY_ENTRY.equals(request.getComponent().getClassName()) || sent == null || appPackage == null) {
            return null;
        }
        PayReq pay = new PayReq();
        pay.fromBundle(sent);
        PayResp resp = new PayResp();
        resp.errCode = answer;
        resp.errStr = answer == BaseResp.ErrCode.ERR_OK ? "" : "unpaid: no WeChat Pay here";
        resp.transaction = pay.transaction;
        resp.prepayId = pay.prepayId;
        resp.extData = pay.extData;
        resp.returnKey = "";
        Bundle back = new Bundle();
        resp.toBundle(back);
        int sdkVersion = request.getIntExtra("_mmessage_sdkVersion", 0);
        return new Intent().setClassName(appPackage, appPackage + ".wxapi.WXPayEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtras(back)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_checksum", b.a(null, sdkVersion, PACKAGE));
    }

    /** WeChat's signing certificate, as the served SDK knows it. */
    private static String certificate() {
        try {
            java.lang.reflect.Field known = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                    .getDeclaredField("WX_APP_SIGNATURE");
            known.setAccessible(true);
            return (String) known.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
