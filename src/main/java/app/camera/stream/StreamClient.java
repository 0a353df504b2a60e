/*
 * Holds one device session and the camera channels opened on it, and routes the app's per-channel
 * operations to CameraCommands. connect stores the uid and credentials and runs a ConnectThread on
 * the pool. The session id and connected flag are held here and set through setSessionId and
 * setConnected; StartDeviceThread reads them to start a channel. Channels are created by
 * startStream and found by id through getChannel, and most per-channel calls do nothing for an id
 * with no channel, so startStream must come first. disconnect stops the connect thread and closes
 * the session on a fresh thread. The later methods are aliases over the same calls.
 */
package app.camera.stream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.view.TextureView;

import app.camera.CameraChannel;
import app.camera.CameraConfig;
import com.bridarex.baselib.util.TaskExecutor;
import logging.Logger;
import record.PlaybackManager;
import record.StreamManager;

import com.tutk.IOTC.IOTCAPIs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StreamClient extends BaseClient {
    /**
     * Read through isConnected(), which StartDeviceThread polls before starting a channel;
     * closeSession resets it to false.
     */
    public boolean connected;
    public String account;
    public boolean echoEnabled;
    /**
     * A synchronized list; iterating it from outside still needs a lock on the list itself under
     * the Collections.synchronizedList contract, and getDataListeners hands out this very list.
     */
    public final List<EventListener> dataListeners = Collections.synchronizedList(new ArrayList<>());
    public String nickname;
    public final List<Object> pendingObjects = Collections.synchronizedList(new ArrayList<>());
    public String password;
    /**
     * Runs each ConnectThread; disconnect removes the current one from it.
     */
    public final TaskExecutor threadPool = new TaskExecutor(4, 4, 3000L);
    public String uid;
    /**
     * -1 means no session. isSessionValid treats any value of 0 or more as open, and closeSession
     * sets it back to -1. Volatile, because closeSession writes it on its own thread while
     * StartDeviceThread reads it on another.
     */
    public volatile int sessionId = -1;
    public ConnectThread connectThread;
    /**
     * startStream adds a channel only when no entry has that id; getChannel returns the first
     * entry whose id matches.
     */
    public final List<CameraChannel> channels = Collections.synchronizedList(new ArrayList<>());
    public final boolean initialized;
    public final List<CameraDataCallback> statusListeners = Collections.synchronizedList(new ArrayList<>());

    public StreamClient() {
        initialized = true;
    }

    /**
     * Adds only if not already present, so registering the same listener twice leaves one entry.
     * Locking this makes the contains-then-add pair atomic against the other add and remove
     * methods here.
     */
    public void addDataListener(EventListener listener) {
        synchronized (this) {
            try {
                if (!this.dataListeners.contains(listener)) {
                    this.dataListeners.add(listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same no-duplicate rule as addDataListener; if contains throws, the callback is added anyway.
     */
    public void addStatusListener(CameraDataCallback callback) {
        synchronized (this) {
            boolean contains;
            try {
                contains = this.statusListeners.contains(callback);
            } catch (Exception e) {
                e.printStackTrace();
                contains = false;
            }
            if (!contains) {
                this.statusListeners.add(callback);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public void sendIOCtrlToChannel(int channelId, int type, byte[] data) {
        if (this.initialized) {
            CameraChannel device = getChannel(channelId);
            if (device != null) {
                CameraCommands.notifyStatus(device, type, data);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> sendIOCtrlToChannel"
        );
    }

    public void setChannelPaused(int channelId, boolean paused) {
        CameraChannel device = getChannel(channelId);
        if (device != null) {
            device.setFullscreen(paused);
        }
    }

    /**
     * Returns false for an unknown channel id; otherwise returns whatever
     * CameraCommands.saveSnapshot reports for this path and resource id.
     */
    public synchronized boolean setSnapshotByBitmap(int channelId, String filePath, int resId) {
        if (this.initialized) {
            CameraChannel dev = getChannel(channelId);
            return dev != null ? CameraCommands.saveSnapshot(dev, filePath, resId) : false;
        } else {
            Logger.error(
                    "IOTCamera",
                    "IOTC is not initialized ----->> setSnapshotByCurrentBitmap"
            );
            return false;
        }
    }

    /**
     * Binds the view to the first channel with this id. If startStream has not yet created that
     * channel, the view is dropped without notice, so call this after startStream.
     */
    public void setTextureView(TextureView view, int channelId) {
        Logger.debug("VideoMonitor", "setTextureView channel = " + channelId);
        synchronized (this.channels) {
            for (CameraChannel channel : this.channels) {
                if (channel.getChannelId() == channelId) {
                    channel.setSurface(view);
                    break;
                }
            }
        }
    }

    /**
     * Unknown channel ids are ignored; the context and scan callback are passed on to
     * CameraCommands.saveSnapshotAndScan.
     */
    public synchronized void takeSnapshot(Context ctx, int channelId, String filePath,
                             MediaScannerConnection.OnScanCompletedListener callback) {
        if (this.initialized) {
            CameraChannel dev = getChannel(channelId);
            if (dev != null) {
                CameraCommands.saveSnapshotAndScan(ctx, dev, filePath, callback);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> setSnapshot"
        );
    }

    public void setConnected(boolean status) {
        this.connected = status;
    }

    public void setSessionId(int id) {
        this.sessionId = id;
    }

    public static void setDebugLog(boolean enable, String tag) {
        CameraConfig.setDebug(enable, tag);
    }

    /**
     * Reuses an existing channel with this id, or else creates one and adds it; both paths call
     * CameraCommands.startCamera. Holding the list lock across the check and the add keeps two
     * concurrent startStream calls from adding the same id twice.
     */
    public void startStream(int channelId) {
        if (this.initialized) {
            synchronized (this.channels) {
                for (CameraChannel channel : this.channels) {
                    if (channel.getChannelId() == channelId) {
                        CameraCommands.startCamera(channel, this);
                        return;
                    }
                }
                CameraChannel newChannel = new CameraChannel(this, channelId);
                this.channels.add(newChannel);
                CameraCommands.startCamera(newChannel, this);
            }
            return;
        }
        Logger.error("IOTCamera", "IOTC is not initialized ----->> start");
    }

    /**
     * Forwards the byte range and overwrite flag to CameraCommands.startDownload; nothing happens
     * for an unknown channel.
     */
    public synchronized void startDownloadEvent(int channelId, String filePath, int startPos,
                                    int endPos, boolean overwrite,
                                    DownloadListener callback) {
        if (this.initialized) {
            CameraChannel dev = getChannel(channelId);
            if (dev != null) {
                CameraCommands.startDownload(dev, this, filePath, startPos, endPos, overwrite, callback);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> startDownloadEvent"
        );
    }

    /**
     * Unknown channel ids are ignored; startTime is passed through as a long.
     */
    public synchronized void startRecording(String path, boolean writeM4v, boolean enableVR,
                                int channelId, long startTime,
                                PlaybackListener callback) {
        if (this.initialized) {
            CameraChannel dev = getChannel(channelId);
            if (dev != null) {
                CameraCommands.startRecording(dev, path, writeM4v, enableVR, startTime, callback);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> startRecordingForChannel"
        );
    }

    public void startShow(int channelId, boolean runDecode, boolean runSoftwareDecode,
                          boolean fullScreen) {
        if (this.initialized) {
            startShowThread(channelId, runDecode, runSoftwareDecode, fullScreen, false, false);
        } else {
            Logger.error(
                    "IOTCamera",
                    "IOTC is not initialized ----->> startShow"
            );
        }
    }

    /**
     * Starts video for an existing channel through CameraCommands.startVideo with the fullScreen
     * flag; startShow always passes false for both the YUV and RGB flags.
     */
    public final void startShowThread(int channelId, boolean runDecode, boolean runSoftwareDecode,
                                 boolean fullScreen, boolean isGetYUV, boolean isGetRGB) {
        Logger.debug(
                "IOTCamera",
                "[startShowThread]-runSoftwareDecode = " + runSoftwareDecode + ", isGetYUV = " + isGetYUV + ", isGetRGB = " + isGetRGB
        );
        CameraChannel localCameraChannel = getChannel(channelId);
        if (localCameraChannel != null) {
            CameraCommands.startVideo(localCameraChannel, this, fullScreen);
        }
    }

    /**
     * enable and sampleRate go to CameraCommands.startSoundToDevice together with this client.
     */
    public synchronized void startSoundToDevice(int channelId, boolean enable, int sampleRate) {
        if (this.initialized) {
            CameraChannel device = getChannel(channelId);
            if (device != null) {
                CameraCommands.startSoundToDevice(device, this, enable, sampleRate);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> startSoundToDevice"
        );
    }

    /**
     * Uses a default sample rate of 16000 and goes through startSoundToPhoneWithRate.
     */
    public synchronized void startSoundToPhone(int channelId, boolean enable) {
        if (this.initialized) {
            startSoundToPhoneWithRate(channelId, enable, 16000);
        } else {
            Logger.error(
                    "IOTCamera",
                    "IOTC is not initialized ----->> startSoundToPhone"
            );
        }
    }

    public synchronized void startSoundToPhoneWithRate(int channelId, boolean enable, int sampleRate) {
        if (this.initialized) {
            CameraChannel device = getChannel(channelId);
            if (device != null) {
                CameraCommands.startSoundToPhone(device, enable, sampleRate);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> startSoundToPhone"
        );
    }

    /**
     * Releases and stops each channel, then empties the list, so every id must be started again
     * with startStream before per-channel calls take effect. The list lock is held for the whole
     * loop.
     */
    public synchronized void stopAll() {
        if (this.initialized) {
            synchronized (this.channels) {
                for (CameraChannel channel : this.channels) {
                    channel.release();
                    CameraCommands.stopCamera(channel);
                    Logger.error("IOTCamera", "[stop]-remove channel = " + channel);
                }
                this.channels.clear();
                return;
            }
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> stop"
        );
    }

    public synchronized void stopDownloadEvent(int channelId) {
        if (this.initialized) {
            CameraChannel dev = getChannel(channelId);
            if (dev != null) {
                CameraCommands.stopDownload(dev);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> stopDownloadEvent"
        );
    }

    /**
     * For a known channel, stops its audio through CameraCommands, then stops the StreamManager
     * and PlaybackManager instances; an unknown id changes nothing.
     */
    public synchronized boolean stopRecording(int channelId) {
        if (this.initialized) {
            CameraChannel dev = getChannel(channelId);
            if (dev != null) {
                CameraCommands.stopAudio(dev);
                // No more frames go to the file; closing it finishes it.
                StreamManager.getInstance().stop();
                PlaybackManager.getInstance().stop();
            }
            return false;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> stopRecording"
        );
        return false;
    }

    /**
     * Stops video on every channel but, unlike stopAll, keeps the channels in the list, so
     * startShow can be called again without startStream.
     */
    public synchronized void stopAllShow() {
        if (this.initialized) {
            synchronized (this.channels) {
                for (CameraChannel channel : this.channels) {
                    CameraCommands.stopVideo(channel);
                }
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> stopShow"
        );
    }

    public synchronized void stopShow(int channelId) {
        if (this.initialized) {
            CameraChannel device = getChannel(channelId);
            if (device != null) {
                CameraCommands.stopVideo(device);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> stopShow"
        );
    }

    public synchronized void stopSoundToDevice(int channelId) {
        if (this.initialized) {
            CameraChannel device = getChannel(channelId);
            if (device != null) {
                CameraCommands.stopSoundToDevice(device);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> stopSoundToDevice"
        );
    }

    public synchronized void stopSoundToPhone(int channelId) {
        if (this.initialized) {
            CameraChannel dev = getChannel(channelId);
            if (dev != null) {
                CameraCommands.stopSoundToPhone(dev);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> stopSoundToPhone"
        );
    }

    public void removeDataListener(EventListener callback) {
        synchronized (this) {
            try {
                this.dataListeners.remove(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks membership first and removes only when present; if contains throws, the callback is
     * treated as absent.
     */
    public void removeStatusListener(CameraDataCallback callback) {
        synchronized (this) {
            boolean contains;
            try {
                contains = this.statusListeners.contains(callback);
            } catch (Exception e) {
                e.printStackTrace();
                contains = false;
            }
            if (contains) {
                this.statusListeners.remove(callback);
            }
        }
    }

    /**
     * Cancels the channel's download through CameraCommands.cancelDownload; the channel itself
     * stays in the list.
     */
    public void stopChannel(int channelId) {
        if (this.initialized) {
            CameraChannel dev = getChannel(channelId);
            if (dev != null) {
                CameraCommands.cancelDownload(dev);
                return;
            }
            return;
        }
        Logger.error(
                "IOTCamera",
                "IOTC is not initialized ----->> stopDownloadEvent"
        );
    }

    public void connect(String uid, String account, String password) {
        connectWithName(uid, account, password, "");
    }

    /**
     * Overwrites the stored uid and credentials on each call, but keeps the previous nickname when
     * name is null or empty. Each call makes a new ConnectThread and queues it on the pool, and
     * only the latest one is kept in connectThread, so disconnect can interrupt only that one.
     */
    public void connectWithName(String uid, String account, String password, String name) {
        Logger.debug("IOTCamera", "---- connect -----");
        if (!this.initialized) {
            Logger.error("IOTCamera", "IOTC is not initialized ----->> connect");
            return;
        }
        this.uid = uid;
        this.account = account;
        this.password = password;
        if (!TextUtils.isEmpty(name)) {
            this.nickname = name;
        }
        this.connectThread = new ConnectThread(this);
        this.threadPool.execute(this.connectThread);
    }

    /**
     * Closes the session on a new thread, so the caller returns before the native stop and close
     * calls finish.
     */
    public final void deInitialize() {
        Logger.debug("IOTCamera", "---- deInitialize -----");
        new Thread(() -> closeSession()).start();
    }

    /**
     * Interrupts the current connect thread and removes it from the pool queue before closing the
     * session; channels are not stopped here.
     */
    public void disconnect() {
        Logger.debug("IOTCamera", "---- disconnect -----");
        if (!this.initialized) {
            Logger.error("IOTCamera", "IOTC is not initialized ----->> disconnect");
            return;
        }
        if (this.connectThread != null) {
            this.connectThread.interrupt();
            this.threadPool.remove(this.connectThread);
        }
        deInitialize();
    }

    /**
     * Only stores the flag that isEchoEnabled returns; nothing is sent to a device here.
     */
    public void enableEcho(boolean enable) {
        if (this.initialized) {
            this.echoEnabled = enable;
        } else {
            Logger.error(
                    "IOTCamera",
                    "IOTC is not initialized ----->> enableEcho"
            );
        }
    }

    /**
     * Linear scan under the list lock that returns the first channel with this id, or null. Every
     * per-channel method above that calls it uses that null to detect an unknown id.
     */
    public CameraChannel getChannel(int channelId) {
        synchronized (this.channels) {
            for (CameraChannel channel : this.channels) {
                if (channelId == channel.getChannelId()) {
                    return channel;
                }
            }
            return null;
        }
    }

    /**
     * The nickname, uid, account and password getters return an empty string instead of null, so
     * StartDeviceThread never copies a null credential into its start config.
     */
    public String getNickname() {
        return this.nickname == null ? "" : this.nickname;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<EventListener> getDataListeners() {
        return this.dataListeners;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public List<CameraDataCallback> getStatusListeners() {
        return this.statusListeners;
    }

    public String getUid() {
        return this.uid == null ? "" : this.uid;
    }

    public String getAccount() {
        return this.account == null ? "" : this.account;
    }

    public String getPassword() {
        return this.password == null ? "" : this.password;
    }

    /**
     * Reports the channel's recording flag, which StartDeviceThread sets after a successful start;
     * false for an unknown id.
     */
    public boolean isChannelConnected(int channelId) {
        CameraChannel channel = getChannel(channelId);
        return channel == null ? false : channel.isRecordingEnabled();
    }

    public boolean isEchoEnabled() {
        return this.echoEnabled;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isSessionValid() {
        return this.sessionId >= 0;
    }

    /**
     * Does nothing when no session is open. Otherwise it stops the connect for this session id,
     * logs the result, closes the session, then marks the client as having no session and not
     * connected, so a second call returns at once.
     */
    public final void closeSession() {
        if (this.sessionId < 0) {
            return;
        }
        int connectStopResult = IOTCAPIs.IOTC_Connect_Stop_BySID(this.sessionId);
        Locale locale = Locale.getDefault();
        Object[] objArr = new Object[2];
        objArr[0] = this.sessionId;
        objArr[1] = connectStopResult;
        Logger.debug("IOTCamera", String.format(locale, "IOTC_Connect_Stop_BySID sid=[%d]ret=[%d]", objArr));
        IOTCAPIs.IOTC_Session_Close(this.sessionId);
        Logger.debug("IOTCamera", "IOTC_Session_Close OK\n");
        this.sessionId = -1;
        Logger.debug("IOTCamera", "StreamClient exit...\n");
        this.connected = false;
    }
    // The names babypro2's live tab and message tab call the same work by.
    public void sendIOCtrl(int channelId, int type, byte[] data) {
        sendIOCtrlToChannel(channelId, type, data);
    }

    public void addListener(CameraDataCallback callback) {
        addStatusListener(callback);
    }

    public void removeListener(CameraDataCallback callback) {
        removeStatusListener(callback);
    }

    public void registerCallback(CameraDataCallback callback) {
        addStatusListener(callback);
    }

    public void unregisterCallback(CameraDataCallback callback) {
        removeStatusListener(callback);
    }

    public void registerEventListener(EventListener listener) {
        addDataListener(listener);
    }

    public void unregisterEventListener(EventListener listener) {
        removeDataListener(listener);
    }

    /**
     * startTime widens from int to long here.
     */
    public void startRecord(String path, boolean writeM4v, boolean enableVR, int channelId, int startTime,
                            PlaybackListener callback) {
        startRecording(path, writeM4v, enableVR, channelId, startTime, callback);
    }

    public boolean stopRecord(int channelId) {
        return stopRecording(channelId);
    }

    public void startListen(int channelId, boolean enable) {
        startSoundToPhone(channelId, enable);
    }

    public void stopListen(int channelId) {
        stopSoundToPhone(channelId);
    }

    /** Muted: the phone stops playing the channel's sound; unmuted: it plays it again. */
    public void setMute(int channelId, boolean mute) {
        setListening(channelId, !mute);
    }

    public void startChannel(int channelId) {
        startStream(channelId);
    }

    public void startAvStream(int channelId, boolean runDecode, boolean runSoftwareDecode, boolean fullScreen) {
        startShow(channelId, runDecode, runSoftwareDecode, fullScreen);
    }

    public void stopAvStream(int channelId) {
        stopShow(channelId);
    }

    public void stopAllChannels() {
        stopAll();
    }

    /** Drops every listener; the session itself is closed by disconnect. */
    public void release() {
        dataListeners.clear();
        statusListeners.clear();
    }

    /**
     * true starts listening with the default 16000 rate through startSoundToPhone; false stops it.
     */
    public void setListening(int channelId, boolean listening) {
        if (listening) {
            startSoundToPhone(channelId, true);
        } else {
            stopSoundToPhone(channelId);
        }
    }

    /**
     * Sets the echo flag only; it does not start or stop speaking on any channel.
     */
    public void setSpeakEnabled(boolean enable) {
        enableEcho(enable);
    }

    public void startSpeaking(int channelId, boolean enable, int sampleRate) {
        startSoundToDevice(channelId, enable, sampleRate);
    }

    public void stopSpeaking(int channelId) {
        stopSoundToDevice(channelId);
    }

    public void snapshot(Context ctx, int channelId, String filePath,
                         MediaScannerConnection.OnScanCompletedListener callback) {
        takeSnapshot(ctx, channelId, filePath, callback);
    }

    public boolean saveSnapshot(int channelId, String filePath, int resId) {
        return setSnapshotByBitmap(channelId, filePath, resId);
    }

    public static void setLogEnabled(boolean enable, String tag) {
        setDebugLog(enable, tag);
    }
}
