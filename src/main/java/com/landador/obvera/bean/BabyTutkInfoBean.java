/*
 * Carries a flat snapshot of string-valued device readings and settings, plus three integer
 * playback counters, as one serializable object. It declares no constructor and no setters, so its
 * private fields can only be filled by code that writes them directly, such as reflection, and are
 * read back through the getters. A field that was never written reads back as null, or as 0 for
 * the int fields, with one exception: getFORMAT_SDCARD turns null into an empty string. Every
 * field is a String or an int, so nothing in its own state blocks Java serialization.
 */
package com.landador.obvera.bean;

import java.io.Serializable;

public class BabyTutkInfoBean implements Serializable {
    private String DEVID;
    private String MAC_ADDR;
    private String IP_ADDR;
    private String WIFI_SSID;
    private String WIFI_SIGNAL;
    private String RTSP_ADDR;
    private String TEMPERATURE;
    private String HUMIDITY;
    private String NIGHT_SNAP;
    private String STATE;
    private String RESULT;
    private String FIRMWARE;
    private String SD_STATE;
    private String FORMAT_SDCARD;
    private String TEMPERATURE_UNIT;
    private String BATTERY;
    private String SPEAKER;
    private String LED;
    private String RECORDTIME;
    private String LOGO;
    private String BetaDownloadResult;
    /**
     * BufUsageRate and FrameSendResult share their names with the two fields of
     * BabyTutkDebugInfoBean but are separate storage; nothing here copies values between the two
     * classes.
     */
    private String BufUsageRate;
    private String FrameSendResult;
    private String VOLUME;
    private String NightLamp;
    private String BLOCK;
    private String LUMI;
    private String SNAPSHOT;
    private String SET_ENCODE_H265;
    private String CAMERA_MODEL;
    private String TimeZone;
    private String MusicState;
    private String Volume;
    private String CUR_MUSIC;

    /**
     * The three mp3 counters are ints, not Strings, so unlike the other fields they read 0 rather
     * than null when never written, and a caller cannot tell an unset value from a real zero.
     */
    private int mp3_full_sec;
    private int mp3_current_sec;
    private int mp3_state;
    /**
     * album_id and play_id are separate fields from CUR_ALBUM and CUR_PLAYID below; each getter
     * returns only its own field.
     */
    private String album_id;
    private String play_id;

    /**
     * Music0 to Music5 are six independent fields rather than an array, so code that picks one by
     * number must map that number to the matching getter itself, and there is no slot past Music5.
     */
    private String Music0;
    private String Music1;
    private String Music2;
    private String Music3;
    private String Music4;
    private String Music5;
    private String CUR_ALBUM;
    private String CUR_PLAYID;
    private String MUSIC_APPEASING;
    private String FM_MODE;

    private String REQUEST_CMD;
    private String RESP_TYPE;
    private String BREATHING_LED;
    private String NOTIFY_TIME;
    private String FENCEDET_TIME;  //围栏时间
    private String CRYDET_TIME;    //叫声检测时间
    private String CALIBTIME;
    private String PT;
    private String RES;

    private String FC;
    private String FH;
    private String FV;
    private String SATU;
    private String VER;
    private String BETA;
    private String AIBOX;
    private String PLAYTIME;
    private String CONT;
    private String YSGN;
    private String START_TIME;
    private String END_PLAYTIME;
    private String END_TIME;
    private String AUDIO;
    private String CRY_DETECT_SENSE;
    private String SLEEP_TRACK_SENSE;
    private String FENCEDET_SENSE;
    private String DEFE;
    //围栏开关
    private String FENCE;

    private String FENCE_NOTIFY;   //区域报警开关
    private String FENCE_ACTIVITY;   //区域时间段报警开关
    private String FENCE_DISPLAY;   //区域显示开关

    private String CRY_APPEASE;  //大哭安抚
    private String APPEASE;   //安抚开关
    private String APPEASE_NOTIFY;  //安抚通知
    private String SLEEP_TRACKING;
    private String SLEEP_REPORT;
    private String SLEEP_NOTIFY;
    private String DANGER;
    private String DANGER_DISPLAY;
    private String DANGER_ACTIVITY;    //危险区域激活开关

    /**
     * success is lower-case and separate from RESULT and STATE; each has its own getter, and none
     * is derived from another.
     */
    private String success;

    private String faceid;  //人脸信息
    private String DISABLE_NOTIFY;


    public String getAIBOX() {
        return AIBOX;
    }

    public String getAPPEASE() {
        return APPEASE;
    }

    public String getAPPEASE_NOTIFY() {
        return APPEASE_NOTIFY;
    }

    public String getAUDIO() {
        return AUDIO;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public String getBATTERY() {
        return BATTERY;
    }

    public String getBETA() {
        return BETA;
    }

    public String getBLOCK() {
        return BLOCK;
    }

    public String getBREATHING_LED() {
        return BREATHING_LED;
    }

    /**
     * Returns MUSIC_APPEASING; there is no getter named after the field itself.
     */
    public String getBaby_MUSIC_APPEASING() {
        return MUSIC_APPEASING;
    }

    public String getBetaDownloadResult() {
        return BetaDownloadResult;
    }

    public String getBufUsageRate() {
        return BufUsageRate;
    }

    public String getCALIBTIME() {
        return CALIBTIME;
    }

    public String getCAMERA_MODEL() {
        return CAMERA_MODEL;
    }

    public String getCONT() {
        return CONT;
    }

    public String getCRYDET_TIME() {
        return CRYDET_TIME;
    }

    public String getCRY_APPEASE() {
        return CRY_APPEASE;
    }

    public String getCRY_DETECT_SENSE() {
        return CRY_DETECT_SENSE;
    }

    public String getCUR_ALBUM() {
        return CUR_ALBUM;
    }

    public String getCUR_MUSIC() {
        return CUR_MUSIC;
    }

    public String getCUR_PLAYID() {
        return CUR_PLAYID;
    }

    public String getDANGER() {
        return DANGER;
    }

    public String getDANGER_ACTIVITY() {
        return DANGER_ACTIVITY;
    }

    public String getDANGER_DISPLAY() {
        return DANGER_DISPLAY;
    }

    public String getDEFE() {
        return DEFE;
    }

    public String getDEVID() {
        return DEVID;
    }

    public String getDISABLE_NOTIFY() {
        return DISABLE_NOTIFY;
    }

    public String getEND_PLAYTIME() {
        return END_PLAYTIME;
    }

    public String getEND_TIME() {
        return END_TIME;
    }

    public String getFC() {
        return FC;
    }

    public String getFENCE() {
        return FENCE;
    }

    public String getFENCEDET_SENSE() {
        return FENCEDET_SENSE;
    }

    public String getFENCEDET_TIME() {
        return FENCEDET_TIME;
    }

    public String getFENCE_ACTIVITY() {
        return FENCE_ACTIVITY;
    }

    public String getFENCE_DISPLAY() {
        return FENCE_DISPLAY;
    }

    public String getFENCE_NOTIFY() {
        return FENCE_NOTIFY;
    }

    public String getFH() {
        return FH;
    }

    public String getFIRMWARE() {
        return FIRMWARE;
    }

    public String getFM_MODE() {
        return FM_MODE;
    }

    public String getFORMAT_SDCARD() {
        // The only getter here that maps null to an empty string, so callers can call equals or
        // length on its result without a null check, which does not hold for any other getter in
        // this class.
        return FORMAT_SDCARD == null ? "" : FORMAT_SDCARD;
    }

    public String getFV() {
        return FV;
    }

    public String getFaceid() {
        return faceid;
    }

    public String getFrameSendResult() {
        return FrameSendResult;
    }

    public String getHUMIDITY() {
        return HUMIDITY;
    }

    public String getIP_ADDR() {
        return IP_ADDR;
    }

    public String getLED() {
        return LED;
    }

    public String getLOGO() {
        return LOGO;
    }

    public String getLUMI() {
        return LUMI;
    }

    public String getMAC_ADDR() {
        return MAC_ADDR;
    }

    public int getMp3_current_sec() {
        return mp3_current_sec;
    }

    /**
     * Reads 0 when never written, so a caller that divides by it, for example to turn
     * mp3_current_sec into a fraction of the track, must check for zero first; 30 of 120 seconds
     * gives 0.25.
     */
    public int getMp3_full_sec() {
        return mp3_full_sec;
    }

    /**
     * Like the two second counters, reads 0 when unset, the same as an explicit 0.
     */
    public int getMp3_state() {
        return mp3_state;
    }

    public String getMusic0() {
        return Music0;
    }

    public String getMusic1() {
        return Music1;
    }

    public String getMusic2() {
        return Music2;
    }

    public String getMusic3() {
        return Music3;
    }

    public String getMusic4() {
        return Music4;
    }

    public String getMusic5() {
        return Music5;
    }

    public String getMusicState() {
        return MusicState;
    }

    public String getNIGHT_SNAP() {
        return NIGHT_SNAP;
    }

    public String getNOTIFY_TIME() {
        return NOTIFY_TIME;
    }

    public String getNightLamp() {
        return NightLamp;
    }

    public String getPLAYTIME() {
        return PLAYTIME;
    }

    public String getPT() {
        return PT;
    }

    public String getPlay_id() {
        return play_id;
    }

    public String getRECORDTIME() {
        return RECORDTIME;
    }

    public String getREQUEST_CMD() {
        return REQUEST_CMD;
    }

    public String getRES() {
        return RES;
    }

    public String getRESP_TYPE() {
        return RESP_TYPE;
    }

    public String getRESULT() {
        return RESULT;
    }

    public String getRTSP_ADDR() {
        return RTSP_ADDR;
    }

    public String getSATU() {
        return SATU;
    }

    public String getSD_STATE() {
        return SD_STATE;
    }

    public String getSET_ENCODE_H265() {
        return SET_ENCODE_H265;
    }

    public String getSLEEP_NOTIFY() {
        return SLEEP_NOTIFY;
    }

    public String getSLEEP_REPORT() {
        return SLEEP_REPORT;
    }

    public String getSLEEP_TRACKING() {
        return SLEEP_TRACKING;
    }

    public String getSLEEP_TRACK_SENSE() {
        return SLEEP_TRACK_SENSE;
    }

    public String getSNAPSHOT() {
        return SNAPSHOT;
    }

    public String getSPEAKER() {
        return SPEAKER;
    }

    public String getSTART_TIME() {
        return START_TIME;
    }

    public String getSTATE() {
        return STATE;
    }

    public String getSuccess() {
        return success;
    }

    public String getTEMPERATURE() {
        return TEMPERATURE;
    }

    public String getTEMPERATURE_UNIT() {
        return TEMPERATURE_UNIT;
    }

    public String getTimeZone() {
        return TimeZone;
    }

    public String getVER() {
        return VER;
    }

    /**
     * Reads the mixed-case Volume field, which is distinct from the upper-case VOLUME field
     * because Java names are case-sensitive.
     */
    public String getVolume() {
        return Volume;
    }

    public String getWIFI_SIGNAL() {
        return WIFI_SIGNAL;
    }

    public String getWIFI_SSID() {
        return WIFI_SSID;
    }

    public String getYSGN() {
        return YSGN;
    }
}
