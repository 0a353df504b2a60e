// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry):  what a monitor view offers.
 */
public interface IMonitor {
    void enableDither(boolean enable);

    void HorizontalScrollTouch(View v, MotionEvent event);

    void SetOnMonitorClickListener(MonitorClickListener listener);

    void attachCamera(Camera camera, int channel);

    void callSurfaceChange();

    void cleanFrameQueue();

    void deattachCamera();

    void resetCodec();

    void setMediaCodecListener(MediaCodecListener listener);

    void setMaxZoom(float maxZoom);

    void setMonitorBackgroundColor(int colorType);

    void setOnGestureListener(GestureDetector detector);

    void snapshot(String filePath);
}
