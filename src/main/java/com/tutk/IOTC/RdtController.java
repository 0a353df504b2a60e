/*
 * Runs the RDT side of a camera connection. It initializes the RDT layer and opens a channel,
 * either on its own thread or on a small thread pool. It then reads a header-prefixed block of
 * face records and saves each picture as a PNG, downloads a known number of bytes into one file,
 * writes bytes to the device, and tears the channel down. Every operation runs off the caller's
 * thread except initRdt, and each reports back by calling every non-null
 * SimpleIRegisterRDTListener taken from camera.w() while holding camera.w() as the lock. The
 * workers share state through this object's fields, reached via the static accessors at the end:
 * rdtChannelId is set by a create step and reset to -1 by the destroy step. A channel id of zero
 * or more must exist before startReading or uploadData do any work, and exitRdt chooses between
 * destroy and create-exit from that same id.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.rdt.FaceInfo;
import com.tutk.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Rdt控制类
 */
public class RdtController
{
    private final String logTag = "RDTCtrl";
    private Camera camera = null;
    /**
     * Channel id returned by RDT_Create, where -1 means no channel. It is volatile because the
     * create, destroy and create-exit threads write it while the read, download and upload threads
     * read it.
     */
    private volatile int rdtChannelId = -1;
    /**
     * Byte count announced in the header read by ReadThread; it sizes tempBuffer and bounds the
     * face-record parse.
     */
    private int fileSize = 0;
    /**
     * ReadThread's per-request buffer, reallocated for every RDT_Read at the size asked for in
     * that call.
     */
    private byte[] readBuffer;
    /**
     * Same role as readBuffer, but for the download task.
     */
    private byte[] chunkBuffer;
    /**
     * Whole-file buffer for downloadFile, allocated at totalSize bytes before the task runs;
     * chunks are copied into it at growing offsets.
     */
    private byte[] fileBuffer;
    /**
     * Whole-payload buffer for ReadThread, sized from the header's length and parsed into face
     * records once complete.
     */
    private byte[] tempBuffer;
    private int readResult;
    private int downloadResult;
    private String savePath;
    /**
     * Bytes still expected by ReadThread; each pass subtracts the previous read's count before
     * choosing the next request size.
     */
    private int remainingBytes;
    /**
     * Download-task counterpart of remainingBytes, starting at totalSize.
     */
    private int pendingBytes;
    /**
     * Largest request per RDT_Read: 1024 * 100 = 102400 bytes; a smaller request is made only when
     * fewer bytes remain.
     */
    private int chunkSize = 1024 * 100;
    /**
     * 20 * 1000 = 20000, passed as the timeout argument to RDT_Create and RDT_Read.
     */
    private int timeout = 20 * 1000;
    private int channel = 0;
    /**
     * Set true when the download task starts and back to false when a listener is told the
     * outcome; the download loop condition reads it.
     */
    private boolean downloading = false;
    private String outputPath;
    private int totalSize;
    /**
     * Set true once ReadThread accepts the header; the read loop keeps running while it is true,
     * and stopThread or a reported outcome sets it false.
     */
    private boolean headerOk = false;
    //文件头前四个字节应为IOTC
    private final String magic = "IOTC";

    /**
     * Pool bounds shared by connectRdt and downloadFile: two core threads and a maximum of two, so
     * at most two pooled tasks run at once.
     */
    private final int corePoolSize = 2;
    private final int maxPoolSize = 2;
    private final int keepAliveSeconds = 60;
    /**
     * Created lazily by whichever of connectRdt or downloadFile runs first, so the thread factory,
     * and with it the pooled thread name, comes from that first caller.
     */
    private ExecutorService executor = null;
    /**
     * Each worker field below is non-null only while that worker exists; the start methods skip
     * launching while it is set, and each worker clears it at the end of run.
     */
    private CreateThread createThread;
    private DestroyThread destroyThread;
    private CreateExitThread createExitThread;
    private ReadThread readThread;
    private UploadThread uploadThread;

    /**
     * Pooled version of the create step, run by connectRdt; unlike CreateThread it takes the
     * channel from the channel field and does not check camera for null.
     */
    private Runnable connectTask = new Runnable()
    {
        public void run()
        {

            // Only a non-negative camera.s() is passed on to RDT_Create; otherwise listeners get
            // onConnectIOTCError with that value.
            if (camera.s() >= 0)
            {
                // The result, a channel id or a negative code, is stored before listeners run, so
                // they can already read it through getRdtChannelId.
                setRdtChannelId(RdtController.this, RDTAPIs.RDT_Create(camera.s(), getTimeout(RdtController.this), getChannel(RdtController.this)));
                LogUtils.I(logTag, "ConnectRDTRun --run--mChannelID:" + getRdtChannelId(RdtController.this));
                // Listeners are called with camera.w() locked, so other threads that lock it wait
                // until every callback has returned.
                synchronized (camera.w())
                {
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        LogUtils.I(logTag, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null)
                        {
                            listener.onCreateRDTResp(camera, getRdtChannelId(RdtController.this));
                        }
                    }
                }


            } else
            {
                LogUtils.E(logTag, "[ThreadRDTCreate]-mSID = " + camera.s());
                synchronized (camera.w())
                {
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        LogUtils.I(logTag, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null)
                        {
                            listener.onConnectIOTCError(camera, camera.s());
                        }
                    }
                }

            }
        }
    };

    /**
     * Only keeps the camera; no RDT call happens until one of the methods below is invoked.
     */
    public RdtController(Camera camera)
    {
        this.camera = camera;
    }


    //初始化RDT
    public void initRdt()
    {
        // Runs on the caller's thread, unlike the other operations, and hands the raw result to
        // every listener through onInitRDTResp.
        int result = RDTAPIs.RDT_Initialize();
        LogUtils.I(logTag, "[initRDT]-result = " + result);
        synchronized (camera.w())
        {
            for (int i = 0; i < camera.w().size(); i++)
            {
                if (i >= camera.w().size())
                {
                    break;
                }
                InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                LogUtils.I(logTag, "[initRDT]-listener = " + listener);
                if (listener != null)
                {
                    listener.onInitRDTResp(camera, result);
                }
            }
        }
    }

    //反初始化RDT
    public void exitRdt()
    {
        LogUtils.I(logTag, "exitRDT---  mRDTChannelID：" + rdtChannelId);

        if (readThread != null)
        {
            LogUtils.I(logTag, "[exitRDT]-mThreadRDTRead.stopThread()");
            // stopThread only clears headerOk; the read loop still continues while fewer than
            // fileSize bytes have arrived.
            readThread.stopThread();
            try
            {
                // The interrupt wakes the reader from its 100 ms sleep between chunks.
                readThread.interrupt();
                // Waits at most 300 ms and then moves on even if the reader is still running; the
                // field is cleared either way, so a later startReading can create a new reader.
                readThread.join(300);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            readThread = null;
        }

        // With a channel open it is destroyed; with none, the pending create is asked to exit
        // instead.
        if (this.rdtChannelId >= 0)
        {
            destroyRdt();
        } else
        {
            startCreateExit();
        }
    }


    //创建RDT
    public void createRdt(int channel)
    {
        LogUtils.I(logTag, "[createRDT]-channel = " + channel + ", mThreadRDTCreate = " + createThread);
        // A second call while a CreateThread is alive is ignored, including its channel argument.
        if (createThread == null)
        {
            createThread = new CreateThread(channel);
            createThread.start();
            LogUtils.I(logTag, "[ThreadRDTCreate]-Start");
        }
    }


    //建立RDT服务
    public void connectRdt(int chnnel)
    {
        // Stored in a field because connectTask reads the channel only when it runs; a later call
        // can change it before an earlier queued task starts.
        this.channel = chnnel;
        LogUtils.I(logTag, "connectRDT :" + this.channel);

        if (executor == null)
        {
            // The queue has no capacity bound, so tasks beyond the two running ones wait there and
            // AbortPolicy in practice rejects only after shutdown.
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ConnectThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy());
        }
        // Each call queues another connectTask; calls are not merged, so several creates can be
        // queued.
        executor.execute(connectTask);

    }


    //销毁RDT
    public void destroyRdt()
    {
        LogUtils.I(logTag, "destroyRDT---");

        // Only one DestroyThread at a time; it clears this field when done.
        if (destroyThread == null)
        {
            destroyThread = new DestroyThread();
            destroyThread.start();
        }
    }

    public void startCreateExit()
    {
        // Same single-worker rule as destroyRdt.
        if (createExitThread == null)
        {
            createExitThread = new CreateExitThread();
            createExitThread.start();
        }
    }

    //开启接受文件数据线程
    public void startReading(String savePath)
    {
        // The path is stored even when a reader is already running, and that reader uses it when
        // it saves pictures after its loop.
        this.savePath = savePath;
        if (readThread == null)
        {
            readThread = new ReadThread();
            readThread.start();

        }
    }

    /**
     * Download worker queued by downloadFile: it reads up to totalSize bytes in chunks into
     * fileBuffer, reports progress after each chunk, then writes the bytes to outputPath or
     * reports an error.
     */
    private Runnable downloadTask = new Runnable()
    {
        public void run()
        {
            int total_count = 0;
            int offset = 0;
            //上一次成功读取的字节数
            int last_read = 0;

            setDownloading(RdtController.this, true);
            // downloading is already true here; a size of zero or less ends the task before any
            // read and before any listener is notified.
            if (getTotalSize(RdtController.this) <= 0){
                return;
            }

            // pendingBytes starts at totalSize; the first pass subtracts last_read, which is still
            // 0.
            setPendingBytes(RdtController.this, getTotalSize(RdtController.this));

            try
            {
                // The loop runs while downloading is true or fewer than totalSize bytes have
                // arrived; the -10006 result or an exception leaves it.
                while (isDownloading(RdtController.this) || total_count < getTotalSize(RdtController.this))
                {
                    // The previous chunk's count is subtracted first, then the request is capped
                    // at chunkSize. Example with totalSize 250000: the requests are 102400, 102400
                    // and then 45200.
                    setPendingBytes(RdtController.this, getPendingBytes(RdtController.this) - last_read);
                    int size = (getPendingBytes(RdtController.this) >= getChunkSize(RdtController.this)) ? getChunkSize(RdtController.this) : getPendingBytes(RdtController.this);
                    setChunkBuffer(RdtController.this, new byte[size]);
                    // A new chunk array is made for each request; a positive result is taken as
                    // the number of bytes received.
                    setDownloadResult(RdtController.this, RDTAPIs.RDT_Read(getRdtChannelId(RdtController.this), getChunkBuffer(RdtController.this),
                            size,
                            getTimeout(RdtController.this)));
                    LogUtils.I(logTag, "DownloadRun mDownloadResult：" + getDownloadResult(RdtController.this));
                    // Non-positive results other than -10006 add nothing, and the loop reads
                    // again.
                    if (getDownloadResult(RdtController.this) > 0)
                    {
                        // last_read carries this count into the next pass, where it is subtracted
                        // from pendingBytes.
                        last_read = getDownloadResult(RdtController.this);
                        offset = downloadSuccess(last_read, offset);
                        total_count = addTotalCount(total_count, last_read);
                        calProgress(total_count);//计算显示下载进度
                    } else if (getDownloadResult(RdtController.this) == -10006)
                    {
                        LogUtils.E(logTag, "DownloadRun 下载出错，退出RDT");
                        // Leaves the loop with the bytes received so far; downloadCompleted then
                        // sees a short total and reports an error.
                        break;
                    }
                }
            } catch (Exception exception)
            {
                LogUtils.E(logTag, "DownloadRun Exception msg = " + exception.getMessage()
                        + ", str = " + exception.toString());
            } finally
            {
                // Reached after a normal exit, a break or an exception, so every path that enters
                // the try ends with one outcome notice.
                downloadCompleted(total_count, offset);//下载完成
            }
        }

        // Returns the running total plus this chunk's byte count.
        private int addTotalCount(int total_count, int download_result)
        {
            total_count += download_result;

            return total_count;
        }

        // Appends the chunk to fileBuffer at offset and returns the next offset; for example,
        // offset 102400 plus 45200 bytes returns 147600.
        private int downloadSuccess(int download_result, int offset)
        {
            System.arraycopy(getChunkBuffer(RdtController.this), 0, getFileBuffer(RdtController.this), offset, download_result);

            offset += download_result;
            try
            {
                // Pauses 100 ms after each stored chunk before the next read.
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return offset;
        }

        // Fewer than totalSize bytes means onDownloadError for every listener; otherwise the first
        // offset bytes of fileBuffer are written to outputPath.
        private void downloadCompleted(int total_count, int offset)
        {
            if (total_count < getTotalSize(RdtController.this))
            {
                synchronized (camera.w())
                {
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        LogUtils.I(logTag, "DownloadRun Error listener：" + listener);
                        if (listener != null)
                        {
                            setDownloading(RdtController.this, false);
                            listener.onDownloadError();
                        }
                    }
                }
            } else
            {
                BufferedOutputStream fileOutputStream = null;
                try
                {
                    // FileOutputStream with a path replaces any existing file at outputPath.
                    fileOutputStream = new BufferedOutputStream(new FileOutputStream(getOutputPath(RdtController.this)));
                    fileOutputStream.write(getFileBuffer(RdtController.this), 0, offset);
                    fileOutputStream.flush();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    synchronized (camera.w())
                    {
                        for (int i = 0; i < camera.w().size(); i++)
                        {
                            if (i >= camera.w().size())
                            {
                                break;
                            }
                            InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                            LogUtils.I(logTag, "DownloadRun Error listener：" + listener);
                            if (listener != null)
                            {
                                setDownloading(RdtController.this, false);
                                listener.onDownloadError();
                            }
                        }
                    }
                    // The finally below still closes the stream before this return, and the return
                    // skips the success notice.
                    return;
                } finally
                {
                    if (fileOutputStream != null)
                    {
                        try
                        {
                            fileOutputStream.close();
                        } catch (Exception closeEx)
                        {
                            closeEx.printStackTrace();
                        }
                    }
                }
                //成功下载到本地，通知调用者
                synchronized (camera.w())
                {
                    // onDownloadSuccess gets null here; the bytes exist only in the written file.
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        LogUtils.I(logTag, "[ThreadRDTRead]-listener = " + listener);
                        if (listener != null)
                        {
                            setDownloading(RdtController.this, false);
                            listener.onDownloadSuccess(null);
                        }
                    }
                }
            }
        }

        private void calProgress(int total_count)
        {
            // Progress in percent, truncated: 51200 of 204800 bytes gives 25.0 and so 25.
            double dProgress = total_count * 1.0 / getTotalSize(RdtController.this) * 100;
            int downloadProgress = Double.valueOf(dProgress).intValue();
            LogUtils.I(logTag, "DownloadRun progress：" + downloadProgress);
            synchronized (camera.w())
            {
                for (int i = 0; i < camera.w().size(); i++)
                {
                    if (i >= camera.w().size())
                    {
                        break;
                    }
                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                    if (listener != null)
                    {
                        listener.onDownloadProgress(downloadProgress);
                    }
                }
            }
        }
    };

    /**
     * 开启下载线程，下载指定大小的数据并保存到指定路径
     *
     * @param outputPath 保存路径
     * @param size 数据大小
     */
    public void downloadFile(String outputPath, int size)
    {
        // Only logged; there is no early return here.
        if (size <= 0)
        {
            LogUtils.E(logTag, "[downloadData]-fileSize Error");
        }

        if (executor == null)
        {
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new DownloadThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy());
        }

        // outputPath, totalSize and fileBuffer are set before the task is queued, and the task
        // reads them through the accessors when it runs; a second call before that task finishes
        // replaces them.
        this.outputPath = outputPath;
        this.totalSize = size;
        fileBuffer = new byte[this.totalSize];
        // Every call queues a new download task.
        executor.execute(downloadTask);
    }

    /**
     * 上传数据到设备
     *
     * @param data 要上传的数据
     */
    public void uploadData(byte[] data)
    {
        // While an upload runs, further calls are ignored and their data is not sent.
        if (uploadThread == null)
        {
            uploadThread = new UploadThread(data);
            uploadThread.start();
        }
    }


    /**
     * Dedicated-thread create step started by createRdt, using its own channel argument.
     */
    public class CreateThread extends Thread
    {
        public int channel;

        public CreateThread(int channel)
        {
            this.channel = channel;
        }

        public void run()
        {
            if (camera != null && camera.s() >= 0)
            {
                // Timeout comes from the field and the channel from this thread; the returned id
                // or negative code is stored before listeners hear it through onCreateRDTResp.
                setRdtChannelId(RdtController.this, RDTAPIs.RDT_Create(camera.s(), getTimeout(RdtController.this), channel));
                LogUtils.I(logTag, "[ThreadRDTCreate]-mRDTChannelID = " + getRdtChannelId(RdtController.this)
                        + ", mSID = " + camera.s() + ", mChannel = " + channel);
                synchronized (camera.w())
                {
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        LogUtils.I(logTag, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null)
                        {
                            listener.onCreateRDTResp(camera, getRdtChannelId(RdtController.this));
                        }
                    }
                }

            } else
            {
                LogUtils.E(logTag, "[ThreadRDTCreate]-mSID = " + camera.s());
                synchronized (camera.w())
                {
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        if (listener != null)
                        {
                            listener.onConnectIOTCError(camera, camera.s());
                        }
                    }
                }

            }
            // Cleared last, so createRdt can start another thread only after listeners have been
            // told.
            createThread = null;
        }
    }

    /**
     * Names pooled threads ConnectThread; it takes effect only when connectRdt is the one that
     * creates the shared pool.
     */
    public class ConnectThreadFactory implements ThreadFactory
    {
        public Thread newThread(Runnable r)
        {
            Thread tConnectThread = new Thread(r);
            tConnectThread.setName("ConnectThread");
            return tConnectThread;
        }
    }

    /**
     * Destroys the current channel, resets the id to -1 and passes the RDT_Destroy result to each
     * listener; with no channel it only clears its own field.
     */
    public class DestroyThread extends Thread
    {
        public void run()
        {
            if (getRdtChannelId(RdtController.this) >= 0)
            {
                LogUtils.I(logTag, "[RDT_Destroy]-销毁RDT--mRDTChannelID：" + getRdtChannelId(RdtController.this));
                int result = RDTAPIs.RDT_Destroy(getRdtChannelId(RdtController.this));
                // Reset right after RDT_Destroy, whatever its result, so later uploads, reads and
                // exitRdt see no channel.
                setRdtChannelId(RdtController.this, -1);
                LogUtils.I(logTag, "[RDT_Destroy]-销毁RDT");
                LogUtils.I(logTag, "[ThreadRDTDestroy]-result = " + result);
                synchronized (camera.w())
                {
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        LogUtils.I(logTag, "[ThreadRDTDestroy]-listener = " + listener);
                        if (listener != null)
                        {
                            listener.onDestroyRDTResp(camera, result);
                        }
                    }
                }

            }

            destroyThread = null;
        }
    }

    /**
     * Runs RDT_Create_Exit only when camera.s() is non-negative and no channel is open, then
     * reports through onCreateExitRDTResp.
     */
    public class CreateExitThread extends Thread
    {
        public void run()
        {

            if (camera.s() >= 0)
            {
                if (getRdtChannelId(RdtController.this) < 0)
                {
                    int result = RDTAPIs.RDT_Create_Exit(camera.s(), 1);
                    LogUtils.I(logTag, "[RDT_Create_Exit]-退出RDT");
                    // The id was already negative here; setting -1 turns any other negative code
                    // into the no-channel value.
                    setRdtChannelId(RdtController.this, -1);
                    LogUtils.I(logTag, "[ThreadRDTCreateExit]-result = " + result);
                    synchronized (camera.w())
                    {
                        for (int i = 0; i < camera.w().size(); i++)
                        {
                            if (i >= camera.w().size())
                            {
                                break;
                            }
                            InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                            LogUtils.I(logTag, "[ThreadRDTCreateExit]-listener = " + listener);
                            if (listener != null)
                            {
                                listener.onCreateExitRDTResp(camera, result);
                            }
                        }
                    }
                }
            }

            createExitThread = null;
        }
    }


    /**
     * Read RDT 线程
     */
    public class ReadThread extends Thread
    {
        /**
         * Clears headerOk; the read loop then keeps going only while fewer than fileSize bytes
         * have arrived.
         */
        public void stopThread()
        {
            setHeaderOk(RdtController.this, false);
        }

        /**
         * Reads an 8-byte header, then fileSize bytes into tempBuffer with progress after each
         * chunk, and finally splits the payload into face records, saving each picture and passing
         * the list to listeners.
         */
        public void run()
        {
            int result_read = 0;
            int sum_count = 0;

            // Without an open channel the reader clears its field and ends without any listener
            // call.
            if (getRdtChannelId(RdtController.this) < 0){
                readThread = null;
                return;
            }

            byte[] headerBuff = new byte[8];
            // Bytes 4 to 7 of the header hold the payload length. The read's return value is not
            // kept, so only the checks below decide whether the header is accepted.
            RDTAPIs.RDT_Read(getRdtChannelId(RdtController.this), headerBuff, 8, getTimeout(RdtController.this));
            byte[] fileByte = new byte[4];
            byte[] dataByte = new byte[4];
            System.arraycopy(headerBuff, 0, fileByte, 0, 4);
            System.arraycopy(headerBuff, 4, dataByte, 0, 4);
            String headStr = new String(fileByte);
            // Decoded with Packet.byteArrayToInt_Little from offset 0 of the last four header
            // bytes.
            setFileSize(RdtController.this, Packet.byteArrayToInt_Little(dataByte, 0));
            LogUtils.I(logTag, "[ThreadRDTRead]-headStr：" + headStr + ", mFileSize = " + getFileSize(RdtController.this));
            // A wrong magic or a negative size ends the reader after onDownloadError; a size of
            // zero passes.
            if (!magic.equals(headStr) || getFileSize(RdtController.this) < 0)
            {
                synchronized (camera.w())
                {
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        LogUtils.I(logTag, "[ThreadRDTRead]-listener = " + listener);
                        if (listener != null)
                        {
                            setHeaderOk(RdtController.this, false);
                            listener.onDownloadError();
                        }
                    }
                }
                readThread = null;
                return;
            }

            setHeaderOk(RdtController.this, true);
            setRemainingBytes(RdtController.this, getFileSize(RdtController.this));
            // tempBuffer holds exactly fileSize bytes, and this length later bounds the record
            // parse.
            setTempBuffer(RdtController.this, new byte[getFileSize(RdtController.this)]);
            int buffIndex = 0;
            try
            {

                // Runs while headerOk is true or fewer than fileSize bytes have arrived; -10006 or
                // an exception in the progress step breaks out.
                while (isHeaderOk(RdtController.this) || sum_count < getFileSize(RdtController.this)){
                    setRemainingBytes(RdtController.this, getRemainingBytes(RdtController.this) - result_read);
                    // Same chunk sizing as the download task: the last read is subtracted and the
                    // request is capped at chunkSize, so 150000 bytes give requests of 102400 and
                    // then 47600.
                    int size = (getRemainingBytes(RdtController.this) >= getChunkSize(RdtController.this)) ? getChunkSize(RdtController.this) : getRemainingBytes(RdtController.this);
                    setReadBuffer(RdtController.this, new byte[size]);
                    setReadResult(RdtController.this, RDTAPIs.RDT_Read(getRdtChannelId(RdtController.this), getReadBuffer(RdtController.this), size, getTimeout(RdtController.this)));
                    LogUtils.I(logTag, "[ThreadRDTRead]-download_result："
                            + getReadResult(RdtController.this) + ", mRDTChannelID = " + getRdtChannelId(RdtController.this));
                    // Non-positive results other than -10006 add nothing, and the loop reads
                    // again.
                    if (getReadResult(RdtController.this) > 0)
                    {
                        // buffIndex and sum_count grow by the same count; buffIndex places the
                        // next chunk, and sum_count decides the outcome in finally.
                        System.arraycopy(getReadBuffer(RdtController.this), 0, getTempBuffer(RdtController.this), buffIndex, getReadResult(RdtController.this));
                        buffIndex += getReadResult(RdtController.this);
                        result_read = getReadResult(RdtController.this);
                        try{
                            // An interrupt from exitRdt wakes this sleep; it is only printed and
                            // the loop goes on.
                            Thread.sleep(100);
                        } catch (InterruptedException ex){
                            ex.printStackTrace();
                        }

                        sum_count += result_read;
                        try
                        {
                            double dProgress = sum_count * 1.0 / getFileSize(RdtController.this) * 100;
                            LogUtils.I(logTag, "[ThreadRDTRead]-downloadProgress" + (Double.valueOf(dProgress).intValue()));
                            synchronized (camera.w())
                            {
                                for (int i = 0; i < camera.w().size(); i++)
                                {
                                    if (i >= camera.w().size())
                                    {
                                        break;
                                    }
                                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                                    LogUtils.I(logTag, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null)
                                    {
                                        listener.onDownloadProgress(Double.valueOf(dProgress).intValue());
                                    }
                                }
                            }
                        } catch (Exception exception)
                        {
                            // Any exception while reporting progress, including one thrown by a
                            // listener, ends the read loop.
                            break;
                        }
                    } else if (getReadResult(RdtController.this) == -10006)
                    {
                        LogUtils.E(logTag, "ThreadRDTRead 下载出错，退出RDT");
                        break;
                    }

                }

            } catch (Exception exception)
            {
                //异常时由finally统一处理已接收的数据
            } finally
            {
                LogUtils.I(logTag, "sum_count = " + sum_count
                        + ", mFileSize = " + getFileSize(RdtController.this)
                        + ", arrTempBuff = " + getTempBuffer(RdtController.this));

                // A short payload means onDownloadError for each listener and no parsing.
                if (sum_count < getFileSize(RdtController.this))
                {
                    //下载数据出错

                    synchronized (camera.w())
                    {
                        for (int i = 0; i < camera.w().size(); i++)
                        {
                            if (i >= camera.w().size())
                            {
                                break;
                            }
                            InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                            LogUtils.I(logTag, "[ThreadRDTRead]-listener = " + listener);
                            if (listener != null)
                            {
                                setHeaderOk(RdtController.this, false);
                                listener.onDownloadError();
                            }
                        }
                    }
                } else
                {
                    if (getTempBuffer(RdtController.this) != null)
                    {
                        List<FaceInfo> faceInfos = new ArrayList<FaceInfo>();
                        faceInfos.clear();
                        // Each record is a 76-byte header followed by picture-size bytes. Example:
                        // at index 0 with picture size 2000, the header is bytes 0 to 75, the
                        // picture is bytes 76 to 2075, and the next record starts at 2076.
                        for (int fileIndex = 0; fileIndex < getFileSize(RdtController.this); )
                        {
                            // Fewer than 76 bytes left ends the parse; records found before it are
                            // still reported.
                            if (getTempBuffer(RdtController.this).length - fileIndex < 76)
                            {
                                LogUtils.E(logTag, "face header size error！");
                                break;
                            }
                            int familiarId = Packet.byteArrayToInt_Little(getTempBuffer(RdtController.this), fileIndex);
                            int faceId = Packet.byteArrayToInt_Little(getTempBuffer(RdtController.this), fileIndex + 4);
                            int filePicSize = Packet.byteArrayToInt_Little(getTempBuffer(RdtController.this), fileIndex + 8);
                            byte[] picNameBuffer = new byte[64];
                            // All 64 name bytes are decoded with the platform charset, so any
                            // padding after the name stays in the string.
                            System.arraycopy(getTempBuffer(RdtController.this), fileIndex + 12, picNameBuffer, 0, 64);
                            String facePicName = new String(picNameBuffer);

                            LogUtils.I(logTag, "familarID = " + familiarId + ", faceID = " + faceId
                                    + ", filePicSize = " + filePicSize
                                    + ", facePicName = " + facePicName);

                            //头部信息：familarID(4) + faceID(4) + filePicSize(4) + 图片名(64)
                            fileIndex += 76;
                            // A size of zero or less skips only this header; no picture is read
                            // and no FaceInfo is added for it.
                            if (filePicSize <= 0)
                            {
                                LogUtils.E(logTag, "filePicSize error！");
                                continue;
                            }
                            // A picture that would run past the buffer ends the parse.
                            if (filePicSize > getTempBuffer(RdtController.this).length - fileIndex)
                            {
                                LogUtils.E(logTag, "filePicSize error！");
                                break;
                            }
                            // fileIndex moves past the picture first, so the copy below starts at
                            // fileIndex - filePicSize.
                            fileIndex += filePicSize;

                            byte[] picBuffer = new byte[filePicSize];
                            LogUtils.I(logTag, "fileIndex = " + fileIndex
                                    + ", filePicSize = " + filePicSize
                                    + ", arrTempBuffSize = " + getTempBuffer(RdtController.this).length);
                            System.arraycopy(getTempBuffer(RdtController.this), fileIndex - filePicSize, picBuffer, 0, filePicSize);

                            String facePicPath = null;

                            // Pictures go into one folder per familiar id under savePath, named by
                            // face id with a .png suffix.
                            File saveFace = new File(getSavePath(RdtController.this) + File.separator + familiarId);
                            if (!saveFace.exists())
                            {
                                try
                                {
                                    // mkdir creates only this last folder level, and its boolean
                                    // result is not used.
                                    saveFace.mkdir();
                                } catch (SecurityException sexception)
                                {

                                }
                            }

                            facePicPath = saveFace.getAbsoluteFile() + File.separator + faceId + ".png";
                            BufferedOutputStream fileOutputStream = null;
                            try
                            {
                                fileOutputStream = new BufferedOutputStream(new FileOutputStream(facePicPath));
                                fileOutputStream.write(picBuffer, 0, filePicSize);
                                fileOutputStream.flush();
                                LogUtils.I(logTag, "[ThreadRDTRead]-savePath：" + facePicPath);
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            } finally
                            {
                                if (fileOutputStream != null)
                                {
                                    try
                                    {
                                        fileOutputStream.close();
                                    } catch (Exception closeEx)
                                    {
                                        closeEx.printStackTrace();
                                    }
                                }
                            }

                            // The FaceInfo is added even if saving the picture failed, because
                            // write errors are caught above; checked starts false.
                            FaceInfo faceInfo = new FaceInfo();
                            faceInfo.setFamilarId(familiarId);
                            faceInfo.setFaceId(faceId);
                            faceInfo.setFilePicSize(filePicSize);
                            faceInfo.setFacePicName(facePicName);
                            faceInfo.setChecked(false);
                            faceInfos.add(faceInfo);

                            LogUtils.I(logTag, "[ThreadRDTRead]-familarID = " + familiarId + ", faceID = " + faceId
                                    + ", filePicSize = " + filePicSize
                                    + ", facePicName = " + facePicName);
                        }


                        // Every listener gets the same faceInfos list, which is empty when no
                        // record was parsed.
                        synchronized (camera.w())
                        {
                            for (int i = 0; i < camera.w().size(); i++)
                            {
                                if (i >= camera.w().size())
                                {
                                    break;
                                }
                                InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                                LogUtils.I(logTag, "[ThreadRDTRead]-listener = " + listener);
                                if (listener != null)
                                {
                                    setHeaderOk(RdtController.this, false);
                                    listener.onDownloadSuccess(faceInfos);
                                }
                            }
                        }
                    }
                }
            }

            // Reached after the finally block, so startReading can later create a new reader.
            readThread = null;

        }
    }

    /**
     * Upload线程 向RDT中写数据
     */
    public class UploadThread extends Thread
    {
        /**
         * Bytes handed to RDT_Write in full, with data.length as the count.
         */
        public byte[] data;

        public UploadThread(byte[] data)
        {
            this.data = data;
        }

        public void run()
        {
            // Thread.run with no Runnable target does nothing, so this call has no effect.
            super.run();
            // Without an open channel nothing is written and no listener is called.
            if (getRdtChannelId(RdtController.this) >= 0)
            {
                // The write result goes to each listener through onUploadResp before the field is
                // cleared.
                int result = RDTAPIs.RDT_Write(getRdtChannelId(RdtController.this), data, data.length);
                synchronized (camera.w())
                {
                    for (int i = 0; i < camera.w().size(); i++)
                    {
                        if (i >= camera.w().size())
                        {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.w().get(i);
                        LogUtils.I(logTag, "[ThreadRDTWrite]-listener = " + listener);
                        if (listener != null)
                        {
                            listener.onUploadResp(camera, result);
                        }
                    }
                }

                LogUtils.I(logTag, "上传结果：" + result);
            }
            // Cleared whether or not a write happened, which allows the next uploadData.
            uploadThread = null;
        }
    }

    /**
     * Names pooled threads DownloadThread; it takes effect only when downloadFile is the one that
     * creates the shared pool.
     */
    public class DownloadThreadFactory implements ThreadFactory
    {
        public Thread newThread(Runnable r)
        {
            Thread tDownloadThread = new Thread(r);
            tDownloadThread.setName("DownloadThread");
            return tDownloadThread;
        }
    }

    /**
     * 名字：getCamera<br/>
     * 描述：获取Camera对象<br/>
     */
    public static Camera getCamera(RdtController controller)
    {
        // These static getters read the controller's fields directly without any lock; of those
        // fields, only rdtChannelId is volatile.
        return controller.camera;
    }

    /**
     * 名字：getRdtChannelId<br/>
     * 描述：获取rdt频道ID<br/>
     */
    public static int getRdtChannelId(RdtController controller)
    {
        return controller.rdtChannelId;
    }

    /**
     * 名字：getFileSize<br/>
     * 描述：获取文件数据的长度<br/>
     */
    public static int getFileSize(RdtController controller)
    {
        return controller.fileSize;
    }

    /**
     * 名字：getRemainingBytes<br/>
     * 描述：获取剩余下载的字节数<br/>
     */
    public static int getRemainingBytes(RdtController controller)
    {
        return controller.remainingBytes;
    }

    /**
     * 名字：getTempBuffer<br/>
     * 描述：获取下载的所有数据<br/>
     */
    public static byte[] getTempBuffer(RdtController controller)
    {
        return controller.tempBuffer;
    }

    /**
     * 名字：getChunkSize<br/>
     * 描述：获取读数据的长度<br/>
     */
    public static int getChunkSize(RdtController controller)
    {
        return controller.chunkSize;
    }

    /**
     * 名字：getReadBuffer<br/>
     * 描述：获取下载的数据<br/>
     */
    public static byte[] getReadBuffer(RdtController controller)
    {
        return controller.readBuffer;
    }

    /**
     * 名字：getReadResult<br/>
     * 描述：获取读取的结果，大于0代表成功，小于0代表错误<br/>
     */
    public static int getReadResult(RdtController controller)
    {
        return controller.readResult;
    }

    /**
     * 名字：getDownloadResult<br/>
     * 描述：获取下载的结果，大于0代表成功，小于0代表错误<br/>
     */
    public static int getDownloadResult(RdtController controller)
    {
        return controller.downloadResult;
    }

    /**
     * 名字：getSavePath<br/>
     * 描述：获取文件数据下载保存路径<br/>
     */
    public static String getSavePath(RdtController controller)
    {
        return controller.savePath;
    }

    /**
     * 名字：isDownloading<br/>
     * 描述：获取是否正在下载<br/>
     */
    public static boolean isDownloading(RdtController controller)
    {
        return controller.downloading;
    }

    /**
     * 名字：getTimeout<br/>
     * 描述：获取下载超时时间<br/>
     */
    public static int getTimeout(RdtController controller)
    {
        return controller.timeout;
    }

    /**
     * 名字：getTotalSize<br/>
     * 描述：获取文件总大小<br/>
     */
    public static int getTotalSize(RdtController controller)
    {
        return controller.totalSize;
    }

    /**
     * 名字：getPendingBytes<br/>
     * 描述：获取下载剩余大小<br/>
     */
    public static int getPendingBytes(RdtController controller)
    {
        return controller.pendingBytes;
    }

    /**
     * 名字：getChunkBuffer<br/>
     * 描述：获取分片下载数据<br/>
     */
    public static byte[] getChunkBuffer(RdtController controller)
    {
        return controller.chunkBuffer;
    }

    /**
     * 名字：getFileBuffer<br/>
     * 描述：获取文件下载数据<br/>
     */
    public static byte[] getFileBuffer(RdtController controller)
    {
        return controller.fileBuffer;
    }

    /**
     * 名字：getOutputPath<br/>
     * 描述：获取文件下载的目标路径<br/>
     */
    public static String getOutputPath(RdtController controller)
    {
        return controller.outputPath;
    }

    /**
     * 名字：getChannel<br/>
     * 描述：获取下载频道（同Rdt_create中相应参数）<br/>
     */
    public static int getChannel(RdtController controller)
    {
        return controller.channel;
    }

    /**
     * 名字：isHeaderOk<br/>
     * 描述：返回是否收到正确的文件头<br/>
     */
    public static boolean isHeaderOk(RdtController controller)
    {
        return controller.headerOk;
    }

    /**
     * Each static setter stores the value into the given controller and returns that same value.
     */
    public static int setFileSize(RdtController controller, int fileSize)
    {
        controller.fileSize = fileSize;
        return fileSize;
    }

    public static int setRdtChannelId(RdtController controller, int rdtChannelId)
    {
        controller.rdtChannelId = rdtChannelId;
        return rdtChannelId;
    }

    public static int setRemainingBytes(RdtController controller, int remainingBytes)
    {
        controller.remainingBytes = remainingBytes;
        return remainingBytes;
    }

    public static int setReadResult(RdtController controller, int readResult)
    {
        controller.readResult = readResult;
        return readResult;
    }

    public static int setDownloadResult(RdtController controller, int downloadResult)
    {
        controller.downloadResult = downloadResult;
        return downloadResult;
    }

    public static int setPendingBytes(RdtController controller, int pendingBytes)
    {
        controller.pendingBytes = pendingBytes;
        return pendingBytes;
    }

    public static byte[] setTempBuffer(RdtController controller, byte[] tempBuffer)
    {
        controller.tempBuffer = tempBuffer;
        return tempBuffer;
    }

    public static byte[] setReadBuffer(RdtController controller, byte[] readBuffer)
    {
        controller.readBuffer = readBuffer;
        return readBuffer;
    }

    public static byte[] setChunkBuffer(RdtController controller, byte[] chunkBuffer)
    {
        controller.chunkBuffer = chunkBuffer;
        return chunkBuffer;
    }

    /**
     * Replaces the readThread field without starting or stopping any thread.
     */
    public static ReadThread setReadThread(RdtController controller, ReadThread readThread)
    {
        controller.readThread = readThread;
        return readThread;
    }

    public static boolean setHeaderOk(RdtController controller, boolean headerOk)
    {
        controller.headerOk = headerOk;
        return headerOk;
    }

    public static boolean setDownloading(RdtController controller, boolean downloading)
    {
        controller.downloading = downloading;
        return downloading;
    }

    public static UploadThread setUploadThread(RdtController controller, UploadThread uploadThread)
    {
        controller.uploadThread = uploadThread;
        return uploadThread;
    }

    public static DestroyThread setDestroyThread(RdtController controller, DestroyThread destroyThread)
    {
        controller.destroyThread = destroyThread;
        return destroyThread;
    }

    public static CreateExitThread setCreateExitThread(RdtController controller, CreateExitThread createExitThread)
    {
        controller.createExitThread = createExitThread;
        return createExitThread;
    }

}
