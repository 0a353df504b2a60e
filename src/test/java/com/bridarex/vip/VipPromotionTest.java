package com.bridarex.vip;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bridarex.vip.activity.VipActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;

import vendorapi.OssObjects;
import vendorapi.Store;
import vendorapi.VendorApiServer;
import vendorapi.VipRoutes;

@RunWith(RobolectricTestRunner.class)
public class VipPromotionTest {

    /** V3: the promotion on show is claimed once and gives its days of membership. */
    @Test
    public void theShownPromotionIsClaimed() {
        Store.User user = signedIn("13900000043", "abc12345");
        Bitmap picture = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        VipRoutes.Memberships memberships = VipRoutes.of(store());
        VipRoutes.Promotion promotion = new VipRoutes.Promotion("promo-43", 7, "promo43.png", "promo43_detail.png");
        synchronized (store()) {
            memberships.promotions.add(promotion);
        }
        VendorApiServer.shared().oss.put(OssObjects.PUBLIC_BUCKET, "promo43_detail.png", png.toByteArray());

        VipActionActivity action = Robolectric.buildActivity(VipActionActivity.class).setup().visible().get();
        waitFor(() -> action.findViewById(R.id.actionGetImage).isEnabled()
                && action.findViewById(R.id.actionBackView).getBackground() != null);
        action.findViewById(R.id.actionGetImage).performClick();

        waitFor(action::isFinishing);
        assertTrue(promotion.claimedBy.contains(user.userId));
        assertTrue(memberships.ends.get(user.userId).startsWith(LocalDate.now().plusDays(7).toString()));
    }
}
