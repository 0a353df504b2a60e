/*
 * Drop-down popup listing three resolution choices, FHD, HD and SD. It rewrites the top two labels
 * according to resolutionCode and highlights the entry at selectedIndex. Some device kinds hide
 * the HD entry, leaving two choices. Each choice calls v() and then reports 0, 1 or 2 to the
 * listener; tapping the empty area only calls v().
 */
package com.bridarex.device.widget.popupwindow;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.impl.PartShadowPopupView;
import com.bridarex.device.R;

import listener.ResolutionListener;


public class DeviceRealPlayResolutionPopupView extends PartShadowPopupView {

    public Context context;
    public String tag = DeviceRealPlayResolutionPopupView.class.getSimpleName();
    /**
     * Index of the current resolution. In three-entry mode it maps 0, 1, 2 to FHD, HD, SD; in
     * two-entry mode 0 is FHD and 1 is SD.
     */
    public int selectedIndex;
    public String resolutionCode;


    public ResolutionListener listener;

    public DeviceRealPlayResolutionPopupView(Context context) {
        super(context);
        this.context = context;
    }

    public DeviceRealPlayResolutionPopupView(Context context, int selectedIndex, String resolutionCode, ResolutionListener listener) {
        super(context);
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.resolutionCode = resolutionCode;
        this.listener = listener;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        View empty = findViewById(R.id.empty);
        TextView tvFHD = findViewById(R.id.FHD_item_resolution);
        TextView tvHD = findViewById(R.id.HD_item_resolution);
        TextView tvSD = findViewById(R.id.SD_item_resolution);


        // Matching codes replace the FHD and HD labels with the strings chosen here. Any other
        // code keeps the labels from the layout. Writing String.valueOf(n).equals(resolutionCode)
        // lets a null code fall through without error.
        if (String.valueOf(5).equals(resolutionCode)
                || String.valueOf(32).equals(resolutionCode)
                || String.valueOf(9).equals(resolutionCode)
                || String.valueOf(30).equals(resolutionCode)) {
            tvFHD.setText(context.getResources().getString(R.string.baby_monitor_resolution_2k));
            tvHD.setText(context.getResources().getString(R.string.baby_monitor_resolution_1080));
        } else if (String.valueOf(31).equals(resolutionCode)) {
            tvFHD.setText(context.getResources().getString(R.string.baby_monitor_resolution_4k));
            tvHD.setText(context.getResources().getString(R.string.baby_monitor_resolution_1080));
        } else if (String.valueOf(33).equals(resolutionCode)
                || String.valueOf(34).equals(resolutionCode)) {
            tvFHD.setText(context.getResources().getString(R.string.baby_monitor_resolution_3k));
            tvHD.setText(context.getResources().getString(R.string.baby_monitor_resolution_1080));
        }

        // This check calls methods on resolutionCode directly, so it must be non-null by now; the
        // one-argument constructor leaves it unset. For "battery", "doorbell" or any code ending
        // in "baby", HD is hidden and only FHD and SD remain.
        if (resolutionCode.equals("battery") || resolutionCode.equals("doorbell")||resolutionCode.endsWith("baby")) {
            tvHD.setVisibility(View.GONE);

            // With two entries, selectedIndex 1 highlights SD, and any other index highlights
            // nothing.
            switch (selectedIndex){
                case 0:
                    tvFHD.setTextColor(ContextCompat.getColor(context, R.color.activity_myhb_tv_blue));
                    break;
                case 1:
                    tvSD.setTextColor(ContextCompat.getColor(context, R.color.activity_myhb_tv_blue));
                    break;
            }
        } else {
            // An index outside 0 to 2 leaves all three entries in their default color.
            switch (selectedIndex) {
                case 0:
                    tvFHD.setTextColor(ContextCompat.getColor(context, R.color.activity_myhb_tv_blue));
                    break;
                case 1:
                    tvHD.setTextColor(ContextCompat.getColor(context, R.color.activity_myhb_tv_blue));
                    break;
                case 2:
                    tvSD.setTextColor(ContextCompat.getColor(context, R.color.activity_myhb_tv_blue));
                    break;
            }
        }


        empty.setOnClickListener(this::onEmptyClick);
        tvFHD.setOnClickListener(this::onFhdClick);
        tvHD.setOnClickListener(this::onHdClick);
        tvSD.setOnClickListener(this::onSdClick);
    }

    @Override
    public int getImplLayoutId() {
        return R.layout.popup_device_realplay_resolution;
    }

    /**
     * Replaces any listener given in the constructor; clicks read the field when they fire, so the
     * latest one set gets the result.
     */
    public void setOnResolutionListener(ResolutionListener listener) {
        this.listener = listener;
    }


    private void onEmptyClick(View v) {
        dismiss();
    }

    private void onFhdClick(View v) {
        dismiss();
        if (listener != null) listener.onResolutionSelected(0);
    }

    public final void onHdClick(View v) {
        dismiss();
        if (listener != null) listener.onResolutionSelected(1);
    }

    /**
     * Reports 2 whether or not the HD entry is shown.
     */
    public final void onSdClick(View v) {
        dismiss();
        if (listener != null) listener.onResolutionSelected(2);
    }

}
