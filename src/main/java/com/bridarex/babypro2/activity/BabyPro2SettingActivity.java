/*
 * Hosts two setting pages in a ViewPager under a sliding tab strip, and keeps a device heartbeat
 * running while the activity lives. onCreate picks the bar colours, builds the pages through
 * initViews, and then looks at the application's stream session and camera. Only when both exist
 * does it post message 264 to start the heartbeat loop and register itself with the application.
 * The handler callback sends one heartbeat and re-posts 264 after 15000 ms, so beats repeat until
 * onDestroy clears the handler. Back presses and activity results are routed to the basic page
 * held at index 0 of the fragments list.
 */
package com.bridarex.babypro2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.DalleNex.IOTC.MyCamera;
import com.flyco.tablayout.SlidingTabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.SpUtils;

import app.galrara.ui.AiSettingFragment;
import app.galrara.ui.BabyBasisSettingFragment;
import app.camera.stream.StreamClient;

import java.util.ArrayList;
import java.util.List;

public class BabyPro2SettingActivity extends BaseActivity {

    /**
     * Pages in tab order, filled once by initViews. The adapter's count and items come straight
     * from this list through getFragments, so it has to stay in step with what the pager shows.
     */
    public final List<Fragment> fragments = new ArrayList<>();
    /**
     * Read by getPageTitle at the same positions as fragments, so both need equal length (two
     * here).
     */
    public String[] tabTitles;

    public StreamClient ioCtrlSession;
    public MyCamera camera;
    /**
     * Self-rescheduling loop: each 264 message sends one beat and queues the next 15000 ms later,
     * so a start at 0 s gives beats at 0, 15, 30 s and so on. Returning false lets
     * Handler.handleMessage run too, and the plain Handler used here does nothing there.
     */
    public final Handler.Callback heartbeatCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 264) {
                runHeartbeat(BabyPro2SettingActivity.this);
                getHandler(BabyPro2SettingActivity.this).sendEmptyMessageDelayed(264, 15000);
            }
            return false;
        }
    };
    /**
     * Bound to the main looper, so every heartbeat send and re-post happens on the UI thread.
     */
    public final Handler heartbeatHandler = new Handler(Looper.getMainLooper(), heartbeatCallback);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int stateColor = R.color.white;
        // The bars default to white and switch to the 30% black only when nothing is stored under
        // the babypro2_setting_guid key.
        if (TextUtils.isEmpty(SpUtils.getString(mActivity, "babypro2_setting_guid"))) {
            stateColor = R.color.black_transparent_30;
        }
        ImmersionBar.with(BabyPro2SettingActivity.this)
                .statusBarColor(stateColor)
                .statusBarDarkFont(true)
                .navigationBarColor(stateColor)
                .navigationBarDarkIcon(true)
                .autoDarkModeEnable(true, 0.2f)
                .init();
        setContentView(R.layout.babypro2_activity_setting);
        findViewById(R.id.titleBack).setOnClickListener(this::onBackClicked);
        initViews();

        ioCtrlSession = BabyPro2Application.getDeviceLink();
        camera = BabyPro2Application.getCamera();
        // The loop starts only when both are present, which is what lets sendHeartbeat call
        // camera.getIpAddress without checking camera itself. With either one missing, no
        // heartbeat runs and the activity is not pushed.
        if (null != ioCtrlSession && null != camera) {
            heartbeatHandler.sendEmptyMessage(264);
            BabyPro2Application.pushActivity(this);
        }
    }

    private void initViews() {
        SlidingTabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.viewPager);
        tabTitles = new String[]{
                getResources().getString(R.string.babypro2_setting_base),
                getResources().getString(R.string.babypro2_setting_ai)
        };
        // Order matters here. Index 0 must be the BabyBasisSettingFragment, because onBackPressed
        // and onActivityResult cast fragments.get(0) to it, and the list order has to match
        // tabTitles. A recreated activity takes the pages the pager restored, as the pager shows those.
        Fragment basis = new BabyBasisSettingFragment(getIntent(), this);
        Fragment ai = new AiSettingFragment(this);
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof BabyBasisSettingFragment) basis = restored;
            if (restored instanceof AiSettingFragment) ai = restored;
        }
        fragments.add(basis);
        fragments.add(ai);

        // Behavior 0 is FragmentPagerAdapter's setUserVisibleHint mode rather than the
        // resume-only-current mode.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), 0);
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager, tabTitles);

        BabyBasisSettingFragment basisFragment = (BabyBasisSettingFragment) fragments.get(0);
        // Hands the basic page the title view of the second tab. This has to come after
        // setViewPager, which builds the tab views from the titles.
        basisFragment.setSmartGuideView(tabLayout.getTitleView(1));
    }


    @Override
    public void onResume() {
        super.onResume();

        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending 264 message, which is the only thing that keeps the heartbeat loop
        // alive.
        heartbeatHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        if (!fragments.isEmpty()) {
            BabyBasisSettingFragment basisFragment = (BabyBasisSettingFragment) fragments.get(0);
            // The caller gets RESULT_OK with the basic page's device intent only while that page
            // is not hidden; otherwise no result is set here.
            if (!basisFragment.isHidden()) {
                setResult(Activity.RESULT_OK, basisFragment.buildDeviceIntent());
            }
        }
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the basic page whatever the request code, relying on initViews
        // having put it at index 0.
        BabyBasisSettingFragment fragment = (BabyBasisSettingFragment) fragments.get(0);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    private void sendHeartbeat() {
        if (ioCtrlSession != null) {
            // Heartbeat goes to channel 0 with message type 800, as the bytes of the possibly
            // encrypted string, keyed by the camera's IP address.
            ioCtrlSession.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("HEART_TUTK", camera.getIpAddress(), true).getBytes());
        }
    }

    private void onBackClicked(View i) {
        finish();
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return getFragments(BabyPro2SettingActivity.this).size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return (Fragment) getFragments(BabyPro2SettingActivity.this).get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitles(BabyPro2SettingActivity.this)[position];
        }
    }

    public static List getFragments(BabyPro2SettingActivity view) {
        return view.fragments;
    }

    public static String[] getTabTitles(BabyPro2SettingActivity tabTitles) {
        return tabTitles.tabTitles;
    }

    public static Handler getHandler(BabyPro2SettingActivity activity) {
        return activity.heartbeatHandler;
    }

    public static void runHeartbeat(BabyPro2SettingActivity setting) {
        setting.sendHeartbeat();
    }
}
