/*
 * Lets the user draw a region over the live camera picture and sends it to the device as a text
 * command. The MODE extra picks the shape and command: mode 2 and 4 submit a rectangle, and mode 3
 * submits a polygon of at least three points. The draw view is set up each time the window gains
 * focus. Confirm turns the drawing into fractions of the monitor's measured size and sends it
 * through the shared stream session, which onStart takes from the application. The session's
 * listener is registered in onStart and removed in onDestroy.
 */
package com.bridarex.babypro2.activity;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.view.DrawViewPro;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.TrafficSpeedMonitor;
import com.bridarex.device.dialog.ResolutionDialog;
import com.bridarex.simtutk.widget.SVideoMonitor;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;
import androidx.core.content.ContextCompat;
import audio.AudioState;

import java.util.ArrayList;

public class BabyPro2PaintingFrameActivity extends BaseActivity implements ViewSwitcher.ViewFactory {

    public DrawViewPro drawView;
    public ImageView submitView;
    public ImageView cancelView;
    public ImageView resetView;
    /**
     * Read from the MODE extra. 2 sends a UWPJK_RECTANGLE, 3 is the fence polygon and 4 is the
     * mosaic rectangle; the value is also passed to the draw view as its flag.
     */
    public int mode;

    public SVideoMonitor monitor = null;
    public MyCamera camera = null;
    public StreamClient camSession;
    public PopupWindow instructionPopup;

    public final int initialMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.babypro2_activity_painting_frame);
        setTransparentStatusBar();
        bindViews();
        // Must run before initialize and before the window first gains focus, because
        // applyDrawMode and the click handlers branch on mode.
        readModeFromIntent();
        initialize();

        // 如果没有网络
        if (! TrafficSpeedMonitor.isNetworkConnected()) {
            ToastUtil.showBottom2(mActivity,mActivity.getResources().getString(R.string.no_net));
        }
    }

    private void bindViews() {
        submitView = findViewById(R.id.iv_tijiao);
        cancelView = findViewById(R.id.iv_quxiao);
        drawView = findViewById(R.id.pro_myTestView);
        monitor = findViewById(R.id.monitor);
        resetView = findViewById(R.id.iv_reset);
    }

    private void readModeFromIntent() {
        Intent paintFrame = getIntent();
        if (paintFrame == null) {
            return;
        }
        Bundle bundle = paintFrame.getExtras();
        if (bundle == null) {
            return;
        }
        // getInt returns 0 when the key is absent, so a bundle without MODE leaves mode at 0, the
        // same as a null intent or bundle.
        mode = bundle.getInt("MODE");
    }

    private void initialize() {
        // 重置缩放比例
        resetMonitorScale();
        // 打印手机分辨率
        logScreenMetrics();
        // 设置窗口特征
        setupWindowAndListeners();
    }

     /**
      * Puts the monitor back to 1:1 scale with the pivot at its centre, where >> 1 halves the size
      * (1080 wide gives a pivot x of 540). From onCreate the view has not been laid out yet, so
      * its width and height are usually 0.
      */
     public void resetMonitorScale() {
         if (monitor != null) {
             monitor.setScaleX(1);
             monitor.setScaleY(1);
             setMonitorPivot(monitor.getWidth() >> 1, monitor.getHeight() >> 1);
         }
    }

    public void setMonitorPivot(float x, float y) {
        monitor.setPivotX(x);
        monitor.setPivotY(y);
    }

    private void logScreenMetrics() {
        LogUtils2.info("widthPixels=" + getResources().getDisplayMetrics().widthPixels);
        LogUtils2.info("heightPixels=" + getResources().getDisplayMetrics().heightPixels);
    }

    private void setupWindowAndListeners() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Together with clearing FLAG_FORCE_NOT_FULLSCREEN, this hides the status bar so the
        // drawing area matches the full-screen monitor.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        submitView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        resetView.setOnClickListener(this);
    }

    /**
     * Coordinates are divided by the monitor's measured size, so the device gets fractions rather
     * than pixels. For example, left 270 on a 1080-wide monitor is sent as 0.25. Mode 2 sends
     * left,right,top,bottom while mode 4 sends left,top,right,bottom. After sending, the activity
     * finishes.
     */
    public void submitRectArea(RectF rectF) {
        // 坐标按视图尺寸换算为比例
        int viewWidth = monitor.getMeasuredWidth();
        int viewHeight = monitor.getMeasuredHeight();
        String left = String.valueOf(rectF.left / viewWidth);
        String right = String.valueOf(rectF.right / viewWidth);
        String top = String.valueOf(rectF.top / viewHeight);
        String bottom = String.valueOf(rectF.bottom / viewHeight);
        String command = "";
        if (mode == 2) {
             command = "UWPJK_RECTANGLE," + left + "," + right + "," + top + "," + bottom;
        } else if (mode == 4) {
             command = "SET_MOSAIC," + left + "," + top + "," + right + "," + bottom;
        }
        sendCommand(command);
        finish();
    }

    // 提交给硬件   type 1是危险区域  其他是围栏区域
    public void submitMotionArea(ArrayList<Point> points, int type) {
        int viewWidth = monitor.getMeasuredWidth();
        int viewHeight = monitor.getMeasuredHeight();
        // The text starts with ",0," followed by the point count, then an x,y fraction pair for
        // each point. Three points give ",0,3,x1,y1,x2,y2,x3,y3", with each value being the pixel
        // divided by the monitor width or height.
        StringBuilder area = new StringBuilder(",0,");
        area.append(points.size());
        for (Point point : points) {
            area.append(",").append(((float) point.x) / viewWidth).append(",").append(((float)point.y) / viewHeight);
        }
        if (1 == type) {
            // 提交危险区域
            sendCommand("DANGEROUS_AREA" + area);
        } else {
            // 提交围栏区域
            sendCommand("ADD_FENCE_AREA" + area);
        }
        finish();
    }

    private void sendCommand(String command) {
        if (camSession != null && camera != null) {
            // Commands go out only when both the session and the camera are present; otherwise
            // they are dropped without notice. The camera's IP address is passed to the encryption
            // helper, and the result is sent on channel 0 as message type 800.
            String s = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);
            camSession.sendIOCtrlToChannel(0, 800, s.getBytes());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_quxiao) {
            // Cancel always clears the drawing. With three or more points it only resets so the
            // user can redraw, while with fewer it also closes the screen.
            if (drawView.getPoints().size() >= 3) {
                drawView.clearPoints();
                drawView.clearTrackedRect();
            } else {
                drawView.clearPoints();
                drawView.clearTrackedRect();
                finish();
            }
        } else if (id == R.id.iv_tijiao) {
            // Flag 4 needs a rectangle and flag 3 needs at least three points; otherwise a toast
            // is shown and nothing is sent. Both submit paths call finish(), but execution still
            // continues to the clean-up below.
            if (drawView.getFlag() == 4) {
                RectF rectF = drawView.getRectF();
                if (rectF == null) {
                    // 区域未框选
                    ToastUtil.showBottom2(this,mActivity.getResources().getString(R.string.baby_dangerous_tips_commit));
                    return;
                } else {
                    submitRectArea(rectF);
                }
            }
            if (drawView.getFlag() == 3) {
                if (drawView.getPoints().size() < 3) {
                    // 区域点数不足
                    ToastUtil.showBottom2(this,mActivity.getResources().getString(R.string.live_view_activity_commit_motion_detection_area_prompt));
                    return;
                } else {
                    submitMotionArea(drawView.getPoints(), 3);
                }
            }
            // 提交完毕清空画板
            submitView.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
            drawView.clearPoints();
            drawView.clearTrackedRect();
            drawView.setVisibility(View.GONE);
            // Turns drawing off so further touches do not add points before the activity closes.
            drawView.setDrawFlag(false);
         } else if (id == R.id.iv_reset) {
             if (mode == 3) {
                 // 围栏初始值
                 sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1");
             } else if (mode == 4) {
                 // 遮盖区域初始值
                 sendCommand("SET_MOSAIC" + ",0,0,1.0,1.0");
             }
         }
    }


    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioState.voiceMode = 6;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every focus gain, not only the first, so each return to this window clears
            // the tracked rectangle and re-applies the mode.
            applyDrawMode();
        }
    }

    public static void toggleChecked(View checkBox){
        // The view must be a CheckedTextView or the cast throws.
        boolean isCheck = ((CheckedTextView) checkBox).isChecked();
        ((CheckedTextView) checkBox).setChecked(!isCheck);
    }

    private void showInstructionDialog(@DrawableRes int resID, @StringRes int desc, @StringRes int title) {
        // Once this preference is true, the popup is skipped and the submit and cancel buttons are
        // shown at once. Otherwise they become visible only after the popup's confirm or close
        // button is pressed.
        String key = "live_view_draw_person_detecting_area_instruction";
        if (SpUtils.getBoolean(this,key)) {
            submitView.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.VISIBLE);
            return;
        }
        View instructionView = View.inflate(this, R.layout.dialog_baby_live_view_draw_shape_instruction, null);
        if (instructionPopup != null) {
            // Dismisses any earlier popup so a repeated focus gain does not stack two of them.
            instructionPopup.dismiss();
        }
        instructionPopup = new PopupWindow(instructionView, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT, false);
        instructionPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.table_shape));
        instructionPopup.setOutsideTouchable(false);
        AppCompatImageView instructionImage = instructionView.findViewById(R.id.iv_instruction);
        TextView tv_title = instructionView.findViewById(R.id.tv_tips_title);
        TextView textView = instructionView.findViewById(R.id.tv_instruction);
        ConstraintLayout cl_content = instructionView.findViewById(R.id.cl_content);
        CheckedTextView ctv_no_longer_remind = instructionView.findViewById(R.id.ctv_no_longer_remind);
        Button btn_confirm = instructionView.findViewById(R.id.btn_confirm);
        ImageView iv_close = instructionView.findViewById(R.id.iv_close);
        GlideImageLoader.loadImageResized(this, resID, 500, 500, instructionImage);
        textView.setText(desc);
        tv_title.setText(title);
        iv_close.setVisibility(View.VISIBLE);
        cl_content.setBackground(mActivity.getResources().getDrawableForDensity(R.drawable.shape_dialog_baby_info_bg, 0, null));
        tv_title.setTextColor(mActivity.getResources().getColor(R.color.color_30));
        textView.setTextColor(mActivity.getResources().getColor(R.color.dialog_content_color));
        ctv_no_longer_remind.setTextColor(mActivity.getResources().getColor(R.color.device_tv_no_camera_color));
        ctv_no_longer_remind.setOnClickListener(BabyPro2PaintingFrameActivity::toggleChecked);
        btn_confirm.setOnClickListener(v -> onInstructionConfirmClick(ctv_no_longer_remind, v));
        iv_close.setOnClickListener(v -> onInstructionCloseClick(ctv_no_longer_remind, v));
        // Anchored on drawView only to reach its window token; Gravity.CENTER with zero offsets
        // centres the popup on screen.
        instructionPopup.showAtLocation(drawView, Gravity.CENTER, 0, 0);
    }

    public final void onInstructionConfirmClick(CheckedTextView noLongerRemind, View v) {
        // Writes the checkbox state either way, so an unchecked box stores false and the popup
        // keeps appearing.
        SpUtils.putBoolean(this, "live_view_draw_person_detecting_area_instruction", noLongerRemind.isChecked());
        submitView.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        instructionPopup.dismiss();
    }

    /**
     * Does exactly the same as the confirm handler, so closing also saves the checkbox choice.
     */
    public final void onInstructionCloseClick(CheckedTextView noLongerRemind, View v) {
        SpUtils.putBoolean(this, "live_view_draw_person_detecting_area_instruction", noLongerRemind.isChecked());
        submitView.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        instructionPopup.dismiss();
    }

    private void applyDrawMode() {
        // ACCOUNT 不为 0 时不支持绘制
        if (SpUtils.getString(mActivity,"ACCOUNT")!=null&&!SpUtils.getString(mActivity,"ACCOUNT").isEmpty()&&Integer.parseInt(SpUtils.getString(mActivity,"ACCOUNT"))!=0) {
            ToastUtil.showBottom2(mActivity,mActivity.getResources().getString(R.string.not_support));
            return;
        }
        drawView.setVisibility(View.VISIBLE);
        drawView.setFlag(mode);
        drawView.setDrawFlag(true);
        drawView.clearTrackedRect();
        if (mode == 3){

            // Only mode 3 shows the instruction popup, so in the other modes the buttons'
            // visibility comes from the layout.
            showInstructionDialog(R.drawable.live_view_dialog_draw_fence_area,R.string.baby_fence_tips,R.string.baby_fence);

        } else if (mode == 4) {
            //窗口返回模式为区域遮盖时  默认显示矩形框
            float x0 = ScreenUtils.getScreenWidth(this) / 2f - 300;
            float x1 = ScreenUtils.getScreenWidth(this) / 2f + 300;
            float y0 = ScreenUtils.getScreenHeight(this) / 2f - 300;
            float y1 = ScreenUtils.getScreenHeight(this) / 2f + 300;
            drawView.setUnTrackedRectF(new RectF(x0, y0, x1, y1));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        camera = BabyPro2Application.getCamera();
        camSession = BabyPro2Application.getDeviceLink();
        if (camSession != null) {
            monitor.setClickable(true);
            // Attaches channel 0 of the shared session to this screen's monitor, so the user draws
            // over the live picture.
            monitor.attachCamera(camSession, 0);
            camSession.addStatusListener(ioCtrlListener);
            // Both requests are sent through sendCommand, so they are dropped if the application
            // has no camera object.
            sendCommand("CHECK_ONLINE");
            sendCommand("GetAIMode");
        }

    }

    @Override
    public void onDestroy() {
        if (camSession != null) {
            // Pairs with the addStatusListener in onStart.
            camSession.removeStatusListener(ioCtrlListener);
        }
        // ResolutionDialog is a per-context instance and is dismissed here along with the
        // instruction popup when the activity is destroyed.
        ResolutionDialog.getInstance(this).dismiss();
        if (instructionPopup != null) {
            instructionPopup.dismiss();
        }
        super.onDestroy();
    }

    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient sChannel, int avChannel, int avIOCtrlMsgType, byte[] data) {

        }
    };

    @Override
    public View makeView() {
        // Each view the ViewSwitcher asks for is a plain TextView with no extra setup.
        return new TextView(this);
    }

}
