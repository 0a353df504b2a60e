/*
 * Screen for editing a device's baby nickname. It takes the current name and device id from the
 * launching intent and cleans up text as the user types. The title bar's right button posts the
 * new name to the server. The camera comes from a sticky EventBus event, not the intent:
 * registering in onCreate delivers a camera event that was already posted as sticky. On success
 * the name is written to the camera and returned to the caller under NICK_NAME, and the screen
 * closes. Back returns the name the screen was opened with.
 */
package com.bridarex.babypro.activity;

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
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.view.TitleLayout;

import java.io.IOException;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.config.ServerConfig;
import app.reminder.KeyValueNode;

@Route(path = "/baby_pro/BabyProInfoNickActivity")
public class BabyProInfoNickActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {

    public TitleLayout titleLayout;
    public EditText nickEditText;
    public ImageView clearImage;
    /**
     * Read from the intent's deviceId extra and sent with the update request.
     */
    public String deviceId;
    /**
     * Set only by getCameraEventBus. saveNickname reads its extra info, and a successful update
     * writes the new nickname into it.
     */
    public MyCamera camera;
    /**
     * Replaced by the intent's NICK_NAME extra in loadIntentData. onBackPressed returns this
     * value, not the edited text.
     */
    public String nickName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag gives dark icons over the white bar color set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null)); // 设置颜色

        // The guard avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setContentView(R.layout.babypro_activity_baby_info_nick);

        // initView must run first, because loadIntentData writes into the edit field and
        // initListeners attaches to the views.
        initView();
        loadIntentData();
        initListeners();
    }

    private void initView() {
        titleLayout = findViewById(R.id.titleLayout);
        nickEditText = findViewById(R.id.et_nick_name);
        clearImage = findViewById(R.id.et_nick_name_clear);
    }

    private void initListeners() {
        titleLayout.setOnLeftViewClickListener(this::onLeftViewClick);
        titleLayout.setOnRightViewClickListener(this::saveNickname);
        nickEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each correction calls setText, which fires this watcher again, so each pass
                // makes one change and the next pass re-checks the result. For example, typed
                // "a$b&" becomes "ab&" on one pass and "ab" on the next.
                String nickName = nickEditText.getText().toString();
                // The early return leaves the remaining checks to the re-entrant call that setText
                // triggers.
                if (nickName.contains("$")) {
                    String replace = nickName.replace("$", "");
                    nickEditText.setText(replace);
                    // setText resets the cursor, so it is moved back to the end of the new text.
                    nickEditText.setSelection(nickEditText.getText().length());
                    return;
                }

                if (nickName.contains("&")) {
                    String replace = nickName.replace("&", "");
                    nickEditText.setText(replace);
                    nickEditText.setSelection(nickEditText.getText().length());
                    return;
                }

                // Caps the name at 10 characters. A pasted 12-character name keeps its first 10,
                // the cursor goes after them, and a toast states the limit.
                if (nickName.length() > 10) {
                    nickEditText.setText(nickName.substring(0, 10));
                    nickEditText.setSelection(10);
                    ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_name_limit));
                }
                // The clear icon shows whenever the field still holds text.
                if (s.length() > 0) {
                    clearImage.setVisibility(View.VISIBLE);
                } else {
                    clearImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearImage.setOnClickListener(this::clearNickname);
    }

    /**
     * Title bar right button handler. Empty or whitespace-only input is refused with a toast, and
     * no request is sent.
     */
    private void saveNickname(View v) {
        String newNickName = nickEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(newNickName)) {
            updateNickname(camera.getExtraInfo());
        } else {
            ToastUtil.showDefault(mActivity, mActivity.getResources().getString(R.string.baby_nickname_empty));
        }
    }

    /**
     * Posts the device id, the stored user uid, the trimmed name and the extra info to the bind
     * update endpoint. The loading indicator shown here is dismissed on every reply and error
     * path.
     */
    private void updateNickname(String extraInfo) {
        showLoading();
        String url = ServerConfig.getServerPath("bind/bind/app/updateNicknameAndDateBirth", 0);
        String userUid = SpUtils.getString(mActivity, "USERUID");
        String newNickName = nickEditText.getText().toString().trim();
        String params = RequestParamBuilder.buildDeviceBabyProfileParams(deviceId, userUid, newNickName, extraInfo);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                dismissLoading();
                if (baseBean == null) {
                    ToastUtil.showDefault(mActivity, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // Code 500713 sends the user to login, 1 means success, and any other code shows a
                // generic failure toast.
                if (500713 == baseBean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                } else if (baseBean.getIs_success() == 1) {
                    // The name saved to the camera and returned to the caller is read again from
                    // the field when the reply arrives.
                    if (!TextUtils.isEmpty(nickEditText.getText().toString().trim())) {
                        camera.setNickname(nickEditText.getText().toString().trim());
                    }
                    ToastUtil.showDefault(mActivity, getString(R.string.successfully_modified));
                    Bundle bundle = new Bundle();
                    bundle.putString("NICK_NAME", nickEditText.getText().toString().trim());
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    // The caller receives the new name under NICK_NAME with RESULT_OK.
                    setResult(RESULT_OK, intent);
                    ActivityNavigator.finishActivity(BabyProInfoNickActivity.this);
                } else {
                    ToastUtil.showDefault(mActivity, getResources().getString(R.string.service_Fail));
                }
            }

            @Override
            public void onError(Call call, IOException e) {
                dismissLoading();
                ToastUtil.showDefault(mActivity, getResources().getString(R.string.service_Fail));
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the bus from delivering events to a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Sticky subscription, so a camera posted before this screen opened is delivered on
     * registration. Only events keyed "camera" with a non-null value replace the field.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueNode keyValueSlot) {
        if (keyValueSlot.getKey().equals("camera") && keyValueSlot.getValue() != null) {
            camera = (MyCamera) keyValueSlot.getValue();
        }
    }

    @SuppressLint("SetTextI18n")
    public final void loadIntentData() {
        Intent intent = getIntent();
        nickName = intent.getStringExtra("NICK_NAME");
        deviceId = intent.getStringExtra("deviceId");
        if (!TextUtils.isEmpty(nickName)) {
            nickEditText.setText(nickName);
        }
    }

    /**
     * Clearing the text fires the watcher, which hides the clear icon.
     */
    public final void clearNickname(View v) {
        nickEditText.setText("");
    }

    /**
     * Back always reports RESULT_OK with the name the screen opened with, so the caller sees no
     * change unless a save succeeded first.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("NICK_NAME", nickName);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onLeftViewClick(View v) {
        onBackPressed();
    }

}
