/*
 * Opens the promotion page the way the app reaches it, through the start advert's click, then
 * claims the promotion on show. It checks that the claim is recorded for the account and that the
 * membership's end moves forward by the promotion's days.
 */
package com.bridarex.vip;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bridarex.baselib.database.AdvertDbHelper;
import com.bridarex.baselib.database.entity.AdvertEntity;
import com.bridarex.cn.aiothd.activity.AdvertActivity;
import com.bridarex.vip.activity.VipActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;

import vendorapi.OssObjects;
import vendorapi.Store;
import vendorapi.VendorApiServer;
import vendorapi.VipRoutes;

@RunWith(RobolectricTestRunner.class)
public class VipPromotionTest {

    /** The promotion on show is claimed once and gives its days of membership. */
    @Test
    public void theShownPromotionIsClaimed() throws IOException {
        Store.User user = signedIn("13900000043", "abc12345");
        // One 40x80 blue PNG serves both as the advert picture and as the promotion's detail
        // image.
        Bitmap picture = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        VipRoutes.Memberships memberships = VipRoutes.of(store());
        // The 7 given here is the number of days the claim adds, which the last assertion checks.
        VipRoutes.Promotion promotion = new VipRoutes.Promotion("promo-43", 7, "promo43.png", "promo43_detail.png");
        synchronized (store()) {
            memberships.promotions.add(promotion);
        }
        // The detail image is put in the public bucket, so the page can load it as its background.
        VendorApiServer.shared().oss.put(OssObjects.PUBLIC_BUCKET, "promo43_detail.png", png.toByteArray());

        // Opened as the app opens it: the start's advert, whose link is the promotion page.
        AdvertEntity advert = new AdvertEntity();
        advert.advertId = "ad-43";
        advert.showTime = 3;
        // An end time of Long.MAX_VALUE means the advert never counts as expired.
        advert.endTime = Long.MAX_VALUE;
        advert.picPath = Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad43.png").toPath(), png.toByteArray()).toString();
        advert.pageLink = "https://www.vendor.example";
        AdvertDbHelper.saveAdvert(RuntimeEnvironment.getApplication(), advert);
        Activity ad = Robolectric.buildActivity(AdvertActivity.class).setup().get();
        // Deletes the saved adverts once the page has read them, so none is left for later tests.
        AdvertDbHelper.deleteAllAdverts(ad);
        // Tapping the advert picture must start the promotion page.
        ad.findViewById(com.bridarex.cn.aiothd.R.id.iv_advert).performClick();
        Intent toAction = shadowOf(ad).getNextStartedActivity();
        assertEquals(VipActionActivity.class.getName(), toAction.getComponent().getClassName());
        VipActionActivity action = Robolectric.buildActivity(VipActionActivity.class, toAction).setup().visible().get();
        // Waits for the claim button to be enabled and the background to be set, which means the
        // promotion and its detail image have both loaded.
        waitFor(() -> action.findViewById(R.id.actionGetImage).isEnabled()
                && action.findViewById(R.id.actionBackView).getBackground() != null);
        action.findViewById(R.id.actionGetImage).performClick();

        // The page finishes itself once the claim has been answered.
        waitFor(action::isFinishing);
        assertTrue(promotion.claimedBy.contains(user.userId));
        // The end date must begin with today plus 7 days in ISO form (yyyy-MM-dd), matching the
        // promotion's days.
        assertTrue(memberships.ends.get(user.userId).startsWith(LocalDate.now().plusDays(7).toString()));
    }
}
