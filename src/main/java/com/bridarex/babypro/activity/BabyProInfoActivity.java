/*
 * Shows and edits a baby profile, a nickname and a birthday, for a camera handed over as a sticky
 * EventBus event. Display values come from the camera's cached fields, and both edit rows need a
 * connected session and channel 0. The nickname row re-posts the camera and opens the nickname
 * screen for request code 1, whose result only changes the label. The birthday row opens a date
 * picker, shows the chosen date at once and saves it to the server together with the current
 * nickname label. On an error or refusal the label is rolled back; on success the camera cache is
 * updated.
 */
package com.bridarex.babypro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.io.IOException;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueNode;

import app.config.ServerConfig;

import app.dialog2.DatePickerDialog;

@Route(path = "/baby_pro/BabyProInfoActivity")
public class BabyProInfoActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {

    public TitleLayout titleLayout;
    public RelativeLayout nickRow;
    public TextView nickText;
    public RelativeLayout birthdayRow;
    public TextView birthdayText;

    public String deviceId;
    /**
     * Filled by getCameraEventBus; read by loadDeviceInfo, the edit rows and the save callback.
     */
    public MyCamera camera;

    /**
     * Wheel positions and date parts shared by showBirthdayPicker and its confirm callback. Month
     * and day have no leading zero when parsed from the camera, and are zero-padded after a
     * confirm.
     */
    public int yearIndex;
    public int monthIndex;
    public int dayIndex;
    public String birthYear;
    public String birthMonth;
    public String birthDay;
    /**
     * Label text captured just before an optimistic change, so the request callbacks can restore
     * it.
     */
    private String previousBirthday;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro_activity_baby_info);

        // Registered before loadDeviceInfo, so a sticky camera event is delivered first and camera
        // is set when the labels are filled. The check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initViews();
        loadDeviceInfo();
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private void loadDeviceInfo() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        // deviceId goes to the nickname screen and into the save request. The labels are filled
        // only when a camera is present; otherwise they keep the layout's text.
        deviceId = bundle.getString("deviceId");
        if (camera != null) {
            // The nickname is taken from getDeviceSerial, with "小鹿宝宝" when that is empty.
            if (!TextUtils.isEmpty(camera.getDeviceSerial())) {
                nickText.setText(camera.getDeviceSerial());
            } else {
                nickText.setText("小鹿宝宝");
            }
            // Birthday order: extraInfo unless it is empty or the literal "null". Next comes the
            // vendorInfo text before its first "T" (for example "2021-03-05T08:00" gives
            // "2021-03-05"), and finally the fixed "2021-3-3".
            if (!TextUtils.isEmpty(camera.getExtraInfo()) && !camera.getExtraInfo().equals("null")) {
                birthdayText.setText(camera.getExtraInfo());
            } else if (!TextUtils.isEmpty(camera.getVendorInfo()) && camera.getVendorInfo().contains("T")) {
                String birthday = camera.getVendorInfo().substring(0,
                        camera.getVendorInfo().indexOf("T"));
                birthdayText.setText(birthday);
            } else {
                birthdayText.setText("2021-3-3");
            }
        }
    }

    private void initViews() {
        titleLayout = findViewById(R.id.titleLayout);
        nickRow = findViewById(R.id.rl_baby_nick);
        nickText = findViewById(R.id.tv_nick_show);
        birthdayRow = findViewById(R.id.rl_baby_birthday);
        birthdayText = findViewById(R.id.tv_birthday_show);

        nickRow.setOnClickListener(this);
        birthdayRow.setOnClickListener(this);
        titleLayout.setOnLeftViewClickListener(this);
    }

    @Override
    public void onLeftViewClick(View v) {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        // Only the label changes here. The camera's cached nickname is updated later, when a
        // birthday save that sends this label succeeds.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String nick = bundle.getString("NICK_NAME");
            if (!TextUtils.isEmpty(nick)) {
                nickText.setText(nick);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK with an empty extras bundle, whatever was edited.
        Bundle bundle = new Bundle();
        Intent data = new Intent();
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.rl_baby_nick) {
            // Both edits need a connected session and channel 0. Otherwise a bottom toast is shown
            // and nothing opens.
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                ToastUtil.showBottom2(activity,
                        activity.getResources().getString(R.string.device_not_online_tips));
                return;
            }
            // Re-posts the camera under the key "camera" before navigating; request code 1 is
            // matched in onActivityResult.
            EventBus.getDefault().post(new KeyValueNode("camera", camera));
            ARouter.getInstance().build("/baby_pro/BabyProInfoNickActivity")
                    .withString("NICK_NAME", nickText.getText().toString().trim())
                    .withString("deviceId", deviceId)
                    .navigation(activity, 1);
        } else if (id == R.id.rl_baby_birthday) {
            if (camera == null || !camera.TK_isSessionConnected() || !camera.TK_isChannelConnected(0)) {
                ToastUtil.showBottom2(activity,
                        activity.getResources().getString(R.string.device_not_online_tips));
                return;
            }
            showBirthdayPicker();
        }
    }

    private void showBirthdayPicker() {
        // Parses a date such as "2021-03-05": the year is the first four characters, the month
        // lies between the first and last dash, and the day follows the last dash.
        if (!TextUtils.isEmpty(camera.getExtraInfo())
                && camera.getExtraInfo().contains("-")
                && !camera.getExtraInfo().equals("null")) {
            birthYear = camera.getExtraInfo().substring(0, 4);
            birthMonth = camera.getExtraInfo().substring(
                    camera.getExtraInfo().indexOf("-") + 1,
                    camera.getExtraInfo().lastIndexOf("-"));
            // A leading zero is dropped by removing every "0", so "03" becomes "3". A value like
            // "10" is untouched because it does not start with a zero.
            if (birthMonth.startsWith("0")) {
                birthMonth = birthMonth.replace("0", "");
            }
            birthDay = camera.getExtraInfo().substring(
                    camera.getExtraInfo().lastIndexOf("-") + 1);
            if (birthDay.startsWith("0")) {
                birthDay = birthDay.replace("0", "");
            }
        } else if (!TextUtils.isEmpty(camera.getVendorInfo())
                && camera.getVendorInfo().contains("T")) {
            // Same parsing applied to the vendorInfo text before "T". If neither source matches,
            // the date parts from an earlier pick are reused.
            String birthday = camera.getVendorInfo().substring(0,
                    camera.getVendorInfo().indexOf("T"));
            birthYear = birthday.substring(0, 4);
            birthMonth = birthday.substring(birthday.indexOf("-") + 1, birthday.lastIndexOf("-"));
            if (birthMonth.startsWith("0")) {
                birthMonth = birthMonth.replace("0", "");
            }
            birthDay = birthday.substring(birthday.lastIndexOf("-") + 1);
            if (birthDay.startsWith("0")) {
                birthDay = birthDay.replace("0", "");
            }
        }

        // The date strings become wheel positions for the year, month and day lists passed to
        // setOptions.
        yearIndex = DateTimeHelper.indexOfYear(birthYear);
        monthIndex = DateTimeHelper.indexOfMonth(birthMonth);
        dayIndex = DateTimeHelper.indexOfDay(birthDay);

        DatePickerDialog.getInstance(activity)
                .setCancelText(StringUtils.getString(R.string.common_dialog_cancel),
                        ColorUtils.getColor(R.color.dialog_cancel_color))
                .setTitle(StringUtils.getString(R.string.common_dialog_confirm),
                        ColorUtils.getColor(R.color.dialog_confirm_color))
                .setOptions(
                        DateTimeHelper.getYearList(),
                        DateTimeHelper.getMonthList(),
                        DateTimeHelper.getDaysOfMonth(),
                        yearIndex, monthIndex, dayIndex)
                .setCallback(new DatePickerDialog.DatePickerCallback() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog,
                            String wheelYear, String wheelMonth, String wheelDay,
                            int newYearIndex, int newMonthIndex, int newDayIndex) {
                        yearIndex = newYearIndex;
                        monthIndex = newMonthIndex;
                        dayIndex = newDayIndex;
                        // Wheel labels carry 年, 月 and 日 suffixes. After stripping, single digits
                        // are zero-padded, so "3月" and "5日" become "03" and "05", giving
                        // "2021-03-05".
                        birthYear = wheelYear.replace("年", "");
                        birthMonth = wheelMonth.replace("月", "");
                        birthDay = wheelDay.replace("日", "");
                        if (birthMonth.length() < 2) {
                            birthMonth = "0" + birthMonth;
                        }
                        if (birthDay.length() < 2) {
                            birthDay = "0" + birthDay;
                        }
                        dialog.dismiss();
                        String newBirthday = String.format("%s-%s-%s", birthYear, birthMonth, birthDay);
                        // The new date is shown before the server answers, and an error or a
                        // refusal puts the earlier one back. The camera's cached value changes only
                        // on success.
                        previousBirthday = birthdayText.getText().toString();
                        birthdayText.setText(newBirthday);
                        updateNicknameAndBirthday(newBirthday);
                    }
                })
                .show(activity);
    }

    /**
     * Posts the date with deviceId, the stored USERUID and the trimmed nickname label. Every
     * callback hides the loading indicator first.
     */
    public final void updateNicknameAndBirthday(String newBirthday) {
        showLoading();
        String serverPath = ServerConfig.getServerPath("bind/bind/app/updateNicknameAndDateBirth", 0);
        String userUid = SpUtils.getString(activity, "USERUID");
        OkHttp3Utils.getInstance().postAsync(
                serverPath,
                UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceBabyProfileParams(
                        deviceId, userUid,
                        nickText.getText().toString().trim(),
                        newBirthday)),
                new JsonCallback<BaseBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        hideLoading();
                        // A transport error restores the label to the date shown before the pick.
                        if (previousBirthday != null) {
                            birthdayText.setText(previousBirthday);
                        }
                        ToastUtil.showCenter(activity, getResources().getString(R.string.service_Fail));
                    }

                    @Override
                    public void onSuccess(BaseBean data) {
                        hideLoading();
                        if (data == null) {
                            ToastUtil.showCenter(activity, getResources().getString(R.string.failed_to_get_data));
                            return;
                        }
                        // Code 500713 sends the user to login. Code 1 writes the nickname (if
                        // non-empty) and the new birthday into the camera cache. Any other code
                        // restores previousBirthday.
                        if (500713 == data.getIs_success()) {
                            Router.jumpToLogin(activity, true, true);
                        } else if (data.getIs_success() == 1) {
                            if (!TextUtils.isEmpty(nickText.getText().toString().trim())) {
                                camera.setDeviceSerial(nickText.getText().toString().trim());
                            }
                            camera.setExtraInfo(newBirthday);
                            ToastUtil.showCenter(activity, getString(R.string.successfully_modified));
                        } else {
                            birthdayText.setText(previousBirthday);
                            ToastUtil.showCenter(activity, getResources().getString(R.string.service_Fail));
                        }
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueNode camera) {
        // Keeps a MyCamera only from a non-null value under the key "camera"; other events leave
        // the field unchanged.
        if (!camera.getKey().equals("camera") || camera.getValue() == null) {
            return;
        }
        this.camera = (MyCamera) camera.getValue();
    }
}
