package com.bridarex.cloud;

import static com.bridarex.cn.aiothd.AppTestSupport.cloudTab;
import static com.bridarex.cn.aiothd.AppTestSupport.openFrom;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import android.app.Dialog;

import com.bridarex.cloud.activity.CloudInviteActivity;
import com.bridarex.cloud.activity.CloudMainActivity;
import com.bridarex.cloud.data.InviteHistoryDetailData;
import com.bridarex.cloud.http.HttpUtils;
import com.bridarex.cloud.http.InviteMsgType;
import com.bridarex.cloud.http.InviteType;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vendorapi.CloudRoutes;
import vendorapi.Store;
import vendorapi.VipRoutes;

@RunWith(RobolectricTestRunner.class)
public class CloudInviteTest {

    /**
     * The owner invites a family member's phone; it is listed, waiting, and told by push; the
     * member accepts and finds the owner's drive among the drives to switch to.
     */
    @Test
    public void theOwnerSharesTheDriveWithAFamilyMember() {
        // The invited phone must exist as a user before the owner invites it; the store is changed
        // only under its own lock.
        synchronized (store()) {
            store().addUser("13900000032", "abc12345");
        }
        Store.User owner = signedIn("13900000031", "abc12345");
        Intent intent = openFrom(cloudTab(owner), R.id.inviteView);
        assertEquals(CloudInviteActivity.class.getName(), intent.getComponent().getClassName());
        // openFrom hands back the intent the tap would start, so the test builds and shows the
        // invite Activity itself from that intent.
        CloudInviteActivity invite = Robolectric.buildActivity(CloudInviteActivity.class, intent).setup().visible().get();

        ((EditText) invite.findViewById(R.id.phoneInput)).setText("13900000032");
        ((EditText) invite.findViewById(R.id.nameInput)).setText("Grandma");
        // On this page inviteView submits the form; on the Cloud tab the same id opened this page.
        invite.findViewById(R.id.inviteView).performClick();

        RecyclerView visitors = invite.findViewById(R.id.recyclerView);
        waitFor(() -> visitors.getChildCount() == 1);
        TextView phone = visitors.getChildAt(0).findViewById(R.id.visitorPhone);
        // Three leading and four trailing digits stay and the middle four become stars, so
        // 13900000032 is listed as 139****0032.
        assertEquals("139****0032", phone.getText().toString());
        // The visitor is matched by the owner's userId in puid; get() throws if the invite never
        // reached the store.
        CloudRoutes.Visitor visitor = CloudRoutes.of(store()).visitors.stream()
                .filter(v -> v.puid.equals(owner.userId)).findFirst().get();
        assertEquals("13900000032", visitor.phone);
        assertEquals("Grandma", visitor.shareName);
        waitFor(() -> VipRoutes.of(store()).pushedPhones.contains("13900000032"));

        signedIn("13900000032", "abc12345");
        List<InviteHistoryDetailData> invites = new ArrayList<>();
        // The Kotlin callbacks must return Unit; the list comes back later, so it is copied into
        // invites and polled.
        HttpUtils.INSTANCE.getInviteList(RuntimeEnvironment.getApplication(), InviteMsgType.NEW.getType(), list -> {
            invites.addAll(list);
            return Unit.INSTANCE;
        });
        waitFor(() -> invites.size() == 1);
        assertEquals(owner.phone, invites.get(0).getPphone());
        // A one-element array lets the lambda set a flag that the test can then poll.
        boolean[] answered = {false};
        HttpUtils.INSTANCE.respondInvite(RuntimeEnvironment.getApplication(), invites.get(0).getFid(), InviteType.ACCEPT.getType(), () -> {
            answered[0] = true;
            return Unit.INSTANCE;
        });
        waitFor(() -> answered[0]);

        // Two items means the member's own drive plus the owner's shared one.
        CloudMainActivity drive = Robolectric.buildActivity(CloudMainActivity.class).setup().visible().get();
        // Each try taps the switcher again and closes its dialog, so ShadowDialog's latest dialog
        // is always the one just opened.
        waitFor(() -> {
            drive.findViewById(R.id.changeAccountView).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean two = dialog != null && ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2;
            if (dialog != null) {
                dialog.dismiss();
            }
            return two;
        });
    }
}
