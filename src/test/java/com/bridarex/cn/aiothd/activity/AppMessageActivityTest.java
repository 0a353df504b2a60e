/*
 * Drives the visitor-invitation screen against the shared VendorApiServer. One account invites
 * another through HttpUtils, the invited account opens AppMessageActivity, and a refuse tapped
 * while the list reloads must reach the server's visitor row. Each signedIn call changes which
 * account the phone acts as, so the order of the sign-ins decides who sends the invitation and who
 * receives it.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.cloud.http.HttpUtils;
import com.bridarex.cn.aiothd.R;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vendorapi.CloudRoutes;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppMessageActivityTest {

    /** While the invitations load again (as on a pull to refresh), a tap on a shown invitation's refuse answers it. */
    @Test
    public void invitationShownDuringAReloadCanBeRefused() {
        VendorApiServer.shared();
        signedIn("13900000082", "abc12345");
        signedIn("13900000081", "abc12345");
        // A one-element array lets the callback lambda set a flag that the test thread then polls
        // through waitFor.
        boolean[] invited = {false};
        HttpUtils.INSTANCE.inviteVisitor(RuntimeEnvironment.getApplication(), "13900000082", "Grandma",
                (code, message) -> { invited[0] = true; return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        waitFor(() -> invited[0]);
        // Signing in again as 13900000082 makes the invited account the phone's account before the
        // message screen opens.
        signedIn("13900000082", "abc12345");
        ActivityController<AppMessageActivity> screen = Robolectric.buildActivity(AppMessageActivity.class).setup().visible();
        RecyclerView rows = screen.get().findViewById(R.id.rl_news);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // Measuring and laying out at 1080 x 1920 gives the RecyclerView a child view for row 0;
        // without this, getChildAt(0) below would be null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);

        // The reload is started and the tap below comes before it finishes, which is the case
        // under test.
        screen.get().loadInvites();
        rows.getChildAt(0).findViewById(R.id.refuseView).performClick();
        CloudRoutes.Visitor visitor = CloudRoutes.of(store()).visitors.stream()
                .filter(v -> v.phone.equals("13900000082")).findFirst().get();
        // The visitor is the server's own object, so the wait polls until the refuse has set its
        // status to 2.
        waitFor(() -> visitor.status == 2);
        screen.pause().stop().destroy();
    }
}
