/*
 * Drives a device session that fetches a recording list. connect opens an IOTC session and an AV
 * client, then queues a task that opens an RDT channel and sends a request and a 4-byte command. A
 * third task reads the reply until a length-prefixed payload is complete and hands it to the
 * listener. The tasks chain by submitting one another to a shared pool and share the session,
 * client and channel ids kept in fields, where -1 means not held. A failure reports a code to the
 * listener and calls closeRDT, which releases every id still held; initRDT must run first because
 * it creates the pool.
 */
package com.bridarex.babypro.database.playback;

import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.TaskExecutor;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_AVClientStartInConfig;
import com.tutk.IOTC.St_AVClientStartOutConfig;
import com.tutk.IOTC.St_RDT_Status;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import config.TutkConfig;

public class RDTHelper {

    /**
     * Codes passed to RDTListener.failed: OFFLINE for two specific connect results, DISCONNECTED
     * for one RDT_Create result, FAIL for any other error.
     */
    public static final int FAIL = -1;
    public static final int DISCONNECTED = -2;
    public static final int OFFLINE = -3;

    /**
     * Milliseconds the IOCtrl send in QueryVideoInfoTask keeps retrying; with 50 ms sleeps that is
     * about 40 retries.
     */
    private static final int TIMEOUT = 2000;

    public static final String TAG = "IOTCamera_" + RDTHelper.class.getSimpleName();

    private static RDTHelper instance;
    private String password;
    private String userId;
    /**
     * Each id stays -1 until its API call succeeds, and closeRDT only releases ids that are 0 or
     * more.
     */
    private int sid = -1, rdt = -1, nRDT_ID = -1, avClient = -1, tmpSID = -1;
    /**
     * receiveFile keeps the read loop going; canRequestRDT stops queryVideoInfo from queuing a
     * second query while one is in flight.
     */
    private boolean receiveFile, canRequestRDT;
    private ScheduledExecutorService executorService;
    private RDTListener rdtListener;
    /**
     * Reply header size: getFileLen reads the length from bytes 1 to 11 and the payload starts at
     * byte 12.
     */
    private static final int head_len = 12;


    /**
     * Each Thread wraps one task instance that is reused on every submit, so task fields such as
     * those in VideoFileListTask carry over between runs.
     */
    private final Thread connectDeviceThread = new Thread(new ConnectDeviceTask());
    private final Thread queryVideoInfoThread = new Thread(new QueryVideoInfoTask());
    private final Thread videoFileListThread = new Thread(new VideoFileListTask());

    // 线程池
    private TaskExecutor threadPoolProxy;
    /**
     * 查询设备视频列表
     */
    public class QueryVideoInfoTask implements Runnable {

        @Override
        public void run() {
            // init RTD
            rdt = RDTAPIs.RDT_Initialize();

            if (rdt < 0) {
                if (rdtListener != null) rdtListener.failed(FAIL);
                closeRDT();
                return;
            }

            // The channel is the AV client index plus one, e.g. avClient 0 gives {"channel":"1"};
            // RDT_Create below uses the same number.
            String cat = "{\"channel\":\"" + (avClient + 1) + "\"}";
            byte[] bytes = cat.getBytes();

            // send command, retry until it is accepted or the timeout passes
            int ret = AVAPIs.avSendIOCtrl(avClient, 0x0200, bytes, bytes.length);
            long startTime = System.currentTimeMillis();
            while (ret == -20021 && System.currentTimeMillis() - startTime <= TIMEOUT) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ret = AVAPIs.avSendIOCtrl(avClient, 0x0200, bytes, bytes.length);
            }

            // rdt create
            nRDT_ID = RDTAPIs.RDT_Create(tmpSID, 1000 * 30, (avClient + 1));

            // One create result is reported as DISCONNECTED; every other negative result is a
            // plain FAIL.
            if (nRDT_ID == -22) {
                if (rdtListener != null) rdtListener.failed(DISCONNECTED);
                closeRDT();
                return;
            } else if (nRDT_ID < 0) {
                if (rdtListener != null) rdtListener.failed(FAIL);
                closeRDT();
                return;
            }

            St_RDT_Status status = new St_RDT_Status();
            RDTAPIs.RDT_Status_Check(0, status);

            RDTAPIs.RDT_Write(nRDT_ID, intToByteArray(), 4);

            // The query ends by handing over to the reader task on the same pool.
            threadPoolProxy.remove(queryVideoInfoThread);
            threadPoolProxy.submit(videoFileListThread);
        }
    }

    /**
     * 读取录像列表
     */
    public class VideoFileListTask implements Runnable {

        private byte[] byData = null;
        private int totalLen = 0, used = 0;

        private boolean isHead = true;

        @Override
        public void run() {
            while (receiveFile) {
                byte[] byBuffer = new byte[1024];
                int ret = RDTAPIs.RDT_Read(nRDT_ID, byBuffer, byBuffer.length, 0);

                // This result is skipped and the read is repeated; any other negative result ends
                // the session with FAIL.
                if (ret == -10007) {
                    continue;
                } else if (ret < 0) {
                    canRequestRDT = false;
                    if (rdtListener != null) rdtListener.failed(FAIL);
                    closeRDT();
                    break;
                } else if (ret > 0) {
                    if (isHead) {
                        totalLen = getFileLen(byBuffer);
                        // Rejects an unreadable length, a chunk shorter than the header, or a
                        // first payload bigger than the declared total. E.g. total 2000 with a
                        // 1024-byte chunk gives 1012 bytes used.
                        if (totalLen < 0 || ret < head_len || ret - head_len > totalLen) {
                            canRequestRDT = false;
                            if (rdtListener != null) rdtListener.failed(FAIL);
                            closeRDT();
                            break;
                        }
                        byData = new byte[totalLen];
                        used = ret - head_len;
                        System.arraycopy(byBuffer, head_len, byData, 0, used);
                        isHead = false;
                    } else {
                        // A chunk that would overrun the buffer ends the loop without calling the
                        // listener or closeRDT. E.g. total 2000, used 1012: a 988-byte chunk fits
                        // and completes it.
                        if (ret > totalLen - used) {
                            canRequestRDT = false;
                            break;
                        }
                        System.arraycopy(byBuffer, 0, byData, used, ret);
                        used += ret;
                    }

                    // Once complete, the channel and RDT module are released here before the
                    // payload goes to the listener, so a later closeRDT skips the channel.
                    if (totalLen <= used) {
                        if (null == byData) continue;
                        if (isHead) continue;
                        if (nRDT_ID >= 0) {
                            RDTAPIs.RDT_Destroy(nRDT_ID);
                            nRDT_ID = -1;
                        }
                        RDTAPIs.RDT_DeInitialize();
                        rdt = -1;
                        canRequestRDT = false;
                        if (rdtListener != null) rdtListener.receive(byData);
                        break;
                    }
                }
            }
            // Resets the reused task so the next run starts by expecting a header again.
            totalLen = 0;
            used = 0;
            isHead = true;
            byData = null;

            threadPoolProxy.remove(videoFileListThread);
        }
    }

    /**
     * 连接设备
     */
    public class ConnectDeviceTask implements Runnable {

        @Override
        public void run() {
            tmpSID = IOTCAPIs.IOTC_Get_SessionID();
            if (tmpSID < 0) {
                if (rdtListener != null) rdtListener.failed(FAIL);
                closeRDT();
                return;
            }

            // The connect result becomes the session id; on failure the id from IOTC_Get_SessionID
            // is closed, since it was never bound.
            int ret = IOTCAPIs.IOTC_Connect_ByUID_Parallel(userId, tmpSID);
            sid = ret;
            if (ret < 0) {
                IOTCAPIs.IOTC_Session_Close(tmpSID);
            }

            // These two results are reported as OFFLINE, any other negative one as FAIL.
            if (sid == -90 ||
                    sid == -42) {

                if (rdtListener != null) rdtListener.failed(OFFLINE);
                closeRDT();
                return;

            } else if (sid < 0) {

                if (rdtListener != null) rdtListener.failed(FAIL);
                closeRDT();
                return;
            }

            St_AVClientStartInConfig st_av_client_start_in_config = new St_AVClientStartInConfig();
            st_av_client_start_in_config.iotc_session_id = ret;
            st_av_client_start_in_config.iotc_channel_id = 0;
            st_av_client_start_in_config.timeout_sec = 30;
            st_av_client_start_in_config.account_or_identity = TutkConfig.account;
            st_av_client_start_in_config.password_or_token = password;
            st_av_client_start_in_config.security_mode = 0;
            st_av_client_start_in_config.auth_type = 0;
            st_av_client_start_in_config.resend = 1;
            St_AVClientStartOutConfig st_av_client_start_out_config = new St_AVClientStartOutConfig();

            // start av client
            avClient = AVAPIs.avClientStartEx(st_av_client_start_in_config, st_av_client_start_out_config);

            if (avClient < 0) {

                if (rdtListener != null) rdtListener.failed(FAIL);
                closeRDT();
                return;
            }

            if (rdtListener != null) rdtListener.connect(avClient);
            // After the client starts the listener gets its index, then a CHECK_ONLINE command
            // (encrypted by EncryptUtils when that is enabled) is sent before the list query is
            // queued.
            String data = EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", userId, true);
            AVAPIs.avSendIOCtrl(avClient, 800,
                    data.getBytes(), data.getBytes().length);

            queryVideoInfo();

            threadPoolProxy.remove(connectDeviceThread);
        }
    }

    /**
     * int to byte[]
     *
     * @return byte[]
     */
    private byte[] intToByteArray() {
        // The four-byte command written to the RDT channel right after it is created.
        byte[] buffer = new byte[4];
        buffer[0] = 6;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        return buffer;
    }

    /**
     * 获取文件的长度
     *
     * @param buffer buffer
     * @return int
     */
    private int getFileLen(byte[] buffer) {
        // Appends each header byte's decimal value, then reverses the string, so byte 1 is the
        // lowest digit. E.g. bytes 5, 2 and nine zeros give 52000000000, reversed 00000000025, so
        // 25. A negative byte puts its minus sign at the end, and a too-large value fails parsing,
        // so both return -1.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < head_len; i++) {
            sb.append(buffer[i]);
        }
        sb.reverse();
        try {
            return Integer.parseInt(sb.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 断开连接
     */
    public synchronized void closeRDT() {
        // Releases in order: AV client, RDT channel, RDT module, session. Errors are only printed,
        // and an exception skips the steps after it.
        try {
            if (avClient >= 0) AVAPIs.avClientStop(avClient);
            if (nRDT_ID >= 0) RDTAPIs.RDT_Destroy(nRDT_ID);
            if (rdt >= 0) RDTAPIs.RDT_DeInitialize();
            if (sid >= 0) {
                IOTCAPIs.IOTC_Session_Close(sid);
                IOTCAPIs.IOTC_Connect_Stop_BySID(sid);
            }

            receiveFile = false;
            canRequestRDT = false;
            threadPoolProxy.shutdown();

            nRDT_ID = -1;
            avClient = -1;
            sid = -1;
            tmpSID = -1;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 连接设备
     */
    public void connect() {

        // Releases any previous session first, then re-arms receiveFile so the reader loop can
        // run.
        closeRDT();
        receiveFile = true;
        threadPoolProxy.submit(connectDeviceThread);
    }

    /**
     * 获取设备视频列表
     */
    public void queryVideoInfo() {
        // Does nothing while a query is pending; the reader clears the flag when it finishes or
        // fails, and setCanRequestRDT can also re-arm it.
        if (!canRequestRDT) {
            canRequestRDT = true;
            receiveFile = true;
            threadPoolProxy.submit(queryVideoInfoThread);
        }
    }

    public void initRDT(String userId, String password) {
        this.userId = userId;
        this.password = password;
        // Must be called before connect, queryVideoInfo or closeRDT, all of which use this pool.
        threadPoolProxy = new TaskExecutor(3, 3, 10 * 1000L);
    }

    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two threads
     * from both creating one.
     */
    public static RDTHelper getInstance() {
        if (null == instance) {
            synchronized (RDTHelper.class) {
                if (null == instance) {
                    instance = new RDTHelper();
                }
            }
        }
        return instance;
    }

    public void setCanRequestRDT(boolean b) {
        canRequestRDT = b;
    }

    /**
     * 视频文件列表
     */
    public interface RDTListener {
        /**
         * Called from within the task run methods: receive gets the payload without its header,
         * failed gets FAIL, DISCONNECTED or OFFLINE, and connect gets the AV client index.
         */
        void receive(byte[] byData);

        void failed(int error);

        void connect(int avClient);
    }

    public void setRDTListener(RDTListener listener) {
        rdtListener = listener;
    }

    public int getAvClient() {
        return avClient;
    }

    public ScheduledExecutorService startExecutorService() {
        // Shuts down any previous scheduler so only one is held at a time; callers schedule work
        // on the one returned.
        stopExecutorService();
        executorService = Executors.newSingleThreadScheduledExecutor();
        return executorService;
    }

    public void stopExecutorService() {
        // Shuts down and clears the scheduler only if it exists and is not already shut down.
        ExecutorService service = this.executorService;
        if (null != service && !service.isShutdown()) {
            executorService.shutdown();
            executorService = null;
        }
    }
}
