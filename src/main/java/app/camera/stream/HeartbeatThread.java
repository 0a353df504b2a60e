/*
 * Keep-alive sender that repeatedly posts an IO-control message of type 800 on one AV index. Its
 * payload is the text HEART_TUTK passed through EncryptUtils.encryptIfEnabled with the device uid.
 * It runs until interrupt clears bThreadActive, and exits at once if the index is negative.
 */
package app.camera.stream;

import com.bridarex.baselib.filter.EncryptUtils;
import com.tutk.IOTC.AVAPIs;

/**
 * 心跳线程
 */
public class HeartbeatThread extends Thread {
    public final int avIndex;
    public final String uid;
    public boolean bThreadActive;

    public HeartbeatThread(final int avIndex, String uid) {
        this.avIndex = avIndex;
        this.uid = uid;
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // The sleep's InterruptedException is caught inside the loop, so this flag, not the
        // interrupt itself, is what ends the loop.
        this.bThreadActive = false;
    }

    @Override
    public void run() {
        super.run();

        bThreadActive = true;
        while (bThreadActive) {
            if (avIndex >= 0) {
                try {
                    String mTax = "HEART_TUTK";
                    mTax = EncryptUtils.INSTANCE.encryptIfEnabled(mTax, uid, true);
                    byte[] data = mTax.getBytes();
                    // 发送保活指令，失败 1 秒后重发，成功 15 秒后再发
                    int ret = AVAPIs.avSendIOCtrl(avIndex, 800, data, data.length);
                    if (ret < 0) {
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(15 * 1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }
}
