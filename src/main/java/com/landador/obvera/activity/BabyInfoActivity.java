/*
 * Displays a camera's baby nickname and birthday and lets the user change them while the camera's
 * session and channel 0 are connected. The camera arrives as a sticky EventBus record during
 * registration in onCreate, before loadDeviceInfo reads it to fill the labels. The nickname is
 * edited on a separate screen launched with request code 1 and comes back through
 * onActivityResult. The birthday is picked in a date dialog, shown at once and posted to the
 * server together with the current nickname label. On success the camera's cached nickname and
 * birthday are updated; on an error or a refusal the previous birthday label comes back.
 */
package com.landador.obvera.activity;

import com.alibaba.android.arouter.launcher.ARouter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SpUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;

import java.io.IOException;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueNode;

import app.config.ServerConfig;

import app.dialog2.DatePickerDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/baby/BabyInfoActivity")
public class BabyInfoActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {
    public TitleLayout titleLayout;
    public RelativeLayout nickRow;
    public RelativeLayout birthdayRow;
    public TextView nickText;
    public TextView birthdayText;
    public String deviceId;
    public MyCamera camera;
    /**
     * Parsed birthday parts that keep their values between picker openings, so a camera with no
     * usable birthday source reopens at the last pick (null before any pick).
     */
    public String yearText, monthText, dayText;
    /**
     * Picker indices, recomputed from the texts each time the picker opens and overwritten on
     * confirm.
     */
    public int pickedYear, pickedMonth, pickedDay;
    /**
     * Birthday label text from before the latest pick, put back when the server update fails.
     */
    private String previousBirthday;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_baby_info);
        // Registration delivers the sticky camera record, so it must precede loadDeviceInfo; the
        // guard avoids a second registration, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        initViews();
        loadDeviceInfo();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode record) {
        if (record.getKey().equals("camera")) {
            if (record.getValue() != null) {
                camera = (MyCamera) record.getValue();
            }
        }
    }

    private void loadDeviceInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras nothing is shown and deviceId stays null.
        if (bundle == null) return;
        deviceId = bundle.getString("deviceId");
        // If no camera record arrived, both labels keep their layout text.
        if (camera != null) {
            if (!TextUtils.isEmpty(camera.getDeviceSerial())) {
                nickText.setText(camera.getDeviceSerial());
            } else
                nickText.setText("Acme宝宝");
            // Birthday precedence: the saved extra info unless empty or the literal "null", then
            // the date part of vendor info, then a fixed default.
            if (!TextUtils.isEmpty(camera.getExtraInfo())
                && !camera.getExtraInfo().equals("null")) {
                birthdayText.setText(camera.getExtraInfo());
            } else if (!TextUtils.isEmpty(camera.getVendorInfo()) && camera.getVendorInfo().contains("T")) {
                // Keeps the text before the first "T"; for example "2020-05-17T08:00" shows as
                // "2020-05-17".
                String userAlias = camera.getVendorInfo().substring(0, camera.getVendorInfo().indexOf("T"));
                birthdayText.setText(userAlias);
            } else
                birthdayText.setText("2021-3-3");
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
    public void onDestroy() {
        // Unregisters so later sticky events no longer reach this destroyed screen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK with empty extras, whatever was edited.
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.rl_baby_nick) {
            // Re-posts the camera as a sticky record so the nickname screen receives it on
            // registration; request code 1 is what onActivityResult checks for.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
                ARouter.getInstance()
                        .build("/baby/BabyInfoNickActivity")
                        .withString("NICK_NAME", nickText.getText().toString().trim())
                        .withString("deviceId", deviceId)
                        .navigation(context, 1);
            } else
                ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
        } else if (id == R.id.rl_baby_birthday) {
            // The birthday follows the same rule as the nickname: it can only be edited while the
            // session and channel 0 are connected.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0))
                showBirthdayPicker();
            else
                ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        Bundle bundle = data.getExtras();
        if (bundle == null) return;
        // Only results from the nickname screen are handled. The returned name only replaces the
        // label, and updateNicknameAndBirthday sends that label with the next birthday change; an
        // empty name keeps the old one.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String nickName = bundle.getString("NICK_NAME");
            if (!TextUtils.isEmpty(nickName)) {
                nickText.setText(nickName);
            }
        }
    }

    private void showBirthdayPicker() {
        // Extra info is used when it contains a "-" and is not the literal "null". It must start
        // with a four-digit year, since the year is read as its first four characters.
        if (!TextUtils.isEmpty(camera.getExtraInfo()) && camera.getExtraInfo().contains("-")
            && !camera.getExtraInfo().equals("null")) {

            yearText = camera.getExtraInfo().substring(0, 4);
            monthText = camera.getExtraInfo().substring(
                    camera.getExtraInfo().indexOf("-") + 1, camera.getExtraInfo().lastIndexOf("-"));
            // Drops a leading zero, so "03" becomes "3"; replace removes every "0", so the
            // startsWith check is what keeps "10" intact.
            if (monthText.startsWith("0")) {
                monthText = monthText.replace("0", "");
            }
            // The day is everything after the last "-": "2021-03-05" gives "05", then "5".
            dayText = camera.getExtraInfo().substring(camera.getExtraInfo().lastIndexOf("-") + 1);
            if (dayText.startsWith("0")) {
                dayText = dayText.replace("0", "");
            }
        } else if (!TextUtils.isEmpty(camera.getVendorInfo()) && camera.getVendorInfo().contains("T")) {
            String userAlias = camera.getVendorInfo().substring(0, camera.getVendorInfo().indexOf("T"));
            yearText = userAlias.substring(0, 4);
            monthText = userAlias.substring(
                    userAlias.indexOf("-") + 1, userAlias.lastIndexOf("-"));
            if (monthText.startsWith("0")) {
                monthText = monthText.replace("0", "");
            }
            dayText = userAlias.substring(userAlias.lastIndexOf("-") + 1);
            if (dayText.startsWith("0")) {
                dayText = dayText.replace("0", "");
            }
        }
        // Converts the texts to positions in the picker's year, month and day lists.
        pickedYear = DateTimeHelper.indexOfYear(yearText);
        pickedMonth = DateTimeHelper.indexOfMonth(monthText);
        pickedDay = DateTimeHelper.indexOfDay(dayText);

        DatePickerDialog.getInstance(context)
                .setCancelText(StringUtils.getString(R.string.common_dialog_cancel),
                        ColorUtils.getColor(R.color.dialog_cancel_color))
                .setTitle(StringUtils.getString(R.string.common_dialog_confirm),
                        ColorUtils.getColor(R.color.dialog_confirm_color))
                .setOptions(DateTimeHelper.getYearList(), DateTimeHelper.getMonthList(),
                        DateTimeHelper.getDaysOfMonth(), pickedYear, pickedMonth, pickedDay)
                .setCallback(new DatePickerDialog.DatePickerCallback() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String selectedYear, String selectedMonth, String selectedDay, int yearIndex, int monthIndex, int dayIndex) {
                        pickedYear = yearIndex;
                        pickedMonth = monthIndex;
                        pickedDay = dayIndex;
                        // Strips the year, month and day suffix characters from the picked labels.
                        yearText = selectedYear.replace("年", "");
                        monthText = selectedMonth.replace("月", "");
                        dayText = selectedDay.replace("日", "");

                        // Pads to two digits so the saved birthday reads "2021-03-05" rather than
                        // "2021-3-5".
                        if (monthText.length() < 2) {
                            monthText = "0" + monthText;
                        }
                        if (dayText.length() < 2) {
                            dayText = "0" + dayText;
                        }
                        dialog.dismiss();
                        String birthday = String.format("%s-%s-%s", yearText, monthText, dayText);
                        // The new birthday is shown before the server answers, and an error or a
                        // refusal puts the earlier one back. The camera's cached value changes only
                        // on success.
                        previousBirthday = birthdayText.getText().toString();
                        birthdayText.setText(birthday);
                        updateNicknameAndBirthday(birthday);
                    }
                }).show(context);
    }

    /**
     * Posts deviceId, the user id saved under USERUID, the current nickname label and the new
     * birthday. The loading indicator shown here is hidden in every callback path.
     */
    private void updateNicknameAndBirthday(String birthday) {
        showLoading();
        String url = ServerConfig.getServerUrl("bind/bind/app/updateNicknameAndDateBirth", 0);
        String uid = SpUtils.getString(context, "USERUID");
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceBabyProfileParams(
                deviceId, uid, nickText.getText().toString().trim(), birthday)),
                new JsonCallback<BaseBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        hideLoading();
                        birthdayText.setText(previousBirthday);
                        ToastUtil.showCenter(context, getResources().getString(R.string.service_Fail));
                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        hideLoading();
                        // A null response only shows a toast; the newly picked birthday stays on
                        // screen.
                        if (bean == null) {
                            ToastUtil.showCenter(context, getResources().getString(R.string.failed_to_get_data));
                            return;
                        }

                        // 500713 sends the user to login; the picked birthday stays displayed and
                        // the camera cache is left unchanged.
                        if (500713 == bean.getIs_success()) {
                            Router.jumpToLogin(context, true, true);
                        } else if (bean.getIs_success() == 1) {
                            // Updates the camera's cached values so reopening the picker or this
                            // screen starts from the saved birthday; the nickname is copied only
                            // when non-empty.
                            if (!TextUtils.isEmpty(nickText.getText().toString().trim()))
                                camera.setDeviceSerial(nickText.getText().toString().trim());
                            camera.setExtraInfo(birthday);
                            ToastUtil.showCenter(context, getString(R.string.successfully_modified));
                        } else {
                            birthdayText.setText(previousBirthday);
                            ToastUtil.showCenter(context, getResources().getString(R.string.service_Fail));
                        }
                    }
                });
    }
}
