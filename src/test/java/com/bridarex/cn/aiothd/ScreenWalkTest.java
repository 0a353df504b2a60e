package com.bridarex.cn.aiothd;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;

/**
 * A new user's way in on a small phone (360 x 740 dp), by touch alone from the start command: the
 * privacy dialog, registration, sign-in, the notification prompt and the main page's tabs. Fails on
 * a control on the way that has no size, lies off the screen or that a touch at its centre misses.
 * It runs in the other tests' sandbox (default graphics): a native-graphics sandbox in the same JVM
 * can't bind the vendor API stand-in's port again and changes how later tests decode pictures;
 * AppLauncher draws the same walk with native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp", shadows = {AppLauncher.PhoneMediaScanner.class, AppLauncher.PhoneBack.class,
        com.bridarex.device.ClipTheSameTest.SleepingSystemClock.class})
public class ScreenWalkTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppLauncher.startServer();
    }

    @Test
    public void aNewUserReachesEachControlOnTheWayInByTouch() throws Exception {
        AppTestSupport.routeInThisApp();
        AppLauncher phone = new AppLauncher();
        phone.walk("", "tap Agree; tap regist; type phone 13800005678; tap sms_code_timer; sms sms_code 13800005678; "
                + "type pwd abc12345; type twp_pwd abc12345; tap box_agree; tap register; "
                + "type username 13800005678; type pwd abc12345; tap box_agree; tap login; wait 3; tap dialogCancelTv; "
                + "tap tv_add_device; back; tap Parenting; tap Diary; tap Me");
        phone.close();
        assertEquals(Set.of(), phone.unreachable);
    }
}
