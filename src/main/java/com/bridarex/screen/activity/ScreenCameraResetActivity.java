/*
 * Shows a device reset guide with a still image that Glide loads into the layout's image view. The
 * next button closes the screen, and so does the title-bar back action. The link guide screen
 * opens it from its tips text.
 */
package com.bridarex.screen.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.screen.R;

public class ScreenCameraResetActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {


    @Override
    public void onClick(View v) {
        // Only the next button is registered for clicks, so other ids do nothing.
        if (v.getId() == R.id.tv_next_wifi) {
            ActivityNavigator.finishActivity(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // status bar color
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.screen_activity_rest_device);
        TitleLayout tl_link_guide = findViewById(R.id.tl_link_guide);
        TextView v_reset = findViewById(R.id.tv_next_wifi);
        // The id tips_surface names an ImageView in this layout, which holds a still image where
        // the link guide plays video.
        ImageView sv_tips = findViewById(R.id.tips_surface);
        tl_link_guide.setOnLeftViewClickListener(this);
        v_reset.setOnClickListener(this);
        GlideImageLoader.loadImageSimple(this, R.drawable.screen_device_reset, sv_tips);
    }

    @Override
    public void onLeftViewClick(View v) {
        ActivityNavigator.finishActivity(this);
    }
}
