/*
 * Polls a camera's IOTC session on a background thread and reports failures to registered
 * listeners. run first waits on the monitor of mCamera.D(), 1 s at a time, until any entry of
 * getmAVChannels() has an AV index of 0 or more. It then loops every 5 s: while mCamera.s() is 0
 * or more it calls IOTCAPIs.IOTC_Session_Check, passes a changed mode to mCamera.e() on success,
 * and on failure passes the result to mCamera.d() and calls debugSessionInfo and
 * receiveSessionInfo on each listener in mCamera.F() and mCamera.v(). requestStop ends both loops.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class DevStatusThread extends Thread {

    private final String threadName = "IOTCamera_ThreadCheckDevStatus";
    /**
     * Volatile because requestStop runs on another thread; both loops test it only at the top of
     * each pass, so a stop takes effect once the current wait ends.
     */
    private volatile boolean running = true;
    /**
     * Private monitor used only for the 5 s pause between session checks, so requestStop can wake
     * that pause early instead of waiting out the timeout.
     */
    private Object lock = new Object();

    private Camera mCamera;

    public DevStatusThread(Camera mCamera) {
        this.mCamera = mCamera;
    }

    /**
     * The flag is cleared before notify so the woken thread sees running false on its next loop
     * test. A thread still in the first loop waits on mCamera.D() instead, so it notices the stop
     * up to 1 s later.
     */
    public void requestStop() {
        running = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {

        if (mCamera == null) {
            LogUtils.E(threadName, "===ThreadCheckDevStatus mCamera==null exit===");
            return;
        }

        St_SInfo stSInfo = new St_SInfo();
        int checkSesResult = -1;

        //find valid connected avIndex when using avChannels mode
        int avIndex = -1;
        // This loop only gates the second one: it exits as soon as a channel with an index of 0 or
        // more is found, so session checks do not start for a camera with no such channel.
        while (running) {
            for (int i = 0; i < mCamera.getmAVChannels().size(); i++) {
                if (mCamera.getmAVChannels().size() > 0 && mCamera.getmAVChannels().size() > i && mCamera.getmAVChannels().get(i).getAVIndex() >= 0) {
                    avIndex = mCamera.getmAVChannels().get(i).getAVIndex();
                    break;
                }
            }
            if (avIndex >= 0) {
                break;
            }
            try {
                synchronized (mCamera.D()) {
                    mCamera.D().wait(1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        while (running) {
            // A negative value skips the check, but the thread still pauses 5 s before looking
            // again.
            if (mCamera.s() >= 0) {
                checkSesResult = IOTCAPIs.IOTC_Session_Check(mCamera.s(), stSInfo);
                if (checkSesResult >= 0) {

                    // A successful check fills stSInfo; e() is called only when its Mode differs
                    // from getSessionMode().
                    if (mCamera.getSessionMode() != stSInfo.Mode) {
                        mCamera.e(stSInfo.Mode);
                    }
                } else {
                    mCamera.d(checkSesResult);
                    LogUtils.E(threadName, "[IOTCAPIs.IOTC_Session_Check]-result = " + checkSesResult + ", sid = " + mCamera.s());
                    // results -13 and -23 are reported as session state 6, all other errors as 8
                    if (checkSesResult == -13 || checkSesResult == -23) {
                        for (int i = 0; i < mCamera.F().size() && i < mCamera.F().size(); i++) {
                            InterfaceCtrl.IRegisterIOTCListener l = mCamera.F().get(i);
                            l.debugSessionInfo(mCamera, checkSesResult);
                            l.receiveSessionInfo(mCamera, 6);
                        }
                        for (int i = 0; i < mCamera.v().size() && i < mCamera.v().size(); i++) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener l = mCamera.v().get(i);
                            l.debugSessionInfo(mCamera, checkSesResult);
                            l.receiveSessionInfo(mCamera, 6);
                        }
                    } else {
                        for (int i = 0; i < mCamera.F().size() && i < mCamera.F().size(); i++) {
                            InterfaceCtrl.IRegisterIOTCListener l = mCamera.F().get(i);
                            l.debugSessionInfo(mCamera, checkSesResult);
                            l.receiveSessionInfo(mCamera, 8);
                        }
                        for (int i = 0; i < mCamera.v().size() && i < mCamera.v().size(); i++) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener l = mCamera.v().get(i);
                            l.debugSessionInfo(mCamera, checkSesResult);
                            l.receiveSessionInfo(mCamera, 8);
                        }
                    }
                }
            }

            synchronized (lock) {
                try {
                    lock.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.I(threadName, "===ThreadCheckDevStatus exit===");
    }

}
