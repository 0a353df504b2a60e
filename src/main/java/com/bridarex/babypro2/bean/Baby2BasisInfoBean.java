/*
 * Holds a device's reported status and settings as one flat set of String fields plus three int
 * playback counters, written through plain setters and read through getters. Most String getters
 * turn a null field into an empty string, so callers can compare or display values without null
 * checks. getTEMPERATURE_UNIT falls back to "0" instead, and five String getters (ASLEEP_MUTE,
 * CurAIMode, MUSIC_APPEASING, mp3_name, SNAP_BABY) return the raw field, which may be null.
 * getVolume is the one getter that writes back to its field, normalising the stored text on each
 * read. Nothing parses or checks formats, so every value stays text until a caller converts it.
 */
package com.bridarex.babypro2.bean;

import android.text.TextUtils;

/**
 * No constructor is declared, so the implicit no-argument one creates an instance with every
 * String field null and the three int fields at -10000.
 */
public class Baby2BasisInfoBean {
    /**
     * Fields stay null until their setter runs. The getters below, not the fields, decide what an
     * absent value looks like to callers.
     */
    private String CUR_ALBUM;//专辑名
    private String CUR_MUSIC;//歌名
    private String PLAYTIME;//播放时间
    private String CUR_PLAYID;//正在播放的ID
    private String album_id;
    private String play_id;
    private String mp3_name;
    private String MusicState;//音乐播放的状态 1播放中  0未在播放
    /**
     * The int fields start at -10000 rather than 0, so getMp3_state returns -10000 until
     * setMp3_state is called, and a caller can tell "never set" apart from a real 0.
     */
    private int mp3_state = -10000;
    /**
     * Same -10000 start value as mp3_state, so a duration of 0 passed to the setter stays
     * distinguishable from no duration at all.
     */
    private int mp3_full_sec = -10000;
    /**
     * Same -10000 start value. Dividing it by mp3_full_sec while both are still -10000 gives 1 in
     * int arithmetic, not 0, so a progress calculation sees a finished track.
     */
    private int mp3_current_sec = -10000;

    private String BETA;

    private String success;
    private String faceid;

    /**
     * This is the only field whose getter rewrites it; getVolume truncates the text at the first
     * dot and stores "0" for null or empty.
     */
    private String Volume;//声音大小

    private String LUMI;//亮度

    private String TEMPERATURE;//温度
    private String TEMPERATURE_UNIT;//温度类型，为空时按 "0" 返回
    private String HUMIDITY;

    private String WIFI_SIGNAL;//wifi信号

    private String BATTERY;//电量

    private String LED;

    private String TEMP_NOTIFY;//温度是否提醒（通知）
    private String MOVING_NOTIFY;

    private String DANGER;

    private String DEFE;

    private String FrameSendResult;
    private String BetaDownloadResult;

    private String RESP_TYPE;

    private String CurAIMode;//AI 设置

    private String AIBOX;
    private String REQUEST_CMD;
    private String RESULT;
    private String SLEEP_NOTIFY;//睡眠是否通知
    private String SLEEP_REPORT;//睡眠报告
    private String ASLEEP_MUTE;//睡眠静音
    private String AUDIO;
    private String MUSIC_APPEASING;
    private String APPEASE;
    private String APPEASE_NOTIFY;// 抚慰是否通知
    private String FENCE_NOTIFY;// 围栏是否通知
    private String YSGN;
    private String NOTIFY_TIME;
    private String GROWTH_NOTIFY;
    private String BLOCK_NOTIFY;//阻塞是否通知
    private String DISABLE_NOTIFY;
    private String STATE;//状态
    private String MAC_ADDR;
    private String IP_ADDR;
    private String VER;// 版本
    private String WIFI_SSID;// wifi名称
    private String FIRMWARE;// 固件版本
    private String LOGO;// logo
    private String PT;
    private String RTSP_ADDR;
    private String NIGHT_SNAP;// 夜拍
    private String SD_STATE;// SD卡状态
    private String BufUsageRate;//buffer使用率
    private String FV;
    private String SLEEP_TRACKING;
    private String FENCE;// 围栏
    private String DANGER_DISPLAY;
    private String FENCE_DISPLAY;
    private String SLEEP_TRACK_SENSE;
    private String SNAPSHOT;
    private String FENCEDET_TIME;
    private String CRY_DETECT_SENSE;// 哭醒灵敏度
    private String CRYDET_TIME;
    private String FENCEDET_SENSE;
    private String MOS_ENABLE;
    private String FENCE_ACTIVITY;// 活动区域
    private String CALIBTIME;
    private String DANGER_ACTIVITY;
    private String CLOSE_AI;
    private String CRY_APPEASE;// 哭泣安抚
    private String MOS_SET;
    private String DEVID;
    private String BLOCK;
    private String CONT;
    private String BREATHING_LED;
    private String NightLamp;
    /**
     * Music0 to Music5 are six separate slots, each with its own getter and setter; nothing groups
     * them, so a caller wanting all of them reads each in turn.
     */
    private String Music0;//音乐列表
    private String Music1;
    private String Music2;
    private String Music3;
    private String Music4;
    private String Music5;
    private String RES;
    private String ParlorWorkTime;
    private String FM_MODE;
    private String BabyAppearNotify;
    private String CAMERA_MODEL;//摄像头属性
    private String FORMAT_SDCARD;
    private String SPEAKER;//扬声器
    private String SNAP_BABY;
    private String SATU;
    private String SET_ENCODE_H265;
    private String END_PLAYTIME;//播放时间
    private String START_TIME;//起始时间
    private String END_TIME;//结束时间
    private String RECORDTIME;//录制时间
    private String TimeZone;//时区
    private String BE;

    private String FH;
    private String FC;

    /**
     * This is the pattern for most getters here: a null field reads as "", so a value that was
     * never set and one explicitly set to "" look the same to callers.
     */
    public String getAIBOX() {
        return AIBOX == null ? "" : AIBOX;
    }

    public String getAPPEASE() {
        return APPEASE == null ? "" : APPEASE;
    }

    public String getAPPEASE_NOTIFY() {
        return APPEASE_NOTIFY == null ? "" : APPEASE_NOTIFY;
    }

    /**
     * Unlike its neighbours, this returns the field as is, so it yields null when ASLEEP_MUTE was
     * never set; callers must null-check before calling methods on the result.
     */
    public String getASLEEP_MUTE() {
        return ASLEEP_MUTE;
    }

    public String getAUDIO() {
        return AUDIO == null ? "" : AUDIO;
    }

    public String getAlbum_id() {
        return album_id == null ? "" : album_id;
    }

    public String getBATTERY() {
        return BATTERY == null ? "" : BATTERY;
    }

    public String getBE() {
        return BE == null ? "" : BE;
    }

    public String getBETA() {
        return BETA == null ? "" : BETA;
    }

    public String getBLOCK() {
        return BLOCK == null ? "" : BLOCK;
    }

    public String getBLOCK_NOTIFY() {
        return BLOCK_NOTIFY == null ? "" : BLOCK_NOTIFY;
    }

    public String getBREATHING_LED() {
        return BREATHING_LED == null ? "" : BREATHING_LED;
    }

    public String getBabyAppearNotify() {
        return BabyAppearNotify == null ? "" : BabyAppearNotify;
    }


    /**
     * Reads the same MUSIC_APPEASING field as getMUSIC_APPEASING. The two differ only when the
     * field is null: this one returns "" and the other returns null.
     */
    public String getBaby_MUSIC_APPEASING() {
        return MUSIC_APPEASING == null ? "" : MUSIC_APPEASING;
    }

    public String getBetaDownloadResult() {
        return BetaDownloadResult == null ? "" : BetaDownloadResult;
    }

    public String getBufUsageRate() {
        return BufUsageRate == null ? "" : BufUsageRate;
    }

    public String getCALIBTIME() {
        return CALIBTIME == null ? "" : CALIBTIME;
    }

    public String getCAMERA_MODEL() {
        return CAMERA_MODEL == null ? "" : CAMERA_MODEL;
    }

    public String getCLOSE_AI() {
        return CLOSE_AI == null ? "" : CLOSE_AI;
    }

    public String getCONT() {
        return CONT == null ? "" : CONT;
    }

    public String getCRYDET_TIME() {
        return CRYDET_TIME == null ? "" : CRYDET_TIME;
    }

    public String getCRY_APPEASE() {
        return CRY_APPEASE == null ? "" : CRY_APPEASE;
    }

    public String getCRY_DETECT_SENSE() {
        return CRY_DETECT_SENSE == null ? "" : CRY_DETECT_SENSE;
    }

    public String getCUR_ALBUM() {
        return CUR_ALBUM == null ? "" : CUR_ALBUM;
    }

    public String getCUR_MUSIC() {
        return CUR_MUSIC == null ? "" : CUR_MUSIC;
    }

    public String getCUR_PLAYID() {
        return CUR_PLAYID == null ? "" : CUR_PLAYID;
    }

    /**
     * Returns the raw field, so the result is null when unset, unlike most getters here.
     */
    public String getCurAIMode() {
        return CurAIMode;
    }

    public String getDANGER() {
        return DANGER == null ? "" : DANGER;
    }

    public String getDANGER_ACTIVITY() {
        return DANGER_ACTIVITY == null ? "" : DANGER_ACTIVITY;
    }

    public String getDANGER_DISPLAY() {
        return DANGER_DISPLAY == null ? "" : DANGER_DISPLAY;
    }

    public String getDEFE() {
        return DEFE == null ? "" : DEFE;
    }

    public String getDEVID() {
        return DEVID == null ? "" : DEVID;
    }

    public String getDISABLE_NOTIFY() {
        return DISABLE_NOTIFY == null ? "" : DISABLE_NOTIFY;
    }

    public String getEND_PLAYTIME() {
        return END_PLAYTIME == null ? "" : END_PLAYTIME;
    }

    public String getEND_TIME() {
        return END_TIME == null ? "" : END_TIME;
    }

    public String getFC() {
        return FC == null ? "" : FC;
    }

    public String getFENCE() {
        return FENCE == null ? "" : FENCE;
    }

    public String getFENCEDET_SENSE() {
        return FENCEDET_SENSE == null ? "" : FENCEDET_SENSE;
    }

    public String getFENCEDET_TIME() {
        return FENCEDET_TIME == null ? "" : FENCEDET_TIME;
    }

    public String getFENCE_ACTIVITY() {
        return FENCE_ACTIVITY == null ? "" : FENCE_ACTIVITY;
    }

    public String getFENCE_DISPLAY() {
        return FENCE_DISPLAY == null ? "" : FENCE_DISPLAY;
    }

    public String getFENCE_NOTIFY() {
        return FENCE_NOTIFY == null ? "" : FENCE_NOTIFY;
    }

    public String getFH() {
        return FH == null ? "" : FH;
    }

    public String getFIRMWARE() {
        return FIRMWARE == null ? "" : FIRMWARE;
    }

    public String getFM_MODE() {
        return FM_MODE == null ? "" : FM_MODE;
    }

    public String getFORMAT_SDCARD() {
        return FORMAT_SDCARD == null ? "" : FORMAT_SDCARD;
    }

    public String getFV() {
        return FV == null ? "" : FV;
    }

    public String getFaceid() {
        return faceid == null ? "" : faceid;
    }

    public String getFrameSendResult() {
        return FrameSendResult == null ? "" : FrameSendResult;
    }

    public String getGROWTH_NOTIFY() {
        return GROWTH_NOTIFY == null ? "" : GROWTH_NOTIFY;
    }

    public String getHUMIDITY() {
        return HUMIDITY == null ? "" : HUMIDITY;
    }

    public String getIP_ADDR() {
        return IP_ADDR == null ? "" : IP_ADDR;
    }

    public String getLED() {
        return LED == null ? "" : LED;
    }

    public String getLOGO() {
        return LOGO == null ? "" : LOGO;
    }

    public String getLUMI() {
        return LUMI == null ? "" : LUMI;
    }

    public String getMAC_ADDR() {
        return MAC_ADDR == null ? "" : MAC_ADDR;
    }

    public String getMOS_ENABLE() {
        return MOS_ENABLE == null ? "" : MOS_ENABLE;
    }

    public String getMOS_SET() {
        return MOS_SET == null ? "" : MOS_SET;
    }

    public String getMOVING_NOTIFY() {
        return MOVING_NOTIFY == null ? "" : MOVING_NOTIFY;
    }

    /**
     * Raw read of MUSIC_APPEASING that returns null when unset; getBaby_MUSIC_APPEASING gives the
     * null-safe form of the same value.
     */
    public String getMUSIC_APPEASING() {
        return MUSIC_APPEASING;
    }

    /**
     * Returns -10000 until setMp3_current_sec is called, following the field's start value.
     */
    public int getMp3_current_sec() {
        return mp3_current_sec;
    }

    public int getMp3_full_sec() {
        return mp3_full_sec;
    }

    /**
     * Returns the raw name, which is null if setMp3_name never ran or was given null.
     */
    public String getMp3_name() {
        return mp3_name;
    }

    /**
     * Returns -10000 until set; any other number comes only from setMp3_state.
     */
    public int getMp3_state() {
        return mp3_state;
    }

    /**
     * Each Music getter maps null to "" on its own, so an empty result from one slot says nothing
     * about whether later slots are filled.
     */
    public String getMusic0() {
        return Music0 == null ? "" : Music0;
    }

    public String getMusic1() {
        return Music1 == null ? "" : Music1;
    }

    public String getMusic2() {
        return Music2 == null ? "" : Music2;
    }

    public String getMusic3() {
        return Music3 == null ? "" : Music3;
    }

    public String getMusic4() {
        return Music4 == null ? "" : Music4;
    }

    public String getMusic5() {
        return Music5 == null ? "" : Music5;
    }

    /**
     * An unset state reads as "", which equals neither "1" nor "0". A caller testing equals("1")
     * treats it as not playing, while one testing equals("0") treats it as not stopped either.
     */
    public String getMusicState() {
        return MusicState == null ? "" : MusicState;
    }

    public String getNIGHT_SNAP() {
        return NIGHT_SNAP == null ? "" : NIGHT_SNAP;
    }

    public String getNOTIFY_TIME() {
        return NOTIFY_TIME == null ? "" : NOTIFY_TIME;
    }

    public String getNightLamp() {
        return NightLamp == null ? "" : NightLamp;
    }

    public String getPLAYTIME() {
        return PLAYTIME == null ? "" : PLAYTIME;
    }

    public String getPT() {
        return PT == null ? "" : PT;
    }

    public String getParlorWorkTime() {
        return ParlorWorkTime == null ? "" : ParlorWorkTime;
    }

    public String getPlay_id() {
        return play_id == null ? "" : play_id;
    }

    public String getRECORDTIME() {
        return RECORDTIME == null ? "" : RECORDTIME;
    }

    public String getREQUEST_CMD() {
        return REQUEST_CMD == null ? "" : REQUEST_CMD;
    }

    public String getRES() {
        return RES == null ? "" : RES;
    }

    public String getRESP_TYPE() {
        return RESP_TYPE == null ? "" : RESP_TYPE;
    }

    public String getRESULT() {
        return RESULT == null ? "" : RESULT;
    }

    public String getRTSP_ADDR() {
        return RTSP_ADDR == null ? "" : RTSP_ADDR;
    }

    public String getSATU() {
        return SATU == null ? "" : SATU;
    }

    public String getSD_STATE() {
        return SD_STATE == null ? "" : SD_STATE;
    }

    public String getSET_ENCODE_H265() {
        return SET_ENCODE_H265 == null ? "" : SET_ENCODE_H265;
    }

    public String getSLEEP_NOTIFY() {
        return SLEEP_NOTIFY == null ? "" : SLEEP_NOTIFY;
    }

    public String getSLEEP_REPORT() {
        return SLEEP_REPORT == null ? "" : SLEEP_REPORT;
    }

    public String getSLEEP_TRACKING() {
        return SLEEP_TRACKING == null ? "" : SLEEP_TRACKING;
    }

    public String getSLEEP_TRACK_SENSE() {
        return SLEEP_TRACK_SENSE == null ? "" : SLEEP_TRACK_SENSE;
    }

    public String getSNAPSHOT() {
        return SNAPSHOT == null ? "" : SNAPSHOT;
    }

    /**
     * Raw read that returns null when unset, unlike the surrounding getters.
     */
    public String getSNAP_BABY() {
        return SNAP_BABY;
    }

    public String getSPEAKER() {
        return SPEAKER == null ? "" : SPEAKER;
    }

    public String getSTART_TIME() {
        return START_TIME == null ? "" : START_TIME;
    }

    public String getSTATE() {
        return STATE == null ? "" : STATE;
    }

    public String getSuccess() {
        return success == null ? "" : success;
    }

    public String getTEMPERATURE() {
        return TEMPERATURE == null ? "" : TEMPERATURE;
    }

    /**
     * This is the only String getter whose null fallback is not empty, so a caller comparing
     * against "0" matches both an explicit "0" and a unit that was never set.
     */
    public String getTEMPERATURE_UNIT() {
        return TEMPERATURE_UNIT == null ? "0" : TEMPERATURE_UNIT;
    }

    public String getTEMP_NOTIFY() {
        return TEMP_NOTIFY == null ? "" : TEMP_NOTIFY;
    }

    public String getTimeZone() {
        return TimeZone == null ? "" : TimeZone;
    }

    public String getVER() {
        return VER == null ? "" : VER;
    }

    /**
     * Derives a whole-number volume string from the stored text and writes it back into the field,
     * so each call can change the object's state. For example, "35.8" becomes "35" and stays "35"
     * on later calls, and null or "" becomes "0". The input ".5" becomes "" on the first call and
     * "0" on the second, because the first call stores its empty result. No trimming or numeric
     * check happens, so "abc" comes back unchanged.
     */
    public String getVolume() {
        // TextUtils.isEmpty is true for both null and a zero-length string, so both reach the "0"
        // branch.
        if (!TextUtils.isEmpty(Volume)) {
            // Only the first dot matters: "1.2.3" is cut to "1", and text with no dot is returned
            // unchanged.
            if (Volume.contains(".")) {
                // Assigning back to Volume rather than to a local makes the cut last until
                // setVolume runs again.
                Volume = Volume.substring(0, Volume.indexOf("."));
            }
        } else {
            // Also stored, so after this call the field holds "0" and is no longer null.
            Volume = "0";
        }
        // Returns the just-normalised field, so the returned value and the stored value are the
        // same string.
        return Volume;
    }

    public String getWIFI_SIGNAL() {
        return WIFI_SIGNAL == null ? "" : WIFI_SIGNAL;
    }

    public String getWIFI_SSID() {
        return WIFI_SSID == null ? "" : WIFI_SSID;
    }

    public String getYSGN() {
        return YSGN == null ? "" : YSGN;
    }

    /**
     * Each setter stores its argument unchanged, null included. No validation or trimming happens
     * on write; the null fallbacks are applied only by the getters on read.
     */
    public void setAIBOX(String AIBOX) {
        this.AIBOX = AIBOX;
    }

    public void setAPPEASE(String APPEASE) {
        this.APPEASE = APPEASE;
    }

    public void setAPPEASE_NOTIFY(String APPEASE_NOTIFY) {
        this.APPEASE_NOTIFY = APPEASE_NOTIFY;
    }

    public void setASLEEP_MUTE(String ASLEEP_MUTE) {
        this.ASLEEP_MUTE = ASLEEP_MUTE;
    }

    public void setAUDIO(String AUDIO) {
        this.AUDIO = AUDIO;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public void setBATTERY(String BATTERY) {
        this.BATTERY = BATTERY;
    }

    public void setBE(String BE) {
        this.BE = BE;
    }

    public void setBETA(String BETA) {
        this.BETA = BETA;
    }

    public void setBLOCK(String BLOCK) {
        this.BLOCK = BLOCK;
    }

    public void setBLOCK_NOTIFY(String BLOCK_NOTIFY) {
        this.BLOCK_NOTIFY = BLOCK_NOTIFY;
    }

    public void setBREATHING_LED(String BREATHING_LED) {
        this.BREATHING_LED = BREATHING_LED;
    }

    /**
     * Setters whose parameter differs from the field only by case assign without "this.", which
     * still targets the field because Java names are case-sensitive.
     */
    public void setBabyAppearNotify(String babyAppearNotify) {
        BabyAppearNotify = babyAppearNotify;
    }

    public void setBetaDownloadResult(String betaDownloadResult) {
        BetaDownloadResult = betaDownloadResult;
    }

    public void setBufUsageRate(String bufUsageRate) {
        BufUsageRate = bufUsageRate;
    }

    public void setCALIBTIME(String CALIBTIME) {
        this.CALIBTIME = CALIBTIME;
    }

    public void setCAMERA_MODEL(String CAMERA_MODEL) {
        this.CAMERA_MODEL = CAMERA_MODEL;
    }

    public void setCLOSE_AI(String CLOSE_AI) {
        this.CLOSE_AI = CLOSE_AI;
    }

    public void setCONT(String CONT) {
        this.CONT = CONT;
    }

    public void setCRYDET_TIME(String CRYDET_TIME) {
        this.CRYDET_TIME = CRYDET_TIME;
    }

    public void setCRY_APPEASE(String CRY_APPEASE) {
        this.CRY_APPEASE = CRY_APPEASE;
    }

    public void setCRY_DETECT_SENSE(String CRY_DETECT_SENSE) {
        this.CRY_DETECT_SENSE = CRY_DETECT_SENSE;
    }

    public void setCUR_ALBUM(String CUR_ALBUM) {
        this.CUR_ALBUM = CUR_ALBUM;
    }

    public void setCUR_MUSIC(String CUR_MUSIC) {
        this.CUR_MUSIC = CUR_MUSIC;
    }

    public void setCUR_PLAYID(String CUR_PLAYID) {
        this.CUR_PLAYID = CUR_PLAYID;
    }

    public void setCurAIMode(String curAIMode) {
        CurAIMode = curAIMode;
    }

    public void setDANGER(String DANGER) {
        this.DANGER = DANGER;
    }

    public void setDANGER_ACTIVITY(String DANGER_ACTIVITY) {
        this.DANGER_ACTIVITY = DANGER_ACTIVITY;
    }

    public void setDANGER_DISPLAY(String DANGER_DISPLAY) {
        this.DANGER_DISPLAY = DANGER_DISPLAY;
    }

    public void setDEFE(String DEFE) {
        this.DEFE = DEFE;
    }

    public void setDEVID(String DEVID) {
        this.DEVID = DEVID;
    }

    public void setDISABLE_NOTIFY(String DISABLE_NOTIFY) {
        this.DISABLE_NOTIFY = DISABLE_NOTIFY;
    }

    public void setEND_PLAYTIME(String END_PLAYTIME) {
        this.END_PLAYTIME = END_PLAYTIME;
    }

    public void setEND_TIME(String END_TIME) {
        this.END_TIME = END_TIME;
    }

    public void setFC(String FC) {
        this.FC = FC;
    }

    public void setFENCE(String FENCE) {
        this.FENCE = FENCE;
    }

    public void setFENCEDET_SENSE(String FENCEDET_SENSE) {
        this.FENCEDET_SENSE = FENCEDET_SENSE;
    }

    public void setFENCEDET_TIME(String FENCEDET_TIME) {
        this.FENCEDET_TIME = FENCEDET_TIME;
    }

    public void setFENCE_ACTIVITY(String FENCE_ACTIVITY) {
        this.FENCE_ACTIVITY = FENCE_ACTIVITY;
    }

    public void setFENCE_DISPLAY(String FENCE_DISPLAY) {
        this.FENCE_DISPLAY = FENCE_DISPLAY;
    }

    public void setFENCE_NOTIFY(String FENCE_NOTIFY) {
        this.FENCE_NOTIFY = FENCE_NOTIFY;
    }

    public void setFH(String FH) {
        this.FH = FH;
    }

    public void setFIRMWARE(String FIRMWARE) {
        this.FIRMWARE = FIRMWARE;
    }

    public void setFM_MODE(String FM_MODE) {
        this.FM_MODE = FM_MODE;
    }

    public void setFORMAT_SDCARD(String FORMAT_SDCARD) {
        this.FORMAT_SDCARD = FORMAT_SDCARD;
    }

    public void setFV(String FV) {
        this.FV = FV;
    }

    public void setFaceid(String faceid) {
        this.faceid = faceid;
    }

    public void setFrameSendResult(String frameSendResult) {
        FrameSendResult = frameSendResult;
    }

    public void setGROWTH_NOTIFY(String GROWTH_NOTIFY) {
        this.GROWTH_NOTIFY = GROWTH_NOTIFY;
    }

    public void setHUMIDITY(String HUMIDITY) {
        this.HUMIDITY = HUMIDITY;
    }

    public void setIP_ADDR(String IP_ADDR) {
        this.IP_ADDR = IP_ADDR;
    }

    public void setLED(String LED) {
        this.LED = LED;
    }

    public void setLOGO(String LOGO) {
        this.LOGO = LOGO;
    }

    public void setLUMI(String LUMI) {
        this.LUMI = LUMI;
    }

    public void setMAC_ADDR(String MAC_ADDR) {
        this.MAC_ADDR = MAC_ADDR;
    }

    public void setMOS_ENABLE(String MOS_ENABLE) {
        this.MOS_ENABLE = MOS_ENABLE;
    }

    public void setMOS_SET(String MOS_SET) {
        this.MOS_SET = MOS_SET;
    }

    public void setMOVING_NOTIFY(String MOVING_NOTIFY) {
        this.MOVING_NOTIFY = MOVING_NOTIFY;
    }

    public void setMUSIC_APPEASING(String MUSIC_APPEASING) {
        this.MUSIC_APPEASING = MUSIC_APPEASING;
    }

    /**
     * Passing -10000 here makes the value indistinguishable from the unset start value.
     */
    public void setMp3_current_sec(int mp3_current_sec) {
        this.mp3_current_sec = mp3_current_sec;
    }

    public void setMp3_full_sec(int mp3_full_sec) {
        this.mp3_full_sec = mp3_full_sec;
    }

    public void setMp3_name(String mp3_name) {
        this.mp3_name = mp3_name;
    }

    public void setMp3_state(int mp3_state) {
        this.mp3_state = mp3_state;
    }

    public void setMusic0(String music0) {
        Music0 = music0;
    }

    public void setMusic1(String music1) {
        Music1 = music1;
    }

    public void setMusic2(String music2) {
        Music2 = music2;
    }

    public void setMusic3(String music3) {
        Music3 = music3;
    }

    public void setMusic4(String music4) {
        Music4 = music4;
    }

    public void setMusic5(String music5) {
        Music5 = music5;
    }

    public void setMusicState(String musicState) {
        MusicState = musicState;
    }

    public void setNIGHT_SNAP(String NIGHT_SNAP) {
        this.NIGHT_SNAP = NIGHT_SNAP;
    }

    public void setNOTIFY_TIME(String NOTIFY_TIME) {
        this.NOTIFY_TIME = NOTIFY_TIME;
    }

    public void setNightLamp(String nightLamp) {
        NightLamp = nightLamp;
    }

    public void setPLAYTIME(String PLAYTIME) {
        this.PLAYTIME = PLAYTIME;
    }

    public void setPT(String PT) {
        this.PT = PT;
    }

    public void setParlorWorkTime(String parlorWorkTime) {
        ParlorWorkTime = parlorWorkTime;
    }

    public void setPlay_id(String play_id) {
        this.play_id = play_id;
    }

    public void setRECORDTIME(String RECORDTIME) {
        this.RECORDTIME = RECORDTIME;
    }

    public void setREQUEST_CMD(String REQUEST_CMD) {
        this.REQUEST_CMD = REQUEST_CMD;
    }

    public void setRES(String RES) {
        this.RES = RES;
    }

    public void setRESP_TYPE(String RESP_TYPE) {
        this.RESP_TYPE = RESP_TYPE;
    }

    public void setRESULT(String RESULT) {
        this.RESULT = RESULT;
    }

    public void setRTSP_ADDR(String RTSP_ADDR) {
        this.RTSP_ADDR = RTSP_ADDR;
    }

    public void setSATU(String SATU) {
        this.SATU = SATU;
    }

    public void setSD_STATE(String SD_STATE) {
        this.SD_STATE = SD_STATE;
    }

    public void setSET_ENCODE_H265(String SET_ENCODE_H265) {
        this.SET_ENCODE_H265 = SET_ENCODE_H265;
    }

    public void setSLEEP_NOTIFY(String SLEEP_NOTIFY) {
        this.SLEEP_NOTIFY = SLEEP_NOTIFY;
    }

    public void setSLEEP_REPORT(String SLEEP_REPORT) {
        this.SLEEP_REPORT = SLEEP_REPORT;
    }

    public void setSLEEP_TRACKING(String SLEEP_TRACKING) {
        this.SLEEP_TRACKING = SLEEP_TRACKING;
    }

    public void setSLEEP_TRACK_SENSE(String SLEEP_TRACK_SENSE) {
        this.SLEEP_TRACK_SENSE = SLEEP_TRACK_SENSE;
    }

    public void setSNAPSHOT(String SNAPSHOT) {
        this.SNAPSHOT = SNAPSHOT;
    }

    public void setSNAP_BABY(String SNAP_BABY) {
        this.SNAP_BABY = SNAP_BABY;
    }

    public void setSPEAKER(String SPEAKER) {
        this.SPEAKER = SPEAKER;
    }

    public void setSTART_TIME(String START_TIME) {
        this.START_TIME = START_TIME;
    }

    public void setSTATE(String STATE) {
        this.STATE = STATE;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setTEMPERATURE(String TEMPERATURE) {
        this.TEMPERATURE = TEMPERATURE;
    }

    /**
     * An empty string is kept and read back as ""; only null is turned into "0" by
     * getTEMPERATURE_UNIT.
     */
    public void setTEMPERATURE_UNIT(String TEMPERATURE_UNIT) {
        this.TEMPERATURE_UNIT = TEMPERATURE_UNIT;
    }

    public void setTEMP_NOTIFY(String TEMP_NOTIFY) {
        this.TEMP_NOTIFY = TEMP_NOTIFY;
    }

    public void setTimeZone(String timeZone) {
        TimeZone = timeZone;
    }

    public void setVER(String VER) {
        this.VER = VER;
    }

    /**
     * Stores the raw text. Any decimal part or empty value is handled by the next getVolume call,
     * which then overwrites this field.
     */
    public void setVolume(String volume) {
        Volume = volume;
    }

    public void setWIFI_SIGNAL(String WIFI_SIGNAL) {
        this.WIFI_SIGNAL = WIFI_SIGNAL;
    }

    public void setWIFI_SSID(String WIFI_SSID) {
        this.WIFI_SSID = WIFI_SSID;
    }

    public void setYSGN(String YSGN) {
        this.YSGN = YSGN;
    }
}
