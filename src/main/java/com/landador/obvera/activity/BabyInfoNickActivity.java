/*
 * Lets the user edit a baby nickname for a device and save it to the server. onCreate registers
 * for EventBus, binds the views, pre-fills the field from the intent and then attaches listeners.
 * A sticky EventBus event supplies the camera, which the save path needs. A text watcher filters
 * input as it is typed. A successful save updates the camera and returns the trimmed name. Back or
 * the left title button returns the name the screen was opened with.
 */
package com.landador.obvera.activity;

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
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;

import app.config.ServerConfig;
import app.reminder.KeyValueNode;

import java.io.IOException;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/baby/BabyInfoNickActivity")
public class BabyInfoNickActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {
    public TitleLayout titleLayout;
    public EditText nickNameEdit;
    public ImageView clearButton;
    /**
     * Holds the name passed in through the intent. It is never updated from edits, so back always
     * hands this value to the caller. A missing extra turns it into null.
     */
    public String nickName = "";
    public String deviceId;
    /**
     * Set only by getCameraEventBus. onSaveClick and the success branch of updateNickName
     * dereference it, so the sticky event must have arrived first.
     */
    public MyCamera camera;

    @SuppressLint("SetTextI18n")
    private void initData() {
        Intent i = getIntent();
        nickName = i.getStringExtra("NICK_NAME");
        deviceId=i.getStringExtra("deviceId");
        // initListeners runs after this method, so this pre-filled text does not pass through the
        // text watcher.
        if (!TextUtils.isEmpty(nickName)){
            nickNameEdit.setText(nickName);
        }
    }

    private void initListeners() {
        // The left button goes through onBackPressed, which returns the unchanged name. The right
        // button saves.
        titleLayout.setOnLeftViewClickListener(this::onLeftViewClick);
        titleLayout.setOnRightViewClickListener(this::onSaveClick);

        nickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strip '$' and '&' and limit the nickname to 10 characters
                String str=nickNameEdit.getText().toString();
                // setText calls this watcher again with the stripped text, and that nested call
                // runs the remaining checks, so this pass returns. For example, "ab$&c" becomes
                // "ab&c" here, and the nested call turns it into "abc".
                if (str.contains("$")){
                    String stripped=str.replace("$","");
                    nickNameEdit.setText(stripped);
                    nickNameEdit.setSelection(nickNameEdit.getText().length());
                    return;
                }
                if (str.contains("&")){
                    String stripped=str.replace("&","");
                    nickNameEdit.setText(stripped);
                    nickNameEdit.setSelection(nickNameEdit.getText().length());
                    return;
                }
                // For a 12-character entry, the field is cut to its first 10 characters with the
                // cursor at the end, and the toast is shown. The nested call caused by setText
                // sees 10 characters and does not toast again.
                if (str.length()>10){
                    nickNameEdit.setText(str.substring(0,10));
                    nickNameEdit.setSelection(10);
                    ToastUtil.showBottom2(mActivity,mActivity.getResources().getString(R.string.baby_name_limit));
                }
                // Follows the total length of the field.
                if (nickNameEdit.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearButton.setOnClickListener(this::clearNickName);
    }

    /**
     * Only a non-blank trimmed name is sent. The camera's extra info goes in as the device uid
     * argument.
     */
    private void onSaveClick(View view) {

    if (!TextUtils.isEmpty(nickNameEdit.getText().toString().trim())) {
            updateNickName(camera.getExtraInfo());

        }else {
            ToastUtil.showBottom2(mActivity,mActivity.getResources().getString(R.string.baby_nickname_empty));
        }
    }

    private void clearNickName(View view) {
        nickNameEdit.setText("");
    }

    /**
     * The loading indicator is hidden in both the error and the success callbacks. The request
     * carries the intent's deviceId, the stored "USERUID" value, the trimmed field text and the
     * passed uid.
     */
    private void updateNickName(String deviceUid) {
        showLoading();
        String url= ServerConfig.getServerPath("bind/bind/app/updateNicknameAndDateBirth",0);
        String phoneType=SpUtils.getString(mActivity, "USERUID");

        OkHttp3Utils.getInstance().postAsync(url,UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceBabyProfileParams(deviceId,phoneType,nickNameEdit.getText().toString().trim(),deviceUid)),new JsonCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
                ToastUtil.showCenter(mActivity, getResources().getString(R.string.service_Fail));
            }

            @Override
            public void onSuccess(BaseBean baseBean) {
                hideLoading();
                if (baseBean==null){
                    ToastUtil.showCenter(mActivity,getResources().getString(R.string.failed_to_get_data));
                }else {
                    // A result code of 500713 calls Router.jumpToLogin. A code of 1 counts as
                    // success. Any other code shows the failure toast.
                    if (500713==baseBean.getIs_success()){
                        Router.jumpToLogin(mActivity,true,true);
                    }else if (baseBean.getIs_success()==1){
                        // The field is read again when the response arrives, so any text typed
                        // while the request was pending is what gets stored and returned.
                        if (!TextUtils.isEmpty(nickNameEdit.getText().toString().trim())) {
                            camera.setDeviceSerial(nickNameEdit.getText().toString().trim());
                        }
                        ToastUtil.showCenter(mActivity,getString(R.string.successfully_modified));
                        Bundle bundle = new Bundle();
                        bundle.putString("NICK_NAME",nickNameEdit.getText().toString().trim());
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        ActivityNavigator.finishActivity(BabyInfoNickActivity.this);
                    }else {
                        ToastUtil.showCenter(mActivity,getResources().getString(R.string.service_Fail));
                    }
                }
            }
        });
    }

    /**
     * Sticky delivery means a camera posted before registration in onCreate is still received once
     * this activity registers. A null value leaves the previous camera in place.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode event) {
        if (event.getKey().equals("camera")) {
            if (event.getValue() != null) {
                camera = (MyCamera)event.getValue();
            }
        }
    }

    /**
     * Returns RESULT_OK with the original nickName, not the edited text, so the caller sees no
     * change unless the save path finished the screen first.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("NICK_NAME", nickName);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(BabyInfoNickActivity.this);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        // Registering here, before the views exist, is enough because the sticky handler only sets
        // the camera field.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setContentView(R.layout.baby_activity_baby_info_nick);

        // The views must be bound before initData and initListeners, because both of them use
        // these views.
        titleLayout = findViewById(R.id.titleLayout);
        nickNameEdit = findViewById(R.id.et_nick_name);
        clearButton = findViewById(R.id.et_nick_name_clear);

        initData();

        initListeners();

    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }
}
