/*
 * Handles the sleep screen's PTZ tracking prompt, acting on that screen's switch through
 * getPtzSwitch and sendCommandFrom.
 */
package com.bridarex.babypro2.activity;

import android.app.Dialog;

import listener.DialogActionListener;

public class SleepSettingDialogListener implements DialogActionListener {

    private final BabyPro2SettingSleepActivity activity;

    public SleepSettingDialogListener(BabyPro2SettingSleepActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(Dialog dialog) {
        dialog.dismiss();
        // The switch flipped before the dialog opened, so cancelling flips it back.
        activity.getPtzSwitch().setChecked(!activity.getPtzSwitch().isChecked());
    }

    @Override
    public void onConfirm(Dialog dialog) {
        // Sends the switch's current state, so the command matches what the screen shows.
        if (!activity.getPtzSwitch().isChecked()) {
            activity.sendCommandFrom("PTZ_TRACK,0");
        } else {
            activity.sendCommandFrom("PTZ_TRACK,1");
        }
        dialog.dismiss();
    }
}
