/*
 * Shows and edits the baby's nickname and birthday for the application's current camera. initData
 * fills the labels from the camera. The nickname comes from getDeviceSerial, and the birthday from
 * getExtraInfo, or from the date part of getVendorInfo before "T", or else a fixed date. Tapping
 * the nickname row opens BabyPro2InfoNickActivity with request code 1, and onActivityResult writes
 * the returned name into the label. Tapping the birthday row opens a date picker seeded from the
 * camera. Confirming a date posts the nickname and birthday to the server, and the camera is
 * updated only when the server reports success.
 */
package com.bridarex.babypro2.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.blankj.utilcode.util.StringUtils;
import androidx.core.content.ContextCompat;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.io.IOException;

import okhttp3.Call;

import app.config.ServerConfig;

import app.dialog2.DatePickerDialog;

/**
 *
 * 宝宝信息界面
 */
public class BabyPro2InfoActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {

    private TextView nickView, birthdayView;
    private MyCamera camera;
    private String deviceId;
    // 生日选择参数
    private String year;
    private String month;
    private String day;
    /**
     * Picker wheel positions, computed from year, month and day by the DateTimeHelper index
     * methods and replaced by the chosen positions on confirm.
     */
    private int birthYear, birthMonth, birthDay;
    /**
     * The label text from before the latest confirm, put back when the server call fails.
     */
    private String previousBirthday;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_baby_info);
        initViews();
        initData();
    }

    private void initData() {
        camera = BabyPro2Application.getCamera();
        Bundle data = getIntent().getExtras();
        // Without extras the method returns before reading the camera, so the labels keep their
        // layout text and deviceId stays null.
        if (data == null) {
            return;
        }
        deviceId = data.getString("deviceId");
        if (camera != null) {
            if(!TextUtils.isEmpty(camera.getDeviceSerial())) {
                nickView.setText(camera.getDeviceSerial());
            } else {
                nickView.setText("海马宝宝");
            }

            // The literal string "null" is treated as no birthday.
            if (!TextUtils.isEmpty(camera.getExtraInfo()) && !camera.getExtraInfo().equals("null")) {
                birthdayView.setText(camera.getExtraInfo());
            } else if (!TextUtils.isEmpty(camera.getVendorInfo()) && camera.getVendorInfo().contains("T")) {
                // For example, a vendor value "2021-03-03T08:00:00" shows as "2021-03-03".
                String birthday = camera.getVendorInfo().substring(0, camera.getVendorInfo().indexOf("T"));
                birthdayView.setText(birthday);
            } else {
                // The fallback is unpadded, "2021-3-3", unlike the zero-padded dates written after
                // a pick.
                birthdayView.setText(new StringBuilder().append("2021" + "-" + "3" + "-" + "3"));
            }
        }
    }

    private void initViews() {
        TitleLayout title = findViewById(R.id.titleLayout);
        RelativeLayout rl_baby_nick = findViewById(R.id.rl_baby_nick);
        nickView = findViewById(R.id.tv_nick_show);
        RelativeLayout rl_baby_birthday = findViewById(R.id.rl_baby_birthday);
        birthdayView = findViewById(R.id.tv_birthday_show);

        // Both rows send clicks to this activity's onClick, which branches on the view id.
        rl_baby_nick.setOnClickListener(this);
        rl_baby_birthday.setOnClickListener(this);
        title.setOnLeftViewClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
    }


    @Override
    public void onLeftViewClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is returned with an empty bundle, so the caller learns only that the screen
        // closed.
        Bundle bundle = new Bundle();
        Intent data = new Intent();
        data.putExtras(bundle);
        // RESULT_OK is returned with an empty bundle whenever the screen is left by back.
        setResult(RESULT_OK, data);
        ActivityNavigator.finishActivity(BabyPro2InfoActivity.this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.rl_baby_nick) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("NICK_NAME", nickView.getText().toString().trim());
            // Passes the current label text so the nickname screen starts from it. Request code 1
            // is the only code onActivityResult handles.
            ActivityNavigator.startActivityForResult(this, BabyPro2InfoNickActivity.class, bundle, 1);
        } else if (id == R.id.rl_baby_birthday) {
            showBirthdayPicker();
        }
    }

    // 显示生日选择器
    private void showBirthdayPicker() {
        // 解析已有的生日信息
        if (!TextUtils.isEmpty(camera.getExtraInfo()) && camera.getExtraInfo().contains("-") && !camera.getExtraInfo().equals("null")) {
            // Assumes a "yyyy-mm-dd" value with the year as its first four characters.
            // "2021-03-05" gives year "2021", month "03" then "3", and day "05" then "5". If
            // neither branch matches, year, month and day keep their values from an earlier
            // confirm, or null before one.
            year = camera.getExtraInfo().substring(0, 4);
            month = camera.getExtraInfo().substring(camera.getExtraInfo().indexOf("-") + 1, camera.getExtraInfo().lastIndexOf("-"));
            if (month.startsWith("0")) {
                month = month.replace("0", "");
            }
            day = camera.getExtraInfo().substring(camera.getExtraInfo().lastIndexOf("-") + 1);
            if (day.startsWith("0")) {
                day = day.replace("0", "");
            }
        } else if (!TextUtils.isEmpty(camera.getVendorInfo()) && camera.getVendorInfo().contains("T")) {
            // Uses only the date part before "T" and parses it the same way as the extra-info
            // value.
            String vendorInfo = camera.getVendorInfo().substring(0, camera.getVendorInfo().indexOf("T"));
            year = vendorInfo.substring(0, 4);
            month = vendorInfo.substring(vendorInfo.indexOf("-") + 1, vendorInfo.lastIndexOf("-"));
            if (month.startsWith("0")) {
                month = month.replace("0", "");
            }
            day = vendorInfo.substring(vendorInfo.lastIndexOf("-") + 1);
            if (day.startsWith("0")) {
                day = day.replace("0", "");
            }
        }

        // 计算索引
        birthYear = DateTimeHelper.indexOfYear(year);
        birthMonth = DateTimeHelper.indexOfMonth(month);
        birthDay = DateTimeHelper.indexOfDay(day);

        // 显示日期选择对话框
        DatePickerDialog.getInstance(mContext)
                .setCancelText(StringUtils.getString(R.string.common_dialog_cancel),
                        ContextCompat.getColor(mContext, R.color.dialog_cancel_color))
                .setTitle(StringUtils.getString(R.string.common_dialog_confirm),
                        ContextCompat.getColor(mContext, R.color.dialog_confirm_color))
                .setOptions(DateTimeHelper.getYearList(), DateTimeHelper.getMonthList(),
                        DateTimeHelper.getDaysOfMonth(), birthYear, birthMonth, birthDay)
                .setCallback(new DatePickerDialog.DatePickerCallback() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String chooseYear, String chooseMonth,
                                          String chooseDay, int chooseYearPosition,
                                          int chooseMonthPosition, int chooseDayPosition) {
                        // 更新选择的日期
                        birthYear = chooseYearPosition;
                        birthMonth = chooseMonthPosition;
                        birthDay = chooseDayPosition;
                        year = chooseYear.replace("年", "");
                        month = chooseMonth.replace("月", "");
                        day = chooseDay.replace("日", "");

                        if (month.length() < 2) {
                            month = "0" + month;
                        }
                        if (day.length() < 2) {
                            day = "0" + day;
                        }

                        dialog.dismiss();

                        // 更新UI和服务器数据
                        String birthdayString = String.format("%s-%s-%s", year, month, day);
                        // The label changes before the server answers, and an error or a refusal
                        // puts the earlier one back. camera.setExtraInfo runs only on success, so
                        // the next picker opening starts from the camera's stored value.
                        previousBirthday = birthdayView.getText().toString();
                        birthdayView.setText(birthdayString);
                        updateBirthdayOnServer(birthdayString);
                    }
                })
                .show(mContext);
    }

    // 更新服务器上的生日信息
    private void updateBirthdayOnServer(String birthday) {
        showLoading();
        // The request carries the device id, the user id saved under "USERUID", the current
        // nickname label and the new birthday, so the nickname is re-sent with every birthday
        // change.
        String url = ServerConfig.getServerPath("bind/bind/app/updateNicknameAndDateBirth", 0);
        String userId = SpUtils.getString(mContext, "USERUID");

        OkHttp3Utils.getInstance().postAsync(url,
                UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceBabyProfileParams(
                        deviceId, userId, nickView.getText().toString().trim(), birthday)),
                new JsonCallback<BaseBean>() {
                    @Override
                    public void onError(Call call, IOException e) {
                        // A network error puts the previous birthday back on the label. The
                        // camera's stored birthday was never changed.
                        BabyPro2InfoActivity.this.hideLoading();
                        birthdayView.setText(previousBirthday);
                        ToastUtil.showCenter(mContext, getResources().getString(R.string.service_Fail));
                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        BabyPro2InfoActivity.this.hideLoading();
                        // A null body shows a toast only: the label keeps the new date and the
                        // camera is not updated.
                        if (bean == null) {
                            ToastUtil.showCenter(mContext, getResources().getString(R.string.failed_to_get_data));
                            return;
                        }

                        // The result code 500713 leads to Router.jumpToLogin without restoring the
                        // label.
                        if (500713 == bean.getIs_success()) {
                            Router.jumpToLogin(mContext, true, true);
                        } else if (bean.getIs_success() == 1) {
                            if (!TextUtils.isEmpty(nickView.getText().toString().trim())) {
                                camera.setDeviceSerial(nickView.getText().toString().trim());
                            }
                            camera.setExtraInfo(birthday);
                            ToastUtil.showCenter(mContext, getString(R.string.successfully_modified));
                        } else {
                            birthdayView.setText(previousBirthday);
                            ToastUtil.showCenter(mContext, getResources().getString(R.string.service_Fail));
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with RESULT_OK and a non-empty NICK_NAME changes the nickname label.
        // Nothing is sent to the server or stored on the camera here.
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String add = bundle.getString("NICK_NAME");
                if (!TextUtils.isEmpty(add)) {
                    nickView.setText(add);
                }
            }
        }
    }
}
