/*
 * Holds one IOTC device's connection settings and live stream state, and turns IOTC callbacks into
 * EventBus posts. Values come in three ways. The constructor copies a CameraBuilder's fields.
 * writeToParcel and CREATOR move a fixed, ordered list of fields across a Parcel. The two listener
 * objects handle session, frame and IO control callbacks. Those callbacks share mutable fields on
 * the enclosing instance, such as frameCount, codecType and the multi-part buffer, so each result
 * depends on earlier callbacks. Several accessors read or write a field under another name, so one
 * field can back two getters.
 */
package com.DalleNex.IOTC;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bridarex.baselib.util.LogUtils2;
import com.bridarex.baselib.util.SimFileUtils;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;

import util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import app.reminder.ActiveFlag;
import app.reminder.CountHolder;
import app.reminder.EnabledFlag;
import app.reminder.LabelHolder;
import app.reminder.OffsetHolder;
import app.reminder.StreamTypeEvent;
import app.reminder.TextWrapper;

import org.greenrobot.eventbus.EventBus;

/**
 * Camera subclass that holds one device's connection settings and stream state. It can be passed
 * through a Parcel, and its listeners turn IOTC callbacks into events posted on the EventBus.
 */
public class MyCamera extends Camera implements Parcelable {
    /**
     * Callback that receiveFrameInfo notifies when a report shows traffic. While it is null, that
     * notification is skipped. It is set through setFrameReceiveListener.
     */
    public FrameListener frameListener;
    /**
     * Last codec value read from frame extradata. It starts at 0, so the first nonzero value read
     * counts as a change and is posted.
     */
    public int codecType = 0;
    public static boolean enableDebug;
    public String uid;
    public String userName;
    public String password;
    public String deviceNickname;
    public String ipAddress;
    public String serverAddress;
    public String serverName;
    public String accessCode;
    public String deviceModel;
    public String hardwareVersion;
    public String firmwareVersion;
    public String deviceSerial;
    public String extraInfo;
    public String vendorInfo;
    public String deviceVersion;
    public String encryptionKey;
    public String authToken;
    public String sdCardPath;
    /**
     * Rebuilds a camera by reading values in exactly the order writeToParcel writes them. A change
     * to one list must be made in the other, or every later value lands in the wrong field.
     */
    public static final Creator<MyCamera> CREATOR = new Creator<MyCamera>() {
        @Override
        public MyCamera createFromParcel(Parcel in) {
            // Starts from an empty builder. Fields the Parcel does not carry, such as sdCardPath,
            // hardwareVersion, firmwareVersion and aiMode, stay null or 0 in the copy.
            MyCamera tmpCamera = new MyCamera(new CameraBuilder());
            tmpCamera.setUid(in.readString());
            tmpCamera.setUserName(in.readString());
            tmpCamera.setPassword(in.readString());
            tmpCamera.setDeviceNickname(in.readString());
            tmpCamera.setIpAddress(in.readString());
            tmpCamera.setVideoWidth(in.readInt());
            tmpCamera.setVideoHeight(in.readInt());
            tmpCamera.setServerAddress(in.readString());
            tmpCamera.setServerName(in.readString());
            tmpCamera.setOnlineStatus(in.readInt());
            tmpCamera.setAccessCode(in.readString());
            tmpCamera.setColorMode(in.readInt());
            tmpCamera.setSensorType(in.readInt());
            tmpCamera.setSessionCount(in.readInt());
            tmpCamera.setFrameRate(in.readInt());
            tmpCamera.setDeviceSerial(in.readString());
            // setExtraInfo and setVendorInfo turn a null read back into an empty string. A camera
            // written with null extraInfo therefore comes back with "" instead.
            tmpCamera.setExtraInfo(in.readString());
            tmpCamera.setVendorInfo(in.readString());
            tmpCamera.setDeviceVersion(in.readString());
            tmpCamera.setEncryptionKey(in.readString());
            tmpCamera.setAuthToken(in.readString());
            tmpCamera.setDeviceModel(in.readString());
            tmpCamera.setStoragePath(in.readString());
            tmpCamera.setAlarmConfig(in.readString());
            return tmpCamera;
        }

        @Override
        public MyCamera[] newArray(int size) {
            return new MyCamera[size];
        }
    };
    public String storagePath;
    public String alarmConfig;
    public String defaultQuality = "100";
    public String defaultFrameRate = "100";
    /**
     * Running frame total from the previous receiveFrameInfo call. The next call subtracts it to
     * get the frames received since then.
     */
    public int frameCount = 0;
    public int frameRate;
    public int videoWidth;
    public int videoHeight;

    /**
     * Compared with 3 in receiveFrameInfo and also returned by getDeviceType.
     */
    public int onlineStatus;
    /**
     * Written by both receiveSessionInfo and receiveChannelInfo, so it holds whichever of the two
     * reported last.
     */
    public int channelResultCode = 0;
    public int colorMode;
    public int sensorType;
    /**
     * Set true by receiveFrameData and not reset there. Only setFirstFrameReceived can put it back
     * to false.
     */
    public boolean firstFrameReceived;
    /**
     * Part count announced by the last accepted "start" message of type 817. It is 0 until one
     * arrives, and with 0 every numbered part fails the range check.
     */
    public int totalParts = 0;
    /**
     * Created on the first type-817 message. Keys are part numbers from 1, kept in ascending order
     * so that joining the values restores the message order.
     */
    public Map<Integer, String> partBuffer = null;
    public int sessionCount = 0;
    public int retryCount = 0;
    public int reconnectCount = 0;
    public int timeoutSeconds = 0;
    public int maxRetries = 0;
    public int batteryLevel = 0;
    public int streamCount = 0;
    public String pendingMessage = "";
    public String thumbnailPath;
    public int playState;

    public String getUid() {
        return uid;
    }

    public String getDeviceNickname() {
        return deviceNickname;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Never returns null; a null field reads as an empty string.
     */
    public String getVendorInfo() {
        return vendorInfo == null ? "" : vendorInfo;
    }

    /**
     * Follows the same null-to-empty rule as getVendorInfo.
     */
    public String getExtraInfo() {
        return extraInfo == null ? "" : extraInfo;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Copies each builder field in one pass. sessionCount is not in the builder and stays 0, and
     * colorMode arrives as -1 unless withColorMode was called.
     */
    public MyCamera(CameraBuilder cameraBuilder) {
        uid = cameraBuilder.uid;
        userName = cameraBuilder.userName;
        password = cameraBuilder.password;
        deviceNickname = cameraBuilder.deviceNickname;
        ipAddress = cameraBuilder.ipAddress;
        videoWidth = cameraBuilder.videoWidth;
        videoHeight = cameraBuilder.videoHeight;
        serverAddress = cameraBuilder.serverAddress;
        serverName = cameraBuilder.serverName;
        onlineStatus = cameraBuilder.onlineStatus;
        accessCode = cameraBuilder.accessCode;
        colorMode = cameraBuilder.colorMode;
        sensorType = cameraBuilder.sensorType;
        frameRate = cameraBuilder.frameRate;
        deviceSerial = cameraBuilder.deviceSerial;
        extraInfo = cameraBuilder.extraInfo;
        vendorInfo = cameraBuilder.vendorInfo;
        deviceVersion = cameraBuilder.deviceVersion;
        encryptionKey = cameraBuilder.encryptionKey;
        authToken = cameraBuilder.authToken;
        deviceModel = cameraBuilder.deviceModel;
        sdCardPath = cameraBuilder.sdCardPath;
        storagePath = cameraBuilder.storagePath;
        alarmConfig = cameraBuilder.alarmConfig;
    }

    /**
     * Replaces any earlier listener; passing null stops the onFrameReady calls.
     */
    public void setFrameReceiveListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Only forwards to the base Camera with the arguments unchanged.
     */
    @Override
    public void TK_setAudioSpeakFormats(int audioCodec, int sampleRate, int bitsPerSample, int channelCount, int frameSize) {
        super.TK_setAudioSpeakFormats(audioCodec, sampleRate, bitsPerSample, channelCount, frameSize);
    }

    /**
     * The call in receiveFrameInfo passes true when the new-frame count, bitrate and frame rate
     * add up to more than 0.
     */
    public interface FrameListener {
        public void onFrameReady(boolean isOk);
    }

    // IOTC session, channel, frame and IO control callbacks
   public InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {

        @Override
        public void retStartListen(Camera camera, int sid, Boolean isMobile) {}

        @Override
        public void retStartChannel(Camera camera, int avChannel, int resultCode) {}

        // Stores the result code, then posts it wrapped in a CountHolder.
        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
           MyCamera.this.channelResultCode = resultCode;
           LogUtils2.debugTagged("IOTCamera", "receiveSessionInfo --------- resultCode:" + resultCode);
           EventBus.getDefault().post(new CountHolder(MyCamera.this.channelResultCode));
        }

        // Takes the same steps as receiveSessionInfo, so subscribers get a CountHolder from either
        // source and cannot tell the two apart by type.
        @Override
        public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
            MyCamera.this.channelResultCode = resultCode;
            LogUtils2.debugTagged("IOTCamera", "receiveChannelInfo --------- resultCode:" + MyCamera.this.channelResultCode);
            EventBus.getDefault().post(new CountHolder(MyCamera.this.channelResultCode));
        }

       // Derives the frames received since the last report from the running total. Example:
       // frameCount 120 and totalFrameCount 145 give recvFPS 25, and frameCount becomes 145.
       @Override
       public void receiveFrameInfo(Camera camera, int channelId, long bitRate, int frameRate, int onlineNumber, int totalFrameCount, int incompleteFrameCount) {
           int recvFPS = totalFrameCount - MyCamera.this.frameCount;
           MyCamera.this.frameCount = totalFrameCount;
           // No new frames, a zero frame rate and onlineStatus 3 together post a sticky
           // OffsetHolder(1). EventBus keeps a sticky event for subscribers that register later.
           if (recvFPS == 0 && frameRate == 0 && MyCamera.this.onlineStatus == 3) {
               EventBus.getDefault().postSticky(new OffsetHolder(1));
           }
           // The sum mixes int and long, and one positive term with the others zero is enough.
           // Example: recvFPS 0, bitRate 0 and frameRate 15 give 15, which notifies.
           if (recvFPS + bitRate + frameRate > 0 && MyCamera.this.frameListener != null) {
               MyCamera.this.frameListener.onFrameReady(true);
           }
           LogUtils2.debugTagged("IOTCamera", "receiveFrameInfo --- mRecvFPS:" + recvFPS + "  mVideoFPS:" + frameRate + " mVideoBPS:" + bitRate + " mOnlineNm:" + onlineNumber + " mFrameCount:" + MyCamera.this.frameCount + " mIncompleteFrameCount:" + incompleteFrameCount);
       }

       // Decodes the payload as UTF-8 text. Type 817 feeds the multi-part reassembly, and any
       // other type is posted at once as a LabelHolder.
       @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // A 12-byte payload is dropped before decoding, whatever its type.
            if (data.length == 12) return;
            // trim strips leading and trailing characters up to the space character, NUL padding
            // included. A buffer of only padding becomes empty and is dropped on the next line.
            String msgBuffer = new String(data, StandardCharsets.UTF_8).trim();
            if (TextUtils.isEmpty(msgBuffer)) return;
                LogUtils2.debugTagged("IOTCamera", "receiveIOCtrlData :" + msgBuffer);
            // Multi-part payload: "start,<partCount>,<data>" first, then "<partIndex>,<data>"
            if (avIOCtrlMsgType == 817) {
                if (MyCamera.this.partBuffer == null) {
                    // The comparator is the natural Integer order, the same as a plain TreeMap
                    // gives.
                    MyCamera.this.partBuffer = new TreeMap<>(((o1, o2) -> o1.compareTo(o2)));
                }
                if (msgBuffer.startsWith("start")) {
                    // Only the first two fields are parsed. The data is cut from msgBuffer itself,
                    // so commas inside the data survive.
                    String[] split = msgBuffer.split(",");
                    if (split.length < 2) return;
                    int partCount;
                    try {
                        partCount = Integer.parseInt(split[1]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // A count below 1 or a non-numeric count ends the call without touching the
                    // buffer or totalParts.
                    if (partCount < 1) return;
                    String throwAwayHead = split[0] + "," + split[1] + ",";
                    // A new start discards any parts left from an unfinished message.
                    MyCamera.this.partBuffer.clear();
                    MyCamera.this.totalParts = partCount;
                    // Example: "start,3,abc" gives the head "start,3," and the data "abc", stored
                    // as part 1 with totalParts 3.
                    String data2 = msgBuffer.replace(throwAwayHead, "");
                    MyCamera.this.partBuffer.put(1, data2);
                    // A one-part message is complete at once, so it is posted and the buffer is
                    // emptied.
                    if (MyCamera.this.totalParts == 1) {
                        TextWrapper streamWrapper = new TextWrapper(data2);
                        EventBus.getDefault().post(streamWrapper);
                        MyCamera.this.partBuffer.clear();
                    }
                } else {
                    String[] partDescriptor = msgBuffer.split(",");
                    // A message made only of commas splits into an empty array, and this guard
                    // stops the index read below.
                    if (partDescriptor.length < 1) return;
                    String throwAwayPrefix = partDescriptor[0] + ",";
                    int seqNumber;
                    try {
                        seqNumber = Integer.parseInt(partDescriptor[0]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Parts outside 1..totalParts are ignored, so before any start all parts are
                    // dropped. A repeated part number overwrites the earlier text.
                    if (seqNumber < 1 || seqNumber > MyCamera.this.totalParts) return;
                    // Strips "2," from "2,def", leaving "def". A part with no comma, such as "3",
                    // fails startsWith and is stored whole.
                    String data2 = msgBuffer.startsWith(throwAwayPrefix) ? msgBuffer.substring(throwAwayPrefix.length()) : msgBuffer;
                    MyCamera.this.partBuffer.put(seqNumber, data2);
                    // Reaching the announced last part number triggers assembly in key order.
                    // Example: parts 1 "abc", 2 "def" and 3 "ghi" join to "abcdefghi".
                    if (MyCamera.this.totalParts == seqNumber) {
                        Iterator<Integer> iterator = MyCamera.this.partBuffer.keySet().iterator();
                        StringBuilder sb = new StringBuilder();
                        while (iterator.hasNext()) {
                            Integer partIndex = iterator.next();
                            String streamPart = MyCamera.this.partBuffer.get(partIndex);
                            sb.append(streamPart);
                        }
                        // The joined text is trimmed before posting. The buffer is then cleared so
                        // a later message does not reuse these parts.
                        TextWrapper streamWrapper = new TextWrapper(sb.toString().trim());
                        EventBus.getDefault().post(streamWrapper);
                        MyCamera.this.partBuffer.clear();
                    }
                }
            } else {
                LabelHolder labelHolder = new LabelHolder(msgBuffer);
                EventBus.getDefault().post(labelHolder);
            }
        }

        // Only logs; it changes no state and posts nothing.
        @Override
        public void debugSessionInfo(Camera camera, int resultCode) {
           LogUtils2.debugTagged("IOTCamera", "debugSessionInfo --------- resultCode:" + resultCode);
        }

        // Logs the message type, the size and the buffer decoded as UTF-8 text.
        @Override
        public void debugIOCtrlData(Camera camera, int channel, int avIOCtrlMsgType, int dataSize, byte[] buffer) {
           LogUtils2.debugTagged("IOTCamera", "debugIOCtrlData,avIOCtrlMsgType:" + avIOCtrlMsgType + "\nresult:" + dataSize + "\ndata:" + new String(buffer, StandardCharsets.UTF_8).trim());
        }

        @Override
        public void debugChannelInfo(Camera camera, int channel, int quality) {
            LogUtils2.debugTagged("IOTCamera", "debugChannelInfo --------- resultCode:" + quality);
        }

        // Reads an int starting at offset 16 of extradata with ByteUtils. It posts a
        // StreamTypeEvent only when that value differs from the stored codecType. The frame bytes
        // are not used here.
        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] data, int length, int codec, byte[] extradata, boolean isKeyFrame, int timestamp) {
            boolean isCodec = MyCamera.this.codecType != ByteUtils.bytesToInt(extradata, 16);
            if (isCodec) {
                MyCamera.this.codecType = ByteUtils.bytesToInt(extradata, 16);
                StreamTypeEvent streamTypeEvent = new StreamTypeEvent(MyCamera.this.codecType);
                EventBus.getDefault().post(streamTypeEvent);
            }
        }

       // Marks that a frame has arrived. Each frame with positive width and height posts
       // EnabledFlag(true) and ActiveFlag(true), not only the first such frame.
       @Override
       public void receiveFrameData(Camera camera, int channelId, int frameWidth, int frameHeight, boolean isKeyFrame) {
           LogUtils2.debugTagged("IOTCamera", "receiveFrameData --------- videoWidth:" + frameWidth + "    videoHeight:" + frameHeight + "    isIframe:" + isKeyFrame);
           if (!MyCamera.this.firstFrameReceived) {
               MyCamera.this.firstFrameReceived = true;
           }
           if (frameHeight > 0 && frameWidth > 0) {
               EnabledFlag frameEvent = new EnabledFlag(true);
               EventBus.getDefault().post(frameEvent);
               ActiveFlag audioEvent = new ActiveFlag(true);
               EventBus.getDefault().post(audioEvent);
           }
       }
    };

    // video data
    public InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
        @Override
        public void onRecvAudioData(Camera camera, int channelId, int dataSize, long timestamp, byte[] buffer) {
        }

        @Override
        public void onReceiveVideoData(Camera camera, int channelId, byte[] frameData, byte[] frameInfo, long timestamp, boolean isIframe) {
        }

        @Override
        public void onRecvVideoFrame(Camera camera, int channelId, int dataSize, long timestamp, boolean isIframe, byte[] buffer) {
        }
    };

    /**
     * Delegates to SimFileUtils.getThumbnail with the uid argument as given, not this camera's uid
     * field.
     */
    public String loadSimFile(Context context, int cam, String uid) {
        return SimFileUtils.getThumbnail(context, cam, uid);
    }

    /** The signal strength from the device status check (stored there by setHardwareVersion). */
    public String getWifiStrength() {
        return hardwareVersion;
    }

    /** The link quality from the same check (stored by setFirmwareVersion). */
    public String getWifiQuality() {
        return firmwareVersion;
    }

    /** The recording being written: its thumbnail goes with the same path. */
    public void setThumbnailPath(String recordingPath, Context context) {
        thumbnailPath = recordingPath;
    }

    /** The baby's nickname, kept where the builder puts it (deviceSerial). */
    public void setNickname(String nickname) {
        deviceSerial = nickname;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Stores an empty string in place of null, matching getExtraInfo.
     */
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo != null ? extraInfo : "";
    }

    public void setDeviceNickname(String deviceNickname) {
        this.deviceNickname = deviceNickname;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Stores an empty string in place of null, matching getVendorInfo.
     */
    public void setVendorInfo(String vendorInfo) {
        this.vendorInfo = vendorInfo != null ? vendorInfo : "";
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    /**
     * setNickname, setDeviceName and this setter all write deviceSerial, so the last call wins.
     */
    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setAlarmConfig(String alarmConfig) {
        this.alarmConfig = alarmConfig;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setFirstFrameReceived(boolean firstFrameReceived) {
        this.firstFrameReceived = firstFrameReceived;
    }

    public void setCodecType(int codecType) {
        this.codecType = codecType;
    }

    /**
     * Last result from receiveSessionInfo or receiveChannelInfo; it is 0 before either runs.
     */
    public int getChannelResultCode() {
        return channelResultCode;
    }

    public int getColorMode() {
        return colorMode;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getServerName() {
        return serverName;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getAlarmConfig() {
        return alarmConfig;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes values in the fixed order that createFromParcel reads back. hardwareVersion,
     * firmwareVersion, sdCardPath, aiMode, codecType and the stream counters are among the fields
     * left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(deviceNickname);
        dest.writeString(ipAddress);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeString(serverAddress);
        dest.writeString(serverName);
        dest.writeInt(onlineStatus);
        dest.writeString(accessCode);
        dest.writeInt(colorMode);
        dest.writeInt(sensorType);
        dest.writeInt(sessionCount);
        dest.writeInt(frameRate);
        dest.writeString(deviceSerial);
        dest.writeString(extraInfo);
        dest.writeString(vendorInfo);
        dest.writeString(deviceVersion);
        dest.writeString(encryptionKey);
        dest.writeString(authToken);
        dest.writeString(deviceModel);
        dest.writeString(storagePath);
        dest.writeString(alarmConfig);
    }


    /** AI mode the device last reported (babypro2 live tab); not parcelled. */
    public int aiMode;

    // The names babypro2's live tab reads; HomeBabyFragment's builder stores the device record in
    // these fields.
    public String getDeviceId() {
        return deviceNickname;
    }

    /**
     * Returns onlineStatus, the value receiveFrameInfo compares with 3.
     */
    public int getDeviceType() {
        return onlineStatus;
    }

    /**
     * Returns deviceSerial, the field that setNickname and setDeviceName also write.
     */
    public String getDeviceName() {
        return deviceSerial;
    }

    public void setDeviceName(String name) {
        deviceSerial = name;
    }

    /**
     * Returns sdCardPath, which writeToParcel does not write, so it is null on a camera rebuilt
     * from a Parcel.
     */
    public String getSerialNumber() {
        return sdCardPath;
    }

    public String getUserAccount() {
        return userName;
    }

    /**
     * Returns colorMode, which is -1 for a builder that never called withColorMode.
     */
    public int getPermissionStatus() {
        return colorMode;
    }

    /**
     * Returns frameRate, which setFrameRate, the builder and the Parcel also set.
     */
    public int getVoicePermission() {
        return frameRate;
    }

    public String getControlPermission() {
        return encryptionKey;
    }

    public String getPlaybackPermission() {
        return deviceVersion;
    }

    /**
     * Returns storagePath, the same value getStoragePath gives.
     */
    public String getPermissionSettings() {
        return storagePath;
    }

    public int getAiMode() {
        return aiMode;
    }

    public void setAiMode(int mode) {
        aiMode = mode;
    }

    /**
     * Writes deviceModel, so getDeviceModel returns this value and the Parcel carries it.
     */
    public void setPushSwitch(String pushSwitch) {
        deviceModel = pushSwitch;
    }

    /**
     * Mutable holder of constructor inputs. Each with method sets one field and returns the same
     * builder for chaining. Defaults are colorMode -1, frameRate 0, other ints 0 and strings null.
     */
    public static class CameraBuilder {
        public String uid;
        public String userName;
        public String password;
        public String deviceNickname;
        public String ipAddress;
        public int videoWidth;
        public int videoHeight;
        public String serverAddress;
        public String serverName;
        public int onlineStatus;
        public String accessCode;
        public int frameRate = 0;
        public String deviceSerial;
        public String extraInfo;
        public String vendorInfo;
        public String deviceVersion;
        public String encryptionKey;
        public String authToken;
        public String deviceModel;
        public String sdCardPath;
        public String storagePath;
        public String alarmConfig;
        public int colorMode = -1;
        public int sensorType;

        public CameraBuilder withUid(String uid) {
            this.uid = uid;
            return this;
        }

        public CameraBuilder withDeviceNickname(String deviceNickname) {
            this.deviceNickname = deviceNickname;
            return this;
        }

        public CameraBuilder withIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public CameraBuilder withVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        public CameraBuilder withVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        public CameraBuilder withUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public CameraBuilder withPassword(String password) {
            this.password = password;
            return this;
        }

        public CameraBuilder withServerAddress(String serverAddress) {
            this.serverAddress = serverAddress;
            return this;
        }

        public CameraBuilder withFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public CameraBuilder withVendorInfo(String vendorInfo) {
            this.vendorInfo = vendorInfo;
            return this;
        }

        public CameraBuilder withAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public CameraBuilder withColorMode(int colorMode) {
            this.colorMode = colorMode;
            return this;
        }

        public CameraBuilder withServerName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        /** The scene name is the access code slot (read back by getAccessCode on the settings pages). */
        public CameraBuilder withSceneName(String sceneName) {
            this.accessCode = sceneName;
            return this;
        }

        /**
         * Writes the same field as withSceneName, so whichever is called last wins.
         */
        public CameraBuilder withAccessCode(String accessCode) {
            this.accessCode = accessCode;
            return this;
        }

        public CameraBuilder withStoragePath(String storagePath) {
            this.storagePath = storagePath;
            return this;
        }

        public CameraBuilder withAlarmConfig(String alarmConfig) {
            this.alarmConfig = alarmConfig;
            return this;
        }

        public CameraBuilder withOnlineStatus(int onlineStatus) {
            this.onlineStatus = onlineStatus;
            return this;
        }

        public CameraBuilder withExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public CameraBuilder withDeviceVersion(String deviceVersion) {
            this.deviceVersion = deviceVersion;
            return this;
        }

        public CameraBuilder withEncryptionKey(String encryptionKey) {
            this.encryptionKey = encryptionKey;
            return this;
        }

        public CameraBuilder withDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public CameraBuilder withDeviceSerial(String deviceSerial) {
            this.deviceSerial = deviceSerial;
            return this;
        }

        public CameraBuilder withSensorType(int sensorType) {
            this.sensorType = sensorType;
            return this;
        }

        /**
         * Each call makes a new MyCamera from the current fields, and the builder can be changed
         * and reused afterwards.
         */
        public MyCamera build() {
            return new MyCamera(this);
        }

        /**
         * sdCardPath reaches the camera only through the builder, since MyCamera has no setter
         * that writes it.
         */
        public CameraBuilder withSdCardPath(String sdCardPath) {
            this.sdCardPath = sdCardPath;
            return this;
        }
    }
}
