/*
 * Shows live video from one camera channel by decoding compressed frames with Android MediaCodec
 * onto this TextureView's surface, and handles pan, pinch zoom, taps and flings on the view.
 * Frames arrive through receiveFrameDataForMediaCodec, which picks a MIME type from the payload
 * code, calls init() once a surface exists, and appends each frame to frameQueue. A DecodeThread
 * drains that queue into MediaCodec input buffers and renders output buffers to the surface.
 * unInit() stops the thread, releases the codec, clears the queue and re-arms needDecode, so the
 * next frame starts decoding again. Touch input edits a local transformMatrix applied through
 * setTransform, and snapshots copy the surface into a JPEG at the decoded video size.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 视频监视器实现 执行步骤： 1.创建播放器Monitor，调用attachCamera 2.启动视频，监听 3.在receiveFrameDataForMediaCodec方法回调中填充数据（I帧）
 * 4.初始化mediacodec（mediacodec单独一个线程） 5.开启MediaCodec线程，缓存数据，然后解码
 *
 */
public class NewMediaCodecMonitor extends TextureView implements IRegisterIOTCListener, IMonitor, GestureDetector.OnGestureListener, View.OnTouchListener, IHardSnapshot {
    private final String TAG = NewMediaCodecMonitor.class.getSimpleName();
    /**
     * Byte threshold saveSnapshot falls back to when the caller passes a non-positive maxBytes; it
     * is compared with the bitmap's byte count scaled by JPEG quality.
     */
    public static final long DEFAULT_BITMAP_PIXELS = 1200000;
    private MediaCodec mediaCodec;
    private Surface surface;
    /**
     * Decoded picture size, set with crop applied when the decoder reports
     * INFO_OUTPUT_FORMAT_CHANGED; both stay 0 until then, and saveSnapshot refuses to capture
     * while either is 0.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Nominal size passed to MediaFormat at configure time only; the real stream size is read back
     * from the decoder's output format.
     */
    private final int mWidth = 1080;
    private final int mHight = 720;
    private final int mFrameRate = 30;
    private final String mMediaCodecAVC = "video/avc";
    private final String mMediaCodecMpeg4 = "video/mp4v-es";
    private final String mMediaCodecHevc = "video/hevc";
    /**
     * Reassigned from the payload code just before each init(), and also used to look up the
     * decoder's maximum resolution after a format change.
     */
    private String mMediaCodecMimeType = mMediaCodecAVC;
    private DecodeThread mDecodeThread;
    /**
     * 主要用来放数据
     */
    private volatile ArrayList<AVFrame> frameQueue;
    /**
     * Set by attachCamera; supplies PTZ commands, the decode listener and the AVChannel list, and
     * all uses check it for null except initChannel.
     */
    private Camera camera;
    /**
     * Frames for any other channel index are dropped. unInit sets it to -1, which drops every
     * frame and blocks the PTZ commands (they need channel >= 0) until attachCamera or the
     * decode-thread restart path restores it.
     */
    private int channel;
    private MediaCodecListener mediaCodecListener = null;
    private MonitorClickListener clickListener = null;
    /**
     * Taken from the camera on the first frame where the camera has one, and never replaced after
     * that.
     */
    private OnDecodeListener decodeListener = null;


    //PTZ控制相关
    private boolean PTZ_FLAG = true;
    /**
     * Zero value used as filler for the unused PTZ command fields and as the command code sent
     * after each fling.
     */
    private final int PTZ_CODE_0 = 0;
    private final int PTZ_CODE_1 = 1;
    private final int PTZ_CODE_2 = 2;
    private final int PTZ_SPEED = 8;
    /**
     * Delay in milliseconds before the follow-up PTZ command that onFling posts.
     */
    private final int mdelayMillis = 1500;
    /**
     * Minimum travel in pixels along one axis before a fling counts as a directional swipe.
     */
    private final int SWIPE_MIN_DISTANCE = 100;

    /**
     * AVChannel whose index matches channel, found by initChannel; it receives the decoder's
     * output width and height.
     */
    private AVChannel avChannel = null;
    /**
     * 是否可以进行解码，避免在初始化前就开始解码
     */
    private boolean needDecode = false;
    /**
     * Set when the texture is destroyed; init() returns at once while it is true, so a late frame
     * cannot build a codec without a surface.
     */
    private boolean surfaceDestroyed = false;
    /**
     * Updated from the texture callbacks; in SCALE mode a resize is ignored unless the display
     * rotation also changed.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Centroid of all pointers at the previous event; it is reset whenever the pointer count
     * changes, so adding or lifting a finger does not make the image jump.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int lastPointerCount = 0;
    private final int VIDEO_CHANNEL_MAIN = 0;
    private double oldDist = 1;
    /**
     * True from ACTION_DOWN until the finger travels more than 20 px from lastDownPoint; while
     * still true, a lift fires clickListener.OnClick.
     */
    private boolean isClick = false;

    private int count = 0;
    private GestureDetector detector;

    /**
     * When false, onTouch skips both the GestureDetector and the ScaleGestureDetector, so flings
     * and pinches are ignored and only onTouch's own panning runs.
     */
    private boolean mGestureEnable = true;
    private PointF lastDownPoint = new PointF();
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Starts as PTZ; onSurfaceTextureSizeChanged reads it to decide whether to record a new view
     * size.
     */
    private TouchMode touchMode = TouchMode.PTZ;

    /**
     * 触摸模式枚举
     */
    public enum TouchMode {
        PTZ, MOVE, SCALE
    }

    /**
     * onScale keeps the matrix scale within [minScale, maxScale], that is between 1x and 4x.
     */
    private final float maxScale = 4.0f;// 最大视图缩放
    private final float minScale = 1.0f;// 最小视图缩放
    /**
     * Sole view transform; getScale reads its X scale, and every pan, zoom and centering step
     * post-multiplies into it before setTransform.
     */
    private final Matrix transformMatrix = new Matrix();// 本地矩阵
    private final float[] matrixValues = new float[9];// 本地矩阵信息数组

    /**
     * Recomputed on each ACTION_MOVE and read by clampTranslation; an axis where the scaled image
     * is smaller than the view is neither moved nor clamped.
     */
    private boolean canScrollVertical = true;
    private boolean canScrollHorizontal = true;
    /**
     * Raised by every pinch step so the fling that ends a pinch back at scale 1 does not send a
     * PTZ command; onFling clears it once, and ACTION_DOWN clears it too.
     */
    private boolean suppressFling = false;

    /**
     * The constructor and onSurfaceTextureSizeChanged cast this to Activity, so the view must be
     * inflated with an Activity context or the cast throws ClassCastException.
     */
    private WeakReference<Context> activityRef;
    /**
     * Rotation seen at the last accepted size change, compared in onSurfaceTextureSizeChanged to
     * detect turning the device.
     */
    private int displayRotation;


    /**
     * Wires the surface listener, both gesture detectors and the touch listener; decoding cannot
     * start until onSurfaceTextureAvailable creates the Surface and sets needDecode.
     */
    public NewMediaCodecMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        activityRef = new WeakReference<>(context);
        displayRotation = ((Activity) activityRef.get()).getWindowManager().getDefaultDisplay().getRotation();
        this.setSurfaceTextureListener(mSurfaceTextureListener);
        frameQueue = new ArrayList<AVFrame>();
        detector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
        this.setOnTouchListener(this);
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            LogUtils.I(TAG, "surfaceCreated");

            // Wraps the new texture in the Surface that init() hands to MediaCodec.configure;
            // setting needDecode lets the next matching frame trigger init().
            NewMediaCodecMonitor.this.surface = new Surface(NewMediaCodecMonitor.this.getSurfaceTexture());
            needDecode = true;
            surfaceDestroyed = false;
            viewWidth = width;
            viewHeight = height;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // While zoomed in SCALE mode, only a rotation change updates the stored size; an
            // ordinary resize keeps the old values.
            int rotation = ((Activity) activityRef.get()).getWindowManager().getDefaultDisplay().getRotation();
            if (touchMode != TouchMode.SCALE || displayRotation != rotation) {
                displayRotation = rotation;
                viewWidth = width;
                viewHeight = height;

            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            LogUtils.I(TAG, "surfaceDestroyed");
            // Teardown runs first and then surfaceDestroyed blocks init(). Returning true lets the
            // view release the SurfaceTexture.
            unInit();
            surfaceDestroyed = true;
            if (NewMediaCodecMonitor.this.surface != null) {
                NewMediaCodecMonitor.this.surface.release();
                NewMediaCodecMonitor.this.surface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };


    @Override
    public void enableDither(boolean enable) {

    }

    @Override
    public void HorizontalScrollTouch(View v, MotionEvent event) {
        onTouch(v, event);
    }

    @Override
    public void SetOnMonitorClickListener(MonitorClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void attachCamera(Camera camera, int vChannelIndex) {
        this.camera = camera;
        this.camera.registerIOTCListener(this);
        this.camera.bindSnapshot(this, vChannelIndex);
        channel = vChannelIndex;
    }

    @Override
    public void retStartListen(Camera camera, int avIndex, Boolean sID) {

    }

    @Override
    public void retStartChannel(Camera camera, int index, int result) {

    }

    @Override
    public void callSurfaceChange() {

    }

    @Override
    public void cleanFrameQueue() {
        synchronized (frameQueue) {
            frameQueue.clear();
        }
    }

    @Override
    public void deattachCamera() {
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            camera.stopChannel(channel);
        }
        unInit();
    }


    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Float scale = getScale();
        if (scale != 1) {
            LogUtils.I(TAG, "[onFling]-return 1");
            return false;
        }
        // Drops the single fling that follows a pinch ending at scale 1, then re-arms normal
        // flings.
        if (suppressFling && getScale() == 1.0f) {
            suppressFling = false;
            LogUtils.I(TAG, "[onFling]-return 2");
            return false;
        }
        LogUtils.I(TAG, "velocityX: " + Math.abs(velocityX) + ", velocityY: " + Math.abs(velocityY));
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > 0) {
            if (camera != null && channel >= 0) {
                camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) PTZ_SPEED, (byte) PTZ_CODE_0,
                        (byte) PTZ_CODE_0, (byte) PTZ_CODE_0, (byte) PTZ_CODE_0));
            }
        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > 0) {
            if (camera != null && channel >= 0) {
                camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) PTZ_SPEED, (byte) PTZ_CODE_0,
                        (byte) PTZ_CODE_0, (byte) PTZ_CODE_0, (byte) PTZ_CODE_0));
            }
        } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > 0) {
            if (camera != null && channel >= 0) {
                camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) PTZ_SPEED, (byte) PTZ_CODE_0,
                        (byte) PTZ_CODE_0, (byte) PTZ_CODE_0, (byte) PTZ_CODE_0));
            }
        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > 0) {
            if (camera != null && channel >= 0) {
                camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) PTZ_SPEED, (byte) PTZ_CODE_0,
                        (byte) PTZ_CODE_0, (byte) PTZ_CODE_0, (byte) PTZ_CODE_0));
            }
        }

        // Posted on every fling that reaches this point, even when no direction matched, so the
        // code-0 command follows 1500 ms later whenever a camera and a valid channel are present.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                //复原
                if (camera != null && channel >= 0) {
                    camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) PTZ_CODE_0, (byte) PTZ_SPEED, (byte) PTZ_CODE_0,
                            (byte) PTZ_CODE_0, (byte) PTZ_CODE_0, (byte) PTZ_CODE_0));
                }
            }
        }, mdelayMillis);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }


    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mGestureEnable) {
            detector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);
        }
        if (!PTZ_FLAG) {//不支持云台
            return false;
        }

        // Averages all pointers so a two-finger drag pans by the movement of their midpoint;
        // fingers at (100,200) and (300,400) give a centroid of (200,300).
        float x = 0, y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x = x + event.getX(i);
            y = y + event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;
        if (pointerCount != lastPointerCount) {
            lastTouchX = x;
            lastTouchY = y;
        }
        lastPointerCount = pointerCount;
        RectF rect = getMatrixRectF();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                suppressFling = false;
                isClick = true;
                // When the image is larger than the view, asks the parent not to intercept so a
                // scrolling container does not take over the pan.
                if (rect.width() > getWidth() || rect.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastDownPoint.set(event.getX(), event.getY());

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resets the pointer count and falls through so UP and CANCEL share the click
                // handling with POINTER_UP.
                lastPointerCount = 0;
                // fall through
            case MotionEvent.ACTION_POINTER_UP:

                if (isClick) {
                    isClick = false;
                    if (clickListener != null) {
                        clickListener.OnClick();
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:

                if (rect.width() > getWidth() || rect.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Movement since the last event; it is zeroed on any axis where the scaled image
                // is narrower than the view.
                float deltaX = x - lastTouchX;
                float deltaY = y - lastTouchY;

                canScrollVertical = true;
                canScrollHorizontal = true;
                if (rect.width() < getWidth()) {
                    deltaX = 0.f;
                    canScrollHorizontal = false;
                }
                if (rect.height() < getHeight()) {
                    deltaY = 0.f;
                    canScrollVertical = false;
                }


                // Pan speed follows zoom, clamped to [0.5, 2]; at scale 3 a 10 px drag moves the
                // image 20 px.
                Float scale = getScale();
                if (scale > 2) {
                    scale = 2f;
                }
                if (scale < 0.5f) {
                    scale = 0.5f;
                }

                deltaX *= scale;
                deltaY *= scale;
                transformMatrix.postTranslate(deltaX, deltaY);
                // Clamping before setTransform keeps any gap from being drawn between the image
                // edge and the view edge.
                clampTranslation();
                setTransform(transformMatrix);
                lastTouchX = x;
                lastTouchY = y;

                PointF p = new PointF();
                p.set(event.getX(), event.getY());
                int diffX = (int) p.x - (int) lastDownPoint.x;
                int diffY = (int) p.y - (int) lastDownPoint.y;
                // Moving more than 20 px on either axis from the down point turns the gesture into
                // a drag, so no click fires on release.
                if (Math.abs(diffX) > 20 || Math.abs(diffY) > 20) {
                    isClick = false;
                }

                break;
        }
        return true;
    }

    /**
     * Returns the X scale; postScale always uses the same factor on both axes, so it stands for
     * the uniform zoom, and it is 1 for the untouched matrix.
     */
    public final float getScale() {
        transformMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Frame-rate counter kept by receiveFrameDataForMediaCodec: frameCount counts frames in the
     * current 2-second window, and lastFramCount keeps the previous window's total, e.g. 50 for 25
     * fps.
     */
    private long start = 0;
    private int frameCount = 0;
    private int lastFramCount = 0;
    private final int FRAME_TIME = 2 * 1000;

    ScaleGestureDetector.SimpleOnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            suppressFling = true;
            float oldScale = getScale();
            float scaleFactor = detector.getScaleFactor();
            if ((oldScale < maxScale && scaleFactor > 1) || (oldScale > minScale && scaleFactor < 1)) {
                if (oldScale * scaleFactor < minScale) {
                    scaleFactor = minScale / oldScale;
                }
                if (oldScale * scaleFactor > maxScale) {
                    scaleFactor = maxScale / oldScale;
                }
                transformMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                centerImage();
                setTransform(transformMatrix);
            }
            return true;
        }
    };

    /**
     * Maps the view bounds through the matrix to get the image's on-screen rectangle; a 1000 px
     * wide view zoomed 2x about its centre gives a 2000 px wide rectangle starting at -500.
     */
    private RectF getMatrixRectF() {
        Matrix m = transformMatrix;
        RectF rect = new RectF();
        rect.set(0, 0, getWidth(), getHeight());
        m.mapRect(rect);
        return rect;
    }

    @SuppressWarnings("WeakerAccess")
    @SuppressLint("PrivateApi")
    @Override
    public void setTransform(Matrix transform) {
        super.setTransform(transform);
        try {
            Method m = TextureView.class.getDeclaredMethod("applyTransformMatrix");
            m.setAccessible(true);
            m.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shifts the image back so no gap shows along scrollable axes; the right and bottom tests run
     * last and win over left and top. With a 1000 px view and a rectangle from -1200 to 800,
     * deltaX = 200 aligns the right edges.
     */
    private void clampTranslation() {
        RectF rect = getMatrixRectF();
        float width = getWidth();
        float height = getHeight();
        float deltaX = 0, deltaY = 0;
        if (rect.top > 0 && canScrollVertical) {
            deltaY = -rect.top;
        }
        if (rect.bottom < height && canScrollVertical) {
            deltaY = height - rect.bottom;
        }
        if (rect.left > 0 && canScrollHorizontal) {
            deltaX = -rect.left;
        }
        if (rect.right < width && canScrollHorizontal) {
            deltaX = width - rect.right;
        }
        transformMatrix.postTranslate(deltaX, deltaY);
    }


    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int elapsed) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int IOCtrlType, int size, byte[] params) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int sessionStatus) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int avFrameCount, int totalSize, boolean lastFrameFlagTwo) {
    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannelIndex, byte[] frameData, int iFrameSize, int iPlayLoadType, byte[] frameInfo, boolean bIsNewRender, int nPlayload) {
        synchronized (this) {
            // 排除其他channel的
            if (avChannelIndex != channel) {
                return;
            }

            /**
             * 初始化mediacodec
             */
            if (needDecode) {
                // Payload code 76 selects MPEG-4 and 80 selects HEVC; every other code falls back
                // to AVC.
                if (nPlayload == 76) {
                    mMediaCodecMimeType = mMediaCodecMpeg4;
                } else if (nPlayload == 80) {
                    mMediaCodecMimeType = mMediaCodecHevc;
                } else {
                    //默认为AVC
                    mMediaCodecMimeType = mMediaCodecAVC;
                }
                // Cleared before init() so setup runs once per cycle; if init() returns early or
                // fails, it stays false until unInit() sets it again.
                needDecode = false;
                init();
            }

            // Reentrant on the monitor already held; the camera's listener is adopted only if none
            // is stored yet.
            synchronized (this) {
                if (null != camera) {
                    OnDecodeListener decodeListener = camera.getDecodeListener();
                    if (null != decodeListener && null == this.decodeListener) {
                        this.decodeListener = decodeListener;
                    }
                }
            }


            //按每秒解码使用帧数，每2秒刷新一次帧数
            if ((System.currentTimeMillis() - start) > FRAME_TIME) {
                lastFramCount = frameCount;
                frameCount = 0;
                start = System.currentTimeMillis();
            }
            frameCount++;

            // 缓存数据
            AVFrame aAvFrame = new AVFrame(iPlayLoadType, (byte) 0, frameInfo, frameData, iFrameSize);
            aAvFrame.receiveTime = System.currentTimeMillis();
            synchronized (frameQueue) {
                frameQueue.add(aAvFrame);
            }
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }


    @Override
    public void receiveJsonIOCtrlData(Camera camera, int avChannel, String jsonMessage, String[] IOCtrlType, int size, int sequence) {

    }

    @Override
    public void resetCodec() {

    }

    @Override
    public void setMediaCodecListener(MediaCodecListener mediaCodecListener) {
        this.mediaCodecListener = mediaCodecListener;
    }

    @Override
    public void setMaxZoom(float arg0) {

    }

    @Override
    public void setMonitorBackgroundColor(int colorType) {

    }

    @Override
    public void setOnGestureListener(GestureDetector detector) {
        if (detector != null) {
            this.detector = detector;
            mGestureEnable = true;
        } else {
            mGestureEnable = false;
        }
    }

    public void setPTZ(boolean flag) {
        PTZ_FLAG = flag;
    }

    @Override
    public void snapshot(String filePath) {

    }

    /**
     * 初始化
     */
    public synchronized void init() {
        if (surfaceDestroyed)
            return;

        LogUtils.I(TAG, "init");
        try {
            MediaCodecInfo mediaCodecInfo = findDecoderInfo(mMediaCodecMimeType);
            if (null != mediaCodecInfo) {
                mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
            } else {
                mediaCodec = MediaCodec.createDecoderByType(mMediaCodecMimeType);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.E(TAG, "Init Exception " + e.getMessage());
            return;
        }
        // Width, height and frame rate here are nominal; the decoder reports the real size later
        // through an output format change.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMediaCodecMimeType, mWidth, mHight);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        mediaCodec.configure(mediaFormat, surface, null, 0);
        mediaCodec.start();

        mDecodeThread = new DecodeThread();
        mDecodeThread.start();
    }

    /**
     * Copies the decoder's output width and height into the AVChannel that matches channel. It
     * reads camera and mediaCodec without null checks, so both must be set; it runs when the
     * decode thread starts and again after a render while the stored width is still 0.
     */
    public void initChannel() {

        for (AVChannel avChannel : camera.getmAVChannels()) {
            if (avChannel.getChannel() == channel) {
                this.avChannel = avChannel;
                MediaFormat outputFormat = mediaCodec.getOutputFormat();
                avChannel.mVideoWith = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                avChannel.mVideoHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                LogUtils.I(TAG, "MediaDecodeThread 1  mVideoWith = " + avChannel.mVideoWith + "   mVideoHeight:" + avChannel.mVideoHeight + "   getChannel：" + avChannel.getChannel());
                break;
            }
        }
    }

    /**
     * 反初始化
     */
    public synchronized void unInit() {
        if (mDecodeThread != null) {
            mDecodeThread.requestStop();
            try {
                mDecodeThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDecodeThread = null;
        }
        try {
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mediaCodec.release();
                mediaCodec = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        needDecode = true;
        synchronized (frameQueue) {
            frameQueue.clear();
        }
        // -1 makes receiveFrameDataForMediaCodec drop every frame until a caller restores the
        // channel.
        channel = -1;
    }


    /**
     * Decode loop for one codec instance; a new thread is made by each init() and ends when
     * requestStop clears running or when it triggers its own restart.
     */
    public class DecodeThread extends Thread {
        public boolean running = true;

        public DecodeThread() {

        }

        public void requestStop() {
            running = false;
        }

        @Override
        public synchronized void run() {
            LogUtils.I(TAG, "===start DecodeThread===");
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Wall-clock base for pacing rendered frames against their presentation time.
            long start = System.currentTimeMillis();
            // Stays false until the first key frame, so decoding always starts at a key frame;
            // non-key frames before it are dropped.
            boolean receiveIFrame = false;
            int errorTimes = 0;
            int informationNum = 0;
            initChannel();
            while (running) {
                // Restarts decoding after 3 consecutive input-buffer timeouts or 15 consecutive
                // output try-again results. A separate thread runs unInit under the monitor and
                // puts channel back, so the next matching frame re-inits the codec, and this loop
                // exits at once.
                if (errorTimes == 3 || informationNum == 15) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            synchronized (NewMediaCodecMonitor.this) {
                                int lastChannel = channel;
                                unInit();
                                channel = lastChannel;
                            }
                        }
                    }.start();
                    break;
                }
                // Checks emptiness without the lock only to decide whether to sleep; the removal
                // below re-checks under the lock.
                if (frameQueue.isEmpty()) {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                AVFrame avFrame;
                synchronized (frameQueue) {
                    avFrame = frameQueue.isEmpty() ? null : frameQueue.remove(0);
                }
                if (avFrame == null) {
                    continue;
                }

                // Non-key frames before the first key frame are discarded without touching the
                // codec.
                if (!avFrame.isIFrame() && !receiveIFrame) {//必须以I帧开始
                    continue;
                }
                receiveIFrame = true;
                //查询是否有可用的buffers，通过解码器的读取输入buffers
                int inputIndex = -1;
                try {
                    //没有可用的buffers返回-1
                    inputIndex = mediaCodec.dequeueInputBuffer(100000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    LogUtils.E(TAG, "IllegalStateException dequeueInputBuffer " + e.getMessage());
                }

                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                    if (null != inputBuffer) {
                        // The whole frame is copied into the input buffer and queued with
                        // timestamp 0 and no flags; a successful queue resets errorTimes.
                        inputBuffer.put(avFrame.frmData, 0, avFrame.frmData.length);
                        try {
                            mediaCodec.queueInputBuffer(inputIndex, 0, avFrame.frmData.length, 0, 0);
                            errorTimes = 0;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            LogUtils.E(TAG, "IllegalStateException queueInputBuffer error ->" + e.toString());
                        }
                        // Waits 10 ms before polling output, but skips the wait when more than 20
                        // frames are backlogged so the queue can catch up.
                        SystemClock.sleep(frameQueue.size() > 20 ? 0 : 10);
                        int outputIndex = -1;
                        try {
                            // Timeout 0 makes this a non-blocking poll, so at most one output
                            // buffer is taken per input frame.
                            outputIndex = mediaCodec.dequeueOutputBuffer(info, 0);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            LogUtils.E(TAG, "IllegalStateException dequeueOutputBuffer " + e.getMessage());
                            if (null != mediaCodecListener) {
                                mediaCodecListener.Unavailable();   //接口反馈
                            }
                        }

                        // Reports per-frame success as whether an output buffer was obtained for
                        // this frame.
                        if (null != decodeListener) {
                            decodeListener.onDecodeResult(camera, channel, (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), outputIndex >= 0, false, avFrame.isIFrame(), false);
                        }

                        if (outputIndex < 0) {
                            // Crop keys override the raw size; crop left 0 and right 1919 give a
                            // width of 1919 + 1 - 0 = 1920.
                            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                MediaFormat outputFormat = mediaCodec.getOutputFormat();
                                videoWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                                videoHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                if (outputFormat.containsKey(MediaFormat.KEY_CROP_LEFT) && outputFormat.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                                    videoWidth = outputFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - outputFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
                                }

                                if (outputFormat.containsKey(MediaFormat.KEY_CROP_TOP) && outputFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                                    videoHeight = outputFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - outputFormat.getInteger(MediaFormat.KEY_CROP_TOP);
                                }
                                // The maximum is parsed from a "WxH" string split at the first
                                // 'x'; a current size larger on either axis fires Unavailable.
                                String MaxResolution = CodecResolution.findMaxResolution(mMediaCodecMimeType);
                                if (MaxResolution != null) {
                                    String MaxWidth = MaxResolution.substring(0, MaxResolution.indexOf("x"));
                                    String MaxHeight = MaxResolution.substring(MaxResolution.indexOf("x") + 1, MaxResolution.length());
                                    LogUtils.I(TAG, " current " + videoWidth + "x" + videoHeight + " mMimeType " + mMediaCodecMimeType);
                                    LogUtils.I(TAG, " Max " + MaxWidth + "x" + MaxHeight + " mMimeType " + mMediaCodecMimeType);
                                    if (Integer.parseInt(MaxWidth) < videoWidth || Integer.parseInt(MaxHeight) < videoHeight) {
                                        //输出宽高超过解码器上限，则回调
                                        if (null != mediaCodecListener) {
                                            mediaCodecListener.Unavailable();   //接口反馈
                                        }
                                    }
                                }
                            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                                LogUtils.I(TAG, "===start INFO_TRY_AGAIN_LATER=== ");
                                // Counts consecutive try-again polls; the counter resets only
                                // after a buffer is rendered.
                                informationNum++;
                            }
                            continue;
                        }
                        // Fires for every rendered output buffer, not only the first.
                        if (null != mediaCodecListener) {
                            mediaCodecListener.monitorIsReady();   //接口反馈
                        }
                        // Holds the frame until wall-clock time since thread start reaches its
                        // presentation time, checking every 100 ms.
                        while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - start) {//用于同步
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        //帧数据已经进入了输出缓存，现在，你可以使用它，在输出缓冲区索引使用缓冲区
                        //在使用完缓冲区后调用releaseOutputBuffer ，以将它返回给编解码器
                        boolean doRender = (info.size != 0);
                        mediaCodec.releaseOutputBuffer(outputIndex, doRender);
                        // Retries recording the channel size, since initChannel at thread start
                        // can run before the decoder knows the output size.
                        if (null != avChannel && avChannel.mVideoWith == 0) {
                            initChannel();
                        }
                        System.gc();
                        informationNum = 0;
                    }
                } else {
                    // No input buffer within 100 ms: the frame already taken from the queue is
                    // dropped, failure is reported with the input-error flag set, and errorTimes
                    // counts toward the restart threshold.
                    SystemClock.sleep(50);
                    if (null != decodeListener) {
                        decodeListener.onDecodeResult(camera, channel, (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), false);
                    }
                    LogUtils.E(TAG, "IllegalStateException dequeueInputBuffer error ->" + decodeListener);
                    //没有可用的buffers，等待可用的buffers
                    errorTimes++;
                }
            }
            LogUtils.I(TAG, "===stop DecodeThread===");
        }
    }


    /**
     * 获取视频宽度
     *
     * @return 视频宽度
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * 获取视频高度
     *
     * @return 视频高度
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * 获取mediacodec解码器
     *
     * @param mimeType
     */
    private MediaCodecInfo findDecoderInfo(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();    // 设备系统一共有多少解码器
        // 解码器
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    // 解码器名称
                    LogUtils.I(TAG, "解码器名称：" + codecInfo.getName());
                    return codecInfo;
                }
            }
        }
        LogUtils.E(TAG, "解码器返回null");
        return null;
    }

    @Override
    public boolean hardSnapshot(String device, long nowTimeStamp, int courseID, int width, boolean bCourse) {
        return saveSnapshot(device, nowTimeStamp, courseID, width);
    }

    @Override
    public boolean hardSnapshot(String device, long nowTimeStamp, int courseID, int width) {
        return saveSnapshot(device, nowTimeStamp, courseID, width);
    }


    /**
     * 视图图像居中
     */
    private void centerImage() {
        final RectF rect = getMatrixRectF();
        int width = getWidth();
        int height = getHeight();
        float width2 = rect.width();
        float height2 = rect.height();
        float deltaX = 0.f;
        float deltaY = 0.f;

        if (width2 >= width) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }

        if (height2 >= height) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        }

        if (rect.width() < width) {
            deltaX = (width * 0.5f) - rect.right + 0.5f * rect.width();
        }

        if (rect.height() < height) {
            deltaY = (height * 0.5f) - rect.bottom + 0.5f * rect.height();
        }

        transformMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * 保存快照为JPEG文件，图片容量超过阈值时降低压缩质量
     *
     * @param path     文件路径
     * @param maxBytes 图片容量阈值，小于等于0时使用默认值
     */
    private boolean saveSnapshot(String path, long maxBytes, int courseID, int width) {

        long startTime = System.currentTimeMillis();
        if (getVideoWidth() > 0 && getVideoHeight() > 0) {
            Bitmap bitmap = getBitmap(Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.RGB_565));
            int oldW = bitmap.getWidth();
            int oldH = bitmap.getHeight();
            float wRatio = (float) getVideoWidth() / oldW;
            float hRatio = (float) getVideoHeight() / oldH;
            //生成宽高为视频宽高的图片
            Matrix matrix = new Matrix();
            matrix.postScale(wRatio, hRatio);
            Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldW, oldH, matrix, true);

            File FileName = new File(path);
            // Any existing file at the path is deleted before writing.
            if (FileName.exists()) {
                FileName.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(FileName);
                if (maxBytes <= 0) {
                    maxBytes = DEFAULT_BITMAP_PIXELS;
                }
                float quality = 100f;
                // 如果一张图片的容量超过阈值，进行质量压缩
                while (resizeBitmap.getByteCount() * (quality / 100f) > maxBytes) {
                    // 太低的质量无意义，截停在10
                    if (quality == 10f)
                        break;
                    quality -= 5f;
                }
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, fos);
                fos.flush();
                fos.close();
                LogUtils.I(TAG, "saveImage: path = " + path + " spent = " + (System.currentTimeMillis() - startTime) + " quality = " + quality);
            } catch (IOException e) {
                LogUtils.E(TAG, e.toString());
                return false;
            } finally {
                // Both bitmaps are recycled on success and on failure, so neither may be used
                // after this method returns.
                if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
                    resizeBitmap.recycle();
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        LogUtils.E(TAG, e.toString());
                    }
                }
            }
            return true;
        } else {
            LogUtils.E(TAG, "[saveImage]-视频宽高不正确，截图失败");
            return false;
        }
    }
}
