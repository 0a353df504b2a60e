/*
 * Lets the user rename a device's nickname. initData fills the field from the intent, and a
 * TextWatcher strips "$" and "&", caps the text at 10 characters and shows or hides the clear
 * button. Confirm posts the trimmed name with the camera's extra info to the server; on success it
 * returns the new name with RESULT_OK and finishes. Back returns the name that was passed in.
 * onCreate must bind the views before calling initData and initListeners, because both dereference
 * them.
 */
package com.bridarex.babypro2.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.io.IOException;

import okhttp3.Call;

import app.config.ServerConfig;
import org.greenrobot.eventbus.EventBus;

public class BabyPro2InfoNickActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {

    public TitleLayout titleLayout;
    public EditText nickEdit;
    public ImageView clearButton;
    /**
     * Name passed in by the caller. onBackPressed returns it unchanged, so leaving without
     * confirming reports the original name.
     */
    public String nickName = "";
    public String deviceId;
    public MyCamera camera;

    @SuppressLint("SetTextI18n")
    private void initData() {
        // The camera is taken from the application once here. onConfirmClick and the success
        // callback use it later.
        camera = BabyPro2Application.getCamera();
        Intent currentIntent = getIntent();
        // getStringExtra gives null when the extra is absent. TextUtils.isEmpty treats null as
        // empty, so the field is left blank.
        nickName = currentIntent.getStringExtra("NICK_NAME");
        deviceId = currentIntent.getStringExtra("deviceId");
        if (!TextUtils.isEmpty(nickName)) {
            // initData runs before initListeners, so this initial text does not pass through the
            // watcher's filtering or clear-button logic.
            nickEdit.setText(nickName);
        }

    }

    private void initListeners(){
        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(view -> {
            onConfirmClick(view);
        });
        nickEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the whole field, not the changed range. Each setText below re-enters
                // onTextChanged, and the early returns stop this pass from working on the stale
                // string. For "a$b&c", the first pass removes "$", and the nested pass then
                // removes "&", leaving "abc".
                String str = nickEdit.getText().toString();
                if (str.contains("$")) {
                    String replaced = str.replace("$", "");
                    nickEdit.setText(replaced);
                    // setText moves the cursor to the start, so it is put back at the end.
                    nickEdit.setSelection(nickEdit.getText().length());
                    return;
                }
                if (str.contains("&")) {
                    String replaced = str.replace("&", "");
                    nickEdit.setText(replaced);
                    nickEdit.setSelection(nickEdit.getText().length());
                    return;
                }
                // A 12-character paste is cut to its first 10 characters. The nested watcher call
                // sees exactly 10 and passes, so setSelection(10) is in range, and the toast is
                // shown once from this outer pass.
                if (str.length() > 10) {
                    nickEdit.setText(str.substring(0, 10));
                    nickEdit.setSelection(10);
                    ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_name_limit));
                }
                // Follows the total length of the field.
                if (nickEdit.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        clearButton.setOnClickListener(view -> onClearClick(view));
    }

    private void onConfirmClick(View view) {
        // Whitespace-only input counts as empty and shows the empty-name toast instead of sending
        // a request.
        if (!TextUtils.isEmpty(nickEdit.getText().toString().trim())) {
            String deviceInfo = camera.getExtraInfo();
            updateNickname(deviceInfo);
        } else {
            ToastUtil.showBottom2(mActivity, mActivity.getResources().getString(R.string.baby_nickname_empty));
        }
    }

    private void onClearClick(View view) {
        nickEdit.setText("");
    }

    private void updateNickname(final String deviceInfo) {
        // Each callback below calls hideLoading, so the indicator is cleared on both success and
        // network error.
        showLoading();
        String url = ServerConfig.getServerPath("bind/bind/app/updateNicknameAndDateBirth", 0);
        String userUid = SpUtils.getString(mActivity, "USERUID");
        // The trimmed text is what is sent; the same trimming is applied when the name is stored
        // and returned on success.
        String params = RequestParamBuilder.buildDeviceBabyProfileParams(deviceId, userUid, nickEdit.getText().toString().trim(), deviceInfo);

        // The response is parsed as a BaseBean. Its is_success code selects one of three branches,
        // and a null body shows a data-failure toast instead.
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                hideLoading();
                if (baseBean==null) {
                    ToastUtil.showCenter(mActivity, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // Code 500713 sends the user to login, 1 is success, and any other value shows a
                // service-failure toast without closing the screen.
                if (500713 == baseBean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true,true);
                } else if (baseBean.getIs_success() == 1) {
                    if (!TextUtils.isEmpty(nickEdit.getText().toString().trim())) {
                        // The field is read again when the response arrives, not captured when the
                        // request was sent.
                        camera.setDeviceSerial(nickEdit.getText().toString().trim());
                    }
                    ToastUtil.showCenter(mActivity, getString(R.string.successfully_modified));
                    Bundle nameBundle = new Bundle();
                    nameBundle.putString("NICK_NAME", nickEdit.getText().toString().trim());
                    Intent avIntent = new Intent();
                    avIntent.putExtras(nameBundle);
                    // The caller receives the new name under the same "NICK_NAME" key it used to
                    // pass the old one.
                    setResult(RESULT_OK,avIntent);
                    ActivityNavigator.finishActivity(BabyPro2InfoNickActivity.this);
                }else{
                    ToastUtil.showCenter(mActivity, getResources().getString(R.string.service_Fail));
                }
            }
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
                ToastUtil.showCenter(mActivity, getResources().getString(R.string.service_Fail));
            }
        });
    }


    @Override
    public void onLeftViewClick(View view) {
        // The title bar's left button behaves exactly like the system back action.
        onBackPressed();
    }

    @Override
    public void onBackPressed(){
        Bundle nickBundle = new Bundle();
        // Back always reports success with the original name, never the edited text.
        nickBundle.putString("NICK_NAME", nickName);
        Intent resultIntent = new Intent();
        resultIntent.putExtras(nickBundle);
        setResult(RESULT_OK,resultIntent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as the application's current activity each time it returns to the
        // foreground.
        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag gives dark icons, which stay readable on the white bar colour
        // set next.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        // The guard matters because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // findViewById only works after setContentView. The three views must be set before
        // initData and initListeners run.
        setContentView(R.layout.babypro2_activity_baby_info_nick);
        titleLayout = findViewById(R.id.titleLayout);
        nickEdit = findViewById(R.id.et_nick_name);
        clearButton = findViewById(R.id.et_nick_name_clear);

        initData();
        initListeners();
    }


}
