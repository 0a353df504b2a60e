/*
 * A screen for creating, editing or deleting a baby's profile: nickname, gender, birthday, avatar,
 * a default flag and the nursing devices linked to it. The launch bundle's page_flag chooses the
 * mode, and it decides which rows are shown, which endpoint saveBabyInfo posts to and how
 * loadDevices builds the device list. Changes from the form go into shared fields such as sex,
 * birthday, deviceIds, headTop and headImageUrl, and the save or delete request is built from
 * those fields. On success the screen returns RESULT_OK with a result bundle and finishes. Medals
 * for the baby are fetched after the form is filled and shown in a grid; tapping one opens a paged
 * popup that can save the medal image to the album.
 */
package com.bridarex.cn.aiothd.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.result.ActivityResultLauncher;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BabyInfoListRes;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.DataBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.DateTimeHelper;
import com.bridarex.baselib.util.ImagePickHelper;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DialogFactory;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.view.CircleImageView;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.baselib.widget.ClearEditText;
import com.bridarex.cn.aiothd.R;
import com.bridarex.cn.aiothd.bean.BabyMedalData;
import com.bridarex.cn.aiothd.bean.GetDeviceInfoBean;
import com.bridarex.cn.aiothd.dialog.BabyMedalPopupView;
import com.bridarex.device.dialog.DialogHelper;

import app.adapter2.BabyMedalAdapter;
import app.config.AppConstants;
import app.config.ServerConfig;
import app.shared.BabyMedalRepo;
import app.core.RequestParams;
import app.dialog2.DatePickerDialog;
import app.input.MaxLengthInputFilter;
import ui.common.SpacingItemDecoration;
import listener.DeviceSelectListener;
import listener.DialogActionListener;

import kotlin.Unit;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Call;

/**
 * Registered under this router path. The activity is its own gender RadioGroup listener and
 * default-checkbox listener, and it takes clicks through the onClick override of its base class.
 */
@Route(path = "/app/MyFragmentBabyInfoActivity")
public class MyFragmentBabyInfoActivity extends BaseActivity2 implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Both launchers are registered in initView. albumLauncher is passed to the camera permission
     * helper and delivers to onCameraResult; photoLauncher is passed to the gallery helper and
     * delivers to onGalleryResult.
     */
    public ActivityResultLauncher<Intent> albumLauncher;
    public ActivityResultLauncher<Intent> photoLauncher;

    public ClearEditText nickNameInput;
    /**
     * Empty until showBirthdayPicker parses birthday or the picker confirms. After parsing, month
     * and day have no leading zero; after a confirm, they are padded to two digits.
     */
    public String birthYear = "", birthMonth = "", birthDay = "";
    /**
     * sex is 1 for the male button and 2 for the female one. headTop is 1 when the default
     * checkbox is ticked and 2 otherwise. parentingTop is sent as received, except that pageFlag 4
     * forces it to 1.
     */
    public int currentYear, currentMonth, currentDay, sex = 1, headTop = 2, parentingTop;
    /**
     * Wheel positions that the date picker opens on. They are looked up from the birth parts and
     * replaced by the indices the picker reports on confirm.
     */
    public int birthYearIndex, birthMonthIndex, birthDayIndex;
    public TextView birthdayView, deviceNameView, saveButton;
    /**
     * Every bound device of a type that can be linked to a baby, as filtered in loadDevices.
     */
    public final List<DataBean> devices = new ArrayList<>();
    /**
     * Devices from the devices list whose id is not in selectedDeviceIds.
     */
    public final List<DataBean> unselectedDevices = new ArrayList<>();
    /**
     * Filled only in edit mode (pageFlag 2) with the devices whose id is in deviceIds. These sit
     * at the front of nursingDevices.
     */
    public final List<DataBean> selectedDevices = new ArrayList<>();
    /**
     * Copied from the launch bundle's selectedDeviceIdsList. Any device whose id is in this list
     * is left out of unselectedDevices.
     */
    public final List<String> selectedDeviceIds = new ArrayList<>();
    /**
     * The list shown in the device choice dialog. Positions in this list are the keys of
     * deviceCheckedMap, so the two must change together.
     */
    public final List<DataBean> nursingDevices = new ArrayList<>();
    /**
     * Maps a position in nursingDevices to whether that device is ticked. A missing key counts as
     * unticked.
     */
    public Map<Integer, Boolean> deviceCheckedMap = new HashMap<>();

    public CircleImageView headImageView;
    public RadioGroup genderGroup;
    /**
     * birthday holds the value from the bundle, or yyyy-MM-dd as built by the picker. requestUrl
     * is overwritten by each save or delete request.
     */
    public String birthday, requestUrl;
    /**
     * actionDialog is shared by the settings dialog and the photo picker, so only the last one
     * created is dismissed in onDestroy.
     */
    public Dialog actionDialog, selectDialog;

    public String userId = "";
    public String headImageUrl = "";
    public String babyId = "";
    /**
     * Comma-joined device ids with no trailing comma, or empty when no device is chosen. This
     * value is sent on save and delete.
     */
    public String deviceIds = "";
    /**
     * Set once an avatar is loaded from a URL. After that, changing gender no longer replaces the
     * avatar with the default boy or girl image.
     */
    public boolean headUploaded = false;

    public CheckBox defaultCheckBox;
    public LinearLayout nursingMachineLayout, setHeadLayout, medalLayout;
    public RelativeLayout headLayout;
    public TitleLayout titleLayout;

    /**
     * Screen mode read from the launch bundle: 1 adds a baby and 2 edits one (see
     * launchForResult). Values 3 to 6 change the visible rows, the button text and the endpoint.
     */
    public int pageFlag = 1;

    public BabyMedalAdapter medalAdapter;
    public BabyMedalPopupView medalPopupView;
    /**
     * Stays null until loadMedals delivers its list and showMedalPopup builds the popup.
     * onMedalClick checks for this.
     */
    public BasePopupView medalPopupHolder;


    @Override
    public int getLayoutId() {
        return R.layout.activity_babyinfo;
    }

    @Override
    public void initData() {
        // The methods below write to views assigned in initView, so this method depends on
        // initView having run first.
        super.initData();

        userId = SpUtils.getString(this, "USERUID");

        Intent intent = getIntent();

        // With no intent or no extras the screen keeps its defaults: pageFlag 1, sex 1, empty ids.
        // Medals are not loaded in that case either, because loadMedals is never reached.
        if (null == intent) {
            return;
        }
        Bundle bundle = intent.getExtras();

        if (null == bundle) {
            return;
        }

        // Any value not handled below falls to the default branch, which behaves like add mode.
        pageFlag = bundle.getInt("page_flag", 1);

        String babySelectedDeviceIds = bundle.getString("babySelectedDeviceIds", "");
        babyId = bundle.getString("babyId", "");
        String nickName = "";

        headImageUrl = bundle.getString("headImg", "");
        nickName = bundle.getString("nickName", "");
        birthday = bundle.getString("birthday", "");
        sex = bundle.getInt("sex", 1);
        int top = bundle.getInt("top", 2);
        parentingTop = bundle.getInt("parentingTop", 2);
        // Unchecked cast of a Serializable extra. The ids are copied so the bundle's list is not
        // kept.
        List<String> selectedDeviceIdsList = (List<String>) bundle.getSerializable("selectedDeviceIdsList");
        if (null != selectedDeviceIdsList) {
            for (String str : selectedDeviceIdsList) {
                selectedDeviceIds.add(str);
            }
        }

        int babyInfoSize = bundle.getInt("babyInfoSize", 0);

        StringBuilder tempDeviceId = new StringBuilder();

        // Removes duplicate ids and sorts them. For example, "b,a,b" goes into the TreeSet as {a,
        // b} and becomes "a,b" once the last comma is cut off. A value with no comma is kept
        // unchanged.
        if (babySelectedDeviceIds.contains(",")) {
            String[] deviceIdList = babySelectedDeviceIds.split(",");
            Set<String> set = new TreeSet<>(Arrays.asList(deviceIdList));
            for (String str : set) {
                tempDeviceId.append(str);
                tempDeviceId.append(",");
            }
            deviceIds = tempDeviceId.substring(0, tempDeviceId.toString().length() - 1);
        } else {
            deviceIds = babySelectedDeviceIds;
        }
        // Edit modes 2 and 5 fill the form from the bundle. Modes 3, 4 and 6 only hide the device
        // and default-avatar rows and relabel the screen. The default branch, add mode, ticks the
        // default box only when the caller reports zero existing babies.
        switch (pageFlag) {
            case 2:
            case 5:

                // Shows the settings icon, whose click (onSettingClick) offers deletion.
                titleLayout.setRightImageResource(R.drawable.titlebar_setting_black);
                if (!TextUtils.isEmpty(birthday)) {
                    birthdayView.setText(birthday);
                }

                if (!TextUtils.isEmpty(nickName)) {
                    // Filling the nickname triggers the text watcher, which re-checks the form and
                    // may enable the save button.
                    nickNameInput.setText(nickName);
                }
                // deviceIds was set just above from the bundle, so the label shows the bundle's
                // ids before loadDevices has returned.
                refreshDeviceText();
                // The gender button is ticked before the default image is loaded, because
                // onCheckedChanged swaps in the default image only while headUploaded is still
                // false.
                if (1 == sex) {
                    ((RadioButton) genderGroup.getChildAt(0)).setChecked(true);
                    GlideImageLoader.loadImageSimple(this, R.drawable.boy_baby, headImageView);
                } else {
                    ((RadioButton) genderGroup.getChildAt(1)).setChecked(true);
                    GlideImageLoader.loadImageSimple(this, R.drawable.girl_baby, headImageView);
                }

                // A top value of 1 ticks the box and anything else clears it, keeping headTop at 1
                // or 2.
                if (top == 1) {
                    defaultCheckBox.setChecked(true);
                    headTop = 1;
                } else {
                    defaultCheckBox.setChecked(false);
                    headTop = 2;
                }

                // The stored avatar key is resolved to a URL by OssUtils and loaded with no disk
                // cache. headUploaded is set right away, so a later gender change keeps this
                // avatar.
                if (!TextUtils.isEmpty(headImageUrl)) {
                    OssUtils.downloadHeadCover(headImageUrl, url -> {
                        GlideImageLoader.loadImageWithCache(MyFragmentBabyInfoActivity.this, url, R.drawable.default_head, true, com.bumptech.glide.load.engine.DiskCacheStrategy.NONE, headImageView);
                        return Unit.INSTANCE;
                    });
                    headUploaded = true;
                }

                // Mode 5 is the edit mode opened from settings. It gets the same form as mode 2,
                // but hides the device and default-avatar rows and uses the confirm button text.
                if (pageFlag == 5) {// 进入宝贝信息：设置
                    nursingMachineLayout.setVisibility(View.GONE);
                    setHeadLayout.setVisibility(View.GONE);
                    saveButton.setText(StringUtils.getString(R.string.dialog_positive_button_ok));
                    titleLayout.setMiddleText(StringUtils.getString(R.string.setting_baby_info));
                }

                break;
            case 3:
            case 4:

                nursingMachineLayout.setVisibility(View.GONE);
                setHeadLayout.setVisibility(View.GONE);
                saveButton.setText(StringUtils.getString(R.string.dialog_positive_button_ok));
                titleLayout.setMiddleText(StringUtils.getString(R.string.setting_baby_info));
                break;
            case 6:

                nursingMachineLayout.setVisibility(View.GONE);
                setHeadLayout.setVisibility(View.GONE);

                saveButton.setText(StringUtils.getString(R.string.confirm_add_baby_info_btn_text1));
                titleLayout.setMiddleText(StringUtils.getString(R.string.add_baby_info));
                break;
            default:
                // With no existing babies, the first one is made the default (headTop 1).
                if (babyInfoSize == 0) {
                    defaultCheckBox.setChecked(true);
                    headTop = 1;
                } else {
                    defaultCheckBox.setChecked(false);
                    headTop = 2;
                }
                break;
        }

        // Runs after birthday has been read, because the medal filter is based on it.
        loadMedals();

    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        com.gyf.immersionbar.ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).init();
    }

    @Override
    public void initView() {
        super.initView();

        // Launchers must be registered before the activity is started, which is why this happens
        // in initView.
        photoLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
            onGalleryResult(result);
        });

        albumLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
            onCameraResult(result);
        });
        titleLayout = (TitleLayout) findViewById(R.id.title);
        headImageView = (CircleImageView) findViewById(R.id.babyHeadIv);

        nickNameInput = (ClearEditText) findViewById(R.id.inputBabyNickName);
        genderGroup = (RadioGroup) findViewById(R.id.radioGroup);
        birthdayView = (TextView) findViewById(R.id.inputBabyBirthday);
        deviceNameView = (TextView) findViewById(R.id.nursingMachineType);
        saveButton = (TextView) findViewById(R.id.saveBabyInfo);

        headLayout = (RelativeLayout) findViewById(R.id.babyHeadLayout);
        defaultCheckBox = (CheckBox) findViewById(R.id.babyDefalutcb);
        nursingMachineLayout = (LinearLayout) findViewById(R.id.nursingMachineLayout);
        setHeadLayout = (LinearLayout) findViewById(R.id.ll_set_head);
        medalLayout = findViewById(R.id.medalLayout);

        // Nickname input is limited to 10 by MaxLengthInputFilter.
        nickNameInput.setFilters(new InputFilter[]{new MaxLengthInputFilter(10, this)});

        // Listeners are bound first, then the medal grid is set up, because loadMedals later fills
        // medalAdapter. The device request is started last.
        bindListeners();
        initMedalList();
        loadDevices();

    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    private void bindListeners() {
        // Save starts disabled. It is re-enabled only through checkFormValid after a nickname,
        // gender, device or birthday change.
        saveButton.setEnabled(false);
        saveButton.setClickable(false);
        saveButton.setFocusable(false);
        titleLayout.setOnLeftViewClickListener(this::onBackClick);
        titleLayout.setOnRightViewClickListener(this::onSettingClick);
        headLayout.setOnClickListener(this);
        deviceNameView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        birthdayView.setOnClickListener(this);
        genderGroup.setOnCheckedChangeListener(this);
        defaultCheckBox.setOnCheckedChangeListener(this);

        nickNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks the form on each keystroke and dims the button to half alpha while the
                // form is incomplete.
                runOnUiThread(() -> {
                    saveButton.setEnabled(checkFormValid());
                    saveButton.setClickable(checkFormValid());
                    saveButton.setFocusable(checkFormValid());
                    saveButton.setAlpha(checkFormValid() ? 1 : 0.5f);
                });

            }
        });

    }

    public final void onBackClick(View view) {
        ActivityNavigator.finish(mActivity);
    }

    public final void onSettingClick(View view) {
        showSettingDialog();
    }

    private void showSettingDialog() {

        // The first option, delete, leads to a second confirmation. The second option only closes
        // the dialog.
        actionDialog = DialogHelper.getInstance().createChoiceDialog(this, getResources().getString(R.string.delete), "", getResources().getColor(R.color.pic_delete_red, null), getResources().getColor(R.color.pic_delete_red, null), new DialogActionListener() {
            @Override
            public void onFirstClick(Dialog dialog) {
                dialog.dismiss();
                showDeleteConfirm();
            }

            @Override
            public void onSecondClick(Dialog dialog) {
                dialog.dismiss();

            }
        });

        actionDialog.show();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The save click checks checkFormValid again, so a button enabled earlier cannot send an
        // incomplete form.
        if (view.getId() == R.id.babyHeadLayout) {
            showPhotoPicker();
        } else if (view.getId() == R.id.saveBabyInfo) {
            if (checkFormValid()) {
                saveBabyInfo();
            }
        } else if (view.getId() == R.id.nursingMachineType) {
            // The device dialog is not opened while nursingDevices is empty. That is the case
            // before loadDevices succeeds, and in modes other than 1 and 2.
            if (nursingDevices.isEmpty()) {
                return;
            }
            showNursingDeviceDialog(nursingDevices, deviceCheckedMap);
        } else if (view.getId() == R.id.inputBabyBirthday) {
            showBirthdayPicker();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dialogs are dismissed and their fields cleared so they do not outlive the activity
        // window.
        if (null != actionDialog) {
            actionDialog.dismiss();
            actionDialog = null;
        }

        if (null != selectDialog) {
            selectDialog.dismiss();
            selectDialog = null;
        }

        CommonDialog.getOrCreate(mActivity).dismissDialog();

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Only the two known button ids change sex. Any other id keeps the previous value.
        if (checkedId == R.id.maleBaby) {
            sex = 1;
            if (!headUploaded) {
                GlideImageLoader.loadImageSimple(MyFragmentBabyInfoActivity.this, R.drawable.boy_baby, headImageView);
            }

        } else if (checkedId == R.id.femalBaby) {
            sex = 2;
            if (!headUploaded) {
                GlideImageLoader.loadImageSimple(MyFragmentBabyInfoActivity.this, R.drawable.girl_baby, headImageView);
            }

        }
        // Changing gender can change whether the form is valid, so the save button state is
        // refreshed.
        saveButton.setEnabled(checkFormValid());
        saveButton.setClickable(checkFormValid());
        saveButton.setFocusable(checkFormValid());
        saveButton.setAlpha(checkFormValid() ? 1 : 0.5f);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Setting the checkbox to the state it already has does not call this listener again, so
        // this does not loop. Its effect is to keep headTop at 1 when ticked and 2 when cleared.
        if (isChecked) {
            defaultCheckBox.setChecked(true);
            headTop = 1;
        } else {
            defaultCheckBox.setChecked(false);
            headTop = 2;
        }
    }

    /**
     * Null or empty text fails first. The trimmed check then rejects text made only of spaces; for
     * example, "  " passes the first test but trims to empty. sex must also be nonzero.
     */
    private boolean checkFormValid() {
        if (TextUtils.isEmpty(nickNameInput.getText())) {
            return false;
        }
        if (TextUtils.isEmpty(birthdayView.getText())) {
            return false;
        }

        String nickName = nickNameInput.getText().toString().trim();
        String birthday = birthdayView.getText().toString().trim();
        return !TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(birthday) && sex != 0;
    }

    public final void saveBabyInfo() {
        showLoading();
        // Edit modes post to update and the add modes post to create. For any other pageFlag,
        // requestUrl keeps its earlier value, which is null before any request.
        switch (pageFlag) {
            case 2:
            case 5:
                requestUrl = ServerConfig.getServerPath("bind/baby/info/update", 0);
                break;
            case 3:
            case 4:
            case 1:
                requestUrl = ServerConfig.getServerPath("bind/baby/info/create", 0);
                break;
            case 6:
                requestUrl = ServerConfig.getServerPath("bind/baby/info/create", 0);
                break;
        }

        // Mode 4 sends parentingTop 1 no matter what the bundle held.
        if (pageFlag == 4) {
            parentingTop = 1;
        }

        String nickname = "";
        if (null != nickNameInput.getText()) {
            nickname = nickNameInput.getText().toString().trim();
        }
        // All form fields go into one signed parameter string. It uses the birthday field, not the
        // text view, so a birthday from the bundle is sent unless the picker replaced it.
        String sign = RequestParams.buildBabyProfileSign(birthday, nickname, sex, userId, deviceIds, babyId, headImageUrl, "", headTop, parentingTop);

        // With no URL the request is not sent. The loading view shown above stays up in that case.
        if (TextUtils.isEmpty(requestUrl)) {
            return;
        }

        // Posts the signed parameters as a form. The loading view is hidden on both the error and
        // the success path.
        OkHttp3Utils.getInstance().postAsync(requestUrl, UrlParamUtil.toDataMap(sign), new BaseCallback<BaseBean>() {
            @Override
            public void onError(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onSuccess(BaseBean baseBean) {
                hideLoading();

                if (null == baseBean) {
                    ToastUtil.showCenter(MyFragmentBabyInfoActivity.this, getString(R.string.failed_to_get_data));
                    return;
                }

                // A result code of 500713 sends the user to the login screen instead of showing an
                // error.
                if (500713 == baseBean.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true);
                    return;
                }

                // Code 1 is success. Any other code is shown through ToastUtil.showErrorCode and
                // the screen stays open.
                if (baseBean.getIs_success() == 1) {
                    if (pageFlag == 2 || pageFlag == 5) {
                        ToastUtil.showCenter(mActivity, getResources().getString(R.string.tv_update));
                    } else if (pageFlag == 1
                            || pageFlag == 3
                            || pageFlag == 4) {
                        ToastUtil.showCenter(mActivity, getResources().getString(R.string.simcam_add_face_success));
                    }

                    // The caller gets isUpdate plus the saved values. babyId is empty for a newly
                    // created baby, because it comes only from the launch bundle.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isUpdate", true);
                    bundle.putString("babyId", babyId);
                    bundle.putString("dateBirth", birthday);
                    bundle.putInt("babySex", sex);
                    bundle.putString("babyName", nickNameInput.getText().toString().trim());
                    bundle.putString("headUrl", headImageUrl);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    ActivityNavigator.finish(MyFragmentBabyInfoActivity.this);
                } else {
                    ToastUtil.showErrorCode(mActivity, baseBean.getIs_success());
                }
            }
        });
    }

    public final void showDeleteConfirm() {
        // These strings and colors come from another module's resource class, not from this app's
        // R.
        String tips = getString(com.landador.obvera.R.string.delete_sure);
        String cancel = getResources().getString(com.landador.obvera.R.string.Cancel);
        String confirm = (getResources().getString(com.landador.obvera.R.string.confirm));

        // CommonDialog.getOrCreate returns a dialog for this activity, which onDestroy dismisses
        // again through the same call.
        CommonDialog.getOrCreate(this).setTitle("").setContentAndColor(tips,
                getResources().getColor(com.landador.obvera.R.color.color_remove_title, null)).setCancelTextAndColor(cancel,
                getResources().getColor(com.landador.obvera.R.color.dialog_cancel_color, null)).setConfirmTextAndColor(confirm,
                getResources().getColor(com.landador.obvera.R.color.red, null)).setListener(new DialogActionListener() {

            @Override
            public void onFirstClick(Dialog dialog) {
                dialog.dismiss();

            }

            @Override
            public void onSecondClick(Dialog dialog) {
                dialog.dismiss();
                // Only the second, confirm, button sends the delete request. The first button just
                // closes the dialog.
                requestDeleteBaby();
            }

        }).show();
    }

    public final void showNursingDeviceDialog(List<DataBean> list, Map<Integer, Boolean> checkedMap) {
        // The dialog gets the current list and ticked map. On confirm it passes back the map,
        // which replaces deviceCheckedMap.
        selectDialog = DialogFactory.getInstance().createNursingDialog(this, getResources().getString(R.string.baby_info_chose_nursing_title01), list, checkedMap, new DeviceSelectListener() {
            @Override
            public void onConfirm(Dialog dialog, Map<Integer, Boolean> checkedMap) {
                dialog.dismiss();
                deviceCheckedMap = checkedMap;
                deviceIds = "";
                StringBuilder tempIds = new StringBuilder();
                // Rebuilds deviceIds from the ticked positions in list order. For example, list
                // [A, B, C] with {0: true, 2: true} gives "A,C,", which becomes "A,C" once the
                // last comma is cut off. With nothing ticked, deviceIds stays empty.
                for (int i = 0; i < list.size(); i++) {
                    if (null != deviceCheckedMap.get(i) && deviceCheckedMap.get(i)) {
                        tempIds.append(list.get(i).getDeviceId());
                        tempIds.append(",");
                        list.get(i).getDeviceName();
                    }
                }
                if (!tempIds.toString().isEmpty()) {
                    deviceIds = tempIds.substring(0, tempIds.length() - 1);
                }

                refreshDeviceText();

                saveButton.setEnabled(checkFormValid());
                saveButton.setClickable(checkFormValid());
                saveButton.setFocusable(checkFormValid());
                saveButton.setAlpha(checkFormValid() ? 1 : 0.5f);
            }
        });
        selectDialog.show();
    }

    public final void showPhotoPicker() {
        // The first option opens the camera and the second opens the gallery. Each checks its
        // permission before launching.
        actionDialog = DialogHelper.getInstance().createChoiceDialog(this, getResources().getString(R.string.personal_camera), getResources().getString(R.string.personal_album), getResources().getColor(R.color.black, null), getResources().getColor(R.color.black, null), new DialogActionListener() {

            @Override
            public void onFirstClick(Dialog dialog) {
                // The helper reports the capture file path before the camera returns. It is kept
                // in the static pendingPhotoPath so onCameraResult can find it.
                ImagePickHelper.INSTANCE.requestCameraPermission(mActivity, albumLauncher, path -> {
                    pendingPhotoPath = path;
                    return Unit.INSTANCE;
                });
                dialog.dismiss();
            }

            @Override
            public void onSecondClick(Dialog dialog) {
                ImagePickHelper.INSTANCE.requestGalleryPermission(mActivity, photoLauncher);
                dialog.dismiss();
            }

        });
        actionDialog.show();
    }

    private void showBirthdayPicker() {
        // Today's date is stored in the current* fields. checkBirthdayValid later compares against
        // them, so this must run before the picker is shown. Month is 1-based here.
        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        currentMonth = c.get(Calendar.MONTH) + 1;
        currentDay = c.get(Calendar.DATE);

        // Splits a stored birthday at its first and last dash. For example, "2019-03-07" gives
        // year "2019", month "03" and day "07", which the checks below turn into "3" and "7" for
        // the index lookups. Only a single leading zero is removed.
        if (!TextUtils.isEmpty(birthday) && birthday.length() > 4) {
            birthYear = birthday.substring(0, 4);
            birthMonth = birthday.substring(birthday.indexOf("-") + 1, birthday.lastIndexOf("-"));
            birthDay = birthday.substring(birthday.lastIndexOf("-") + 1);

            if (birthMonth.startsWith("0")) {
                birthMonth = birthMonth.substring(1, 2);
            }

            if (birthDay.startsWith("0")) {
                birthDay = birthDay.substring(1, 2);
            }
        }

        // If no birthday has been set, the parts are still empty strings, and the index helpers
        // decide the starting position.
        birthYearIndex = DateTimeHelper.indexOfYear(birthYear);
        birthMonthIndex = DateTimeHelper.indexOfMonth(birthMonth);
        birthDayIndex = DateTimeHelper.indexOfDay(birthDay);

        DatePickerDialog.getInstance(this)
                .setCancelText(StringUtils.getString(com.landador.obvera.R.string.common_dialog_cancel), ColorUtils.getColor(com.landador.obvera.R.color.dialog_cancel_color))
                .setTitle(StringUtils.getString(com.landador.obvera.R.string.common_dialog_confirm), ColorUtils.getColor(com.landador.obvera.R.color.dialog_confirm_color)).setOptions(DateTimeHelper.getYearList(), DateTimeHelper.getMonthList(), DateTimeHelper.getDaysOfMonth(), birthYearIndex, birthMonthIndex, birthDayIndex).setCallback(new DatePickerDialog.DatePickerCallback() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String year, String month, String day, int yearIndex, int monthIndex, int dayIndex) {
                        birthYearIndex = yearIndex;
                        birthMonthIndex = monthIndex;
                        birthDayIndex = dayIndex;
                        dialog.dismiss();
                        // The picker's labels carry unit suffixes, which are removed before the
                        // numbers are parsed. The indices are stored even when the date is
                        // rejected, so the picker reopens on the rejected choice.
                        if (checkBirthdayValid(year.replace("年", ""), month.replace("月", ""), day.replace("日", ""))) {
                            birthYear = year.replace("年", "");
                            birthMonth = month.replace("月", "");
                            birthDay = day.replace("日", "");
                            // Pads to two digits. For example, month "3" becomes "03", so the
                            // result is in yyyy-MM-dd form, such as "2019-03-07".
                            if (birthMonth.length() < 2) {
                                birthMonth = "0" + birthMonth;
                            }
                            if (birthDay.length() < 2) {
                                birthDay = "0" + birthDay;
                            }
                            birthday = String.format("%s-%s-%s", birthYear, birthMonth, birthDay);
                            birthdayView.setText(birthday);
                            saveButton.setEnabled(checkFormValid());
                            saveButton.setClickable(checkFormValid());
                            saveButton.setFocusable(checkFormValid());
                            saveButton.setAlpha(checkFormValid() ? 1 : 0.5f);
                        }
                    }
                }).show(this);
    }

    // Rejects a date later than today
    public final boolean checkBirthdayValid(String year, String month, String day) {
        // Only a year equal to the current year is checked. With currentMonth 5 and currentDay 10:
        // month 5 day 11 is rejected, month 6 is rejected, and month 4 with any day is accepted.
        // Non-numeric text makes Integer.parseInt throw.
        if (!TextUtils.isEmpty(year) && currentYear == Integer.parseInt(year)) {
            if (!TextUtils.isEmpty(month) && currentMonth == Integer.parseInt(month)) {
                if (!TextUtils.isEmpty(day) && currentDay < Integer.parseInt(day)) {
                    ToastUtil.showCenter(mActivity, getString(R.string.birthday_informal));
                    return false;
                }
            } else if (!TextUtils.isEmpty(month) && currentMonth < Integer.parseInt(month)) {
                ToastUtil.showCenter(mActivity, getString(R.string.birthday_informal));
                return false;
            }
        }
        return true;
    }

    /**
     * 删除宝贝信息
     */
    public final void requestDeleteBaby() {

        String nickname = "";
        if (null != nickNameInput.getText()) {
            nickname = nickNameInput.getText().toString().trim();
        }
        // The delete request is signed with the same profile fields the form currently holds, not
        // only babyId.
        String sign = RequestParams.buildBabyUpdateSign(babyId, birthday, deviceIds, headImageUrl, nickname, sex, userId);

        // No loading view is shown for this request. A network error only shows a toast.
        requestUrl = ServerConfig.getServerPath("bind/baby/info/delete", 0);

        OkHttp3Utils.getInstance().postAsync(requestUrl, UrlParamUtil.toDataMap(sign), new BaseCallback<BaseBean>() {

            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showCenter(MyFragmentBabyInfoActivity.this, getString(R.string.failed_to_get_data));
            }

            @Override
            public void onSuccess(BaseBean baseBean) {

                // A null body or an unknown code leaves the screen open. Any code other than 1 or
                // 500713 is ignored without a message.
                if (null == baseBean) {
                    ToastUtil.showCenter(MyFragmentBabyInfoActivity.this, getString(R.string.failed_to_get_data));
                    return;
                }

                if (500713 == baseBean.getIs_success()) {
                    Router.jumpToLogin(MyFragmentBabyInfoActivity.this, true, true);
                    return;
                }

                if (baseBean.getIs_success() == 1) {

                    // The result carries isDelete so the caller can tell a deletion from an
                    // update. No baby fields are included.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isUpdate", true);
                    bundle.putBoolean("isDelete", true);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    ActivityNavigator.finish(MyFragmentBabyInfoActivity.this);
                }
            }
        });
    }

    public final void refreshDeviceText() {

        // Splitting a non-empty string can still give no parts. For example, "," splits into an
        // empty array, which shows the no-equipment text.
        if (!TextUtils.isEmpty(deviceIds)) {
            String[] idArray = deviceIds.split(",");
            if (idArray.length == 0) {
                deviceNameView.setText(R.string.baby_no_equipment_available);
            } else if (idArray.length == 1) {
                // With one id, the label shows the matching device's name. It needs devices to be
                // filled, so before loadDevices returns, the label stays as it was.
                for (DataBean d : devices) {
                    if (d.getDeviceId().equals(idArray[0])) {
                        deviceNameView.setText(d.getDeviceName());
                        break;
                    }
                    if (!unselectedDevices.isEmpty()) {
                        deviceNameView.setText(R.string.select_song_none);
                    } else {
                        deviceNameView.setText(R.string.baby_no_equipment_available);
                    }
                }
            } else {
                // Two or more ids show a count. For example, "A,B,C" is formatted into the
                // baby_nursing_num text with 3.
                deviceNameView.setText(String.format(getResources().getString(R.string.baby_nursing_num), idArray.length));
            }
        } else {
            // With no ids: if either device list is empty the label says there is no equipment;
            // otherwise it says none is selected.
            if (devices.isEmpty() || nursingDevices.isEmpty()) {
                deviceNameView.setText(R.string.baby_no_equipment_available);
                return;
            }
            deviceNameView.setText(R.string.select_song_none);
        }

    }

    public final void loadDevices() {

        // Reads the user id again instead of using the userId field, but from the same preference
        // key.
        String userId = String.valueOf(SpUtils.getString(this, "USERUID"));

        String url = ServerConfig.getServerPath("bind/bind/getDeviceByUserId", 0);

        // The device list request starts from initView without a loading view. Errors only change
        // the device label.
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParams.INSTANCE.buildUserSign(userId)), new BaseCallback<GetDeviceInfoBean>() {

            @Override
            public void onError(Call call, IOException e) {
                deviceNameView.setText(R.string.baby_no_equipment_available);
            }

            @Override
            public void onSuccess(GetDeviceInfoBean getDeviceInfoBean) {

                if (null == getDeviceInfoBean) {
                    ToastUtil.showCenter(MyFragmentBabyInfoActivity.this, getResources().getString(R.string.failed_to_get_data));
                    return;
                }

                if (500713 == getDeviceInfoBean.getIs_success()) {
                    Router.jumpToLogin(MyFragmentBabyInfoActivity.this, true, true);
                    return;
                }

                if (1 == getDeviceInfoBean.getIs_success()) {
                    devices.clear();
                    for (DataBean d : getDeviceInfoBean.getData()) {
                        // Keeps devices whose type passes ServerConfig.isGroupOne, plus type 22.
                        if (ServerConfig.isGroupOne(d.getDeviceType()) || d.getDeviceType() == 22) {
                            devices.add(d);
                        }
                    }
                    if (devices.isEmpty()) {
                        deviceNameView.setText(R.string.baby_no_equipment_available);
                        return;
                    }

                    // Devices whose id is in selectedDeviceIds from the launch bundle are left out
                    // of the choices offered as unselected.
                    unselectedDevices.clear();
                    for (DataBean d : devices) {
                        if (selectedDeviceIds.contains(d.getDeviceId())) {
                            continue;
                        }
                        unselectedDevices.add(d);
                    }

                    // In edit mode the baby's own devices are placed first, so positions 0 to
                    // selectedDevices.size() - 1 are ticked. For example, with devices [A, B, C],
                    // deviceIds "B" and selectedDeviceIds [A, B], selectedDevices is [B],
                    // unselectedDevices is [C], nursingDevices is [B, C] and the map is {0: true}.
                    if (pageFlag == 2) {

                        for (DataBean d : devices) {
                            if (Arrays.asList(deviceIds.split(",")).contains(d.getDeviceId())) {
                                selectedDevices.add(d);
                            }
                        }
                        nursingDevices.addAll(selectedDevices);
                        nursingDevices.addAll(unselectedDevices);

                        for (int i = 0; i < selectedDevices.size(); i++) {
                            deviceCheckedMap.put(i, true);
                        }
                    } else if (pageFlag == 1) {
                        // In add mode every offered device starts ticked. In any other mode
                        // nursingDevices stays empty, and the device row is hidden in those modes.
                        nursingDevices.addAll(unselectedDevices);

                        for (int i = 0; i < nursingDevices.size(); i++) {
                            deviceCheckedMap.put(i, true);
                        }
                    }

                    // Rebuilds deviceIds from the ticked positions, as the dialog confirm does. In
                    // the edit example above this gives "B". If nothing is ticked, deviceIds keeps
                    // its earlier value.
                    StringBuilder tempIds = new StringBuilder();
                    for (int i = 0; i < nursingDevices.size(); i++) {
                        if (null != deviceCheckedMap.get(i) && deviceCheckedMap.get(i)) {
                            tempIds.append(nursingDevices.get(i).getDeviceId());
                            tempIds.append(",");
                            nursingDevices.get(i).getDeviceName();
                        }
                    }
                    if (!tempIds.toString().isEmpty()) {
                        deviceIds = tempIds.substring(0, tempIds.length() - 1);
                    }
                    refreshDeviceText();
                } else {
                    if (!TextUtils.isEmpty(getDeviceInfoBean.getMessage())) {
                        ToastUtil.showDefault(MyFragmentBabyInfoActivity.this, getDeviceInfoBean.getMessage());
                    }
                    deviceNameView.setText(R.string.baby_no_equipment_available);
                }
            }
        });
    }

    public final void loadMedals() {
        // The callback gets the fetched medal list. It reads birthday when it runs, not when
        // loadMedals is called.
        BabyMedalRepo.INSTANCE.fetchBabyMedals(this, medals -> {
            // Keeps only medals whose month appears in the milestones this birthday has reached.
            String birth = birthday;
            // A medal is kept only if its month is a key with a non-null value in the milestone
            // map built from the birthday.
            Map<String, String> map = BabyMedalRepo.INSTANCE.getAgeMilestones(birth);
            List<BabyMedalData> sortedMedals = new ArrayList<>();
            for (BabyMedalData data : medals) {
                if (map.get(data.getMonth()) != null) {
                    sortedMedals.add(data);
                }
            }
            // With no medals left, the whole medal section is hidden.
            if (sortedMedals.isEmpty()) {
                medalLayout.setVisibility(View.GONE);
            } else {
                medalLayout.setVisibility(View.VISIBLE);
            }
            medalAdapter.setNewData(sortedMedals);
            // A new popup is built for each delivery, replacing medalPopupHolder. It is only shown
            // when a medal is tapped.
            showMedalPopup(sortedMedals);
            return Unit.INSTANCE;
        });
    }

    public final void initMedalList() {
        // The grid has four columns, with 9.5 dp and 6.5 dp passed as spacing. Clicks pass the
        // item position to onMedalClick.
        RecyclerView rvMedal = findViewById(R.id.medalRecyclerView);

        medalAdapter = new BabyMedalAdapter(new ArrayList<>());
        medalAdapter.setOnItemClickListener((adapter, view, position) -> {
            onMedalClick(position);
        });
        SpacingItemDecoration spacing = new SpacingItemDecoration(
                ScreenUtils.dpToPx(this, 9.5f),
                ScreenUtils.dpToPx(this, 6.5f)
        );
        rvMedal.addItemDecoration(spacing);
        rvMedal.setLayoutManager(new GridLayoutManager(this, 4)); // 每行4个
        rvMedal.setAdapter(medalAdapter);
    }

    public final void showMedalPopup(List<BabyMedalData> medalList) {
        // The popup's save action calls downloadImageToAlbum with the medal's URL and file name.
        medalPopupView = new BabyMedalPopupView(this, medalList, (url, fileName) -> {
            downloadImageToAlbum(url, fileName);
            return Unit.INSTANCE;
        });

        // The popup can be as large as the screen. Dragging and tapping outside do not close it;
        // the back button does.
        medalPopupHolder = new com.lxj.xpopup.XPopup.Builder(this)
                .hasShadowBg(true)
                .maxWidth(com.blankj.utilcode.util.ScreenUtils.getScreenWidth())
                .maxHeight(com.blankj.utilcode.util.ScreenUtils.getScreenHeight())
                .enableDrag(false)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(true)
                .setPopupCallback(new com.lxj.xpopup.interfaces.SimpleCallback())
                .asCustom(medalPopupView);
    }

    public final Unit downloadImageToAlbum(String url, String fileName) {
        // With an empty URL, fileName is passed directly to the album save. Otherwise the remote
        // file is first downloaded into the download directory.
        String saveDir = AppConstants.DOWNLOAD_DIR;
        com.blankj.utilcode.util.FileUtils.createOrExistsDir(saveDir);

        if (TextUtils.isEmpty(url)) {
            SimFileUtils.saveToAlbum(MyFragmentBabyInfoActivity.this, fileName, false);
        } else {
            // The local name is the URL's last path segment. For example, "a/b/medal.png" gives
            // "medal.png". It is joined to saveDir with no separator added, so saveDir must end
            // with one.
            String fileKey = url.substring(url.lastIndexOf("/") + 1);
            String savePath = saveDir + fileKey;
            OssUtils.downFromOSS(url, savePath, path -> {
                SimFileUtils.saveToAlbum(MyFragmentBabyInfoActivity.this, savePath, false);
                return Unit.INSTANCE;
            });
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows the toast confirming that the file was saved to the album.
     */
    public final Unit onDownloadSuccess(String path) {
        ToastUtil.showCenter(this, getResources().getString(R.string.file_download_success_to_album));
        return Unit.INSTANCE;
    }

    /**
     * Static, so the camera path survives between the permission callback in showPhotoPicker and
     * onCameraResult.
     */
    public static String pendingPhotoPath;

    public final Unit uploadHeadImage(File file) {
        // The object key is userId/UserFile/head_N.jpg, where N is the current millisecond time
        // mod 100000. For example, a time ending in 1234567 gives head_34567.jpg.
        headImageUrl = userId + File.separator + "UserFile" + File.separator + "head_" + System.currentTimeMillis() % 100000 + ".jpg";
        // The key is stored in headImageUrl before the upload. Save and delete send this key, and
        // the compressed local file is deleted right after the upload call.
        OssUtils.uploadAndGetUrl(file, headImageUrl);
        com.blankj.utilcode.util.FileUtils.delete(file);
        // Resolves the new key to a URL. setHeadImage then shows it and closes the loading view
        // opened in uploadPickedImage.
        OssUtils.downloadHeadCover(headImageUrl, url -> {
            return setHeadImage(url);
        });

        return Unit.INSTANCE;
    }

    /**
     * Marks the avatar as custom, so a later gender change keeps it.
     */
    public final Object setHeadImage(String url) {
        hideLoading();
        GlideImageLoader.loadImage(this, url, R.drawable.default_head, headImageView);
        headUploaded = true;
        return Unit.INSTANCE;
    }

    /**
     * Called when compression fails; it only closes the loading view.
     */
    public final Unit onUploadError(Throwable error) {
        hideLoading();
        return Unit.INSTANCE;
    }

    /**
     * Shared by the camera and gallery paths. The loading view shown here is closed by
     * setHeadImage or onUploadError.
     */
    public void uploadPickedImage(String galleryPath) {
        showLoading();
        ImagePickHelper.INSTANCE.compressImage(this, galleryPath, file -> {
            return uploadHeadImage(file);
        }, error -> {
            return onUploadError(error);
        });
    }


    private void onGalleryResult(ActivityResult result) {
        // The result code is not checked here. Any result that carries a data URI is turned into a
        // file path and uploaded.
        if (result != null && result.getData() != null && result.getData().getData() != null) {
            Uri uri = result.getData().getData();
            String filePath = ImagePickHelper.INSTANCE.getFilePathFromUri(this, uri);
            uploadPickedImage(filePath);
        }
    }

    public final void onCameraResult(ActivityResult result) {
        // Uploads the camera file only on RESULT_OK and only if the permission callback stored a
        // path.
        if (result == null || result.getResultCode() != Activity.RESULT_OK || TextUtils.isEmpty(pendingPhotoPath)) {
            return;
        }
        uploadPickedImage(pendingPhotoPath);
    }

    public final void setMedalPage(int position) {
        // Needs medalPopupView to exist. It is set only after the medals have loaded.
        medalPopupView.setCurrentItem(position);
    }

    public final void onMedalClick(int position) {
        BasePopupView holder = medalPopupHolder;
        if (holder != null) {
            holder.show();
        }
        // Shows the popup and then moves to the tapped page after 500 ms on the main thread. The
        // page change is posted even when no popup has been built yet.
        new Handler(Looper.getMainLooper()).postDelayed(() -> setMedalPage(position), 500L);
    }


    /**
     * With no baby, the screen opens in add mode (pageFlag 1) with babyInfoSize 0, so the new baby
     * becomes the default. With a baby, it opens in edit mode (pageFlag 2) with that baby's
     * fields. The caller's id list goes in both cases.
     */
    public static void launchForResult(Fragment fragment, List<String> deviceIdList, BabyInfoListRes.BabyInfoListResDetail babyInfo, ActivityResultLauncher<Intent> launcher) {
        Bundle bundle = new Bundle();
        if (babyInfo == null) {
            bundle.putInt("page_flag", 1);
            bundle.putSerializable("selectedDeviceIdsList", (Serializable) deviceIdList);
            bundle.putInt("babyInfoSize", 0);
        } else {
            bundle.putInt("page_flag", 2);
            bundle.putString("babySelectedDeviceIds", babyInfo.getDeviceId());
            bundle.putString("babyId", babyInfo.getId());
            bundle.putString("headImg", babyInfo.getImg());
            bundle.putString("nickName", babyInfo.getNickname());
            bundle.putInt("sex", babyInfo.getSex());
            bundle.putString("birthday", babyInfo.getDateBirth());
            bundle.putInt("top", babyInfo.getTop());
            bundle.putInt("parentingTop", babyInfo.getParentingTop());
            bundle.putSerializable("selectedDeviceIdsList", (Serializable) deviceIdList);
        }
        Intent intent = new Intent();
        // If the fragment has no context, the intent gets no target class but is still launched.
        if (fragment.getContext() != null) {
            intent.setClass(fragment.getContext(), MyFragmentBabyInfoActivity.class);
        }
        intent.putExtras(bundle);
        launcher.launch(intent);

    }


}
