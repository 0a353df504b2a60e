/*
 * Calls the HomeFragmentPresenter singleton against the shared vendor API server. Each test signs
 * in its own account, seeds the store under its lock and calls one presenter method with a
 * callback. It then polls until the callback has filled a local holder. The callbacks return
 * Unit.INSTANCE because, from Java, they implement Kotlin function types.
 */
package com.bridarex.cn.aiothd.fragment.presenter;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ImageView;

import com.bridarex.cn.aiothd.bean.AnnouncementListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentPresenterTest {

    /** A newer release on the server is offered, with its notes line by line. */
    @Test
    public void newerReleaseIsOffered() {
        signedIn("13800000005", "abc12345");
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            // The doubled backslash stores a literal backslash-n, while the assertion below
            // expects a real newline, so the escape must become a line break on the way to the
            // callback.
            store.releases.add(new Store.Release("9.9", "Faster start\\nClearer night view"));
        }
        // An array lets the lambda write its results: slot 0 gets the notes, slot 1 the version.
        String[] offered = new String[2];
        HomeFragmentPresenter presenter = HomeFragmentPresenter.Companion.getInstance();
        presenter.setOnQueryUpdateInfoListener((info, version) -> {
            offered[0] = info;
            offered[1] = version;
            return kotlin.Unit.INSTANCE;
        });
        presenter.checkAppVersion(RuntimeEnvironment.getApplication());

        // Polling on the version alone works because both slots are set in the same callback.
        waitFor(() -> offered[1] != null);
        synchronized (store) {
            // The release is cleared before the assertions, so a failing check still leaves later
            // tests without a newer release on offer.
            store.releases.clear();
        }
        assertEquals("9.9", offered[1]);
        assertEquals("Faster start\nClearer night view", offered[0]);
    }

    /** An unread announcement marks the message icon and comes with the newest ones. */
    @Test
    public void unreadAnnouncementMarksTheIconAndIsListed() {
        signedIn("13800000006", "abc12345");
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            store.announcements.add(new Store.Announcement("1", "Maintenance", "Tonight 2:00-3:00", ""));
        }
        Application app = RuntimeEnvironment.getApplication();
        ImageView icon = new ImageView(app);
        List<AnnouncementListBean.DataBean> shown = new ArrayList<>();
        HomeFragmentPresenter.Companion.getInstance().queryNewAnnouncement(app, icon, list -> {
            list.forEach(shown::add);
            return kotlin.Unit.INSTANCE;
        });

        // The icon tag is read after the list arrives, so the presenter must have set it by the
        // time it calls back.
        waitFor(() -> !shown.isEmpty());
        assertEquals("new", icon.getTag());
        assertEquals("Maintenance", shown.get(0).getTitle());
    }
}
