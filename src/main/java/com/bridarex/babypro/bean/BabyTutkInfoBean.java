/*
 * Flat, Serializable record of device-reported keys: dozens of String fields named after
 * upper-case, mixed-case and lower-case keys, plus three int playback counters. The class has only
 * getters and no constructor or setters, so its values must be written straight into the fields,
 * for example by reflective or serialized population. Nothing here converts strings to numbers or
 * booleans. getFORMAT_SDCARD is the only getter that replaces null, returning an empty string.
 */
package com.bridarex.babypro.bean;

import java.io.Serializable;

public class BabyTutkInfoBean implements Serializable {

    /**
     * Address fields are plain text with no format check; a missing key leaves the field null.
     */
    private String RTSP_ADDR;
    private String MAC_ADDR;
    private String IP_ADDR;
    private String VER;
    private String SD_STATE;
    private String YSGN;
    private String PLAYTIME;
    private String FM_MODE;
    private String AUDIO;
    private String LOGO;
    private String BLOCK;
    private String AIBOX;
    private String SATU;
    /**
     * BATTERY, HUMIDITY and TEMPERATURE are stored as text; a caller needing a number must parse
     * them, and Integer.parseInt throws NumberFormatException on null or non-numeric text.
     */
    private String BATTERY;
    private String STATE;
    private String HUMIDITY;
    private String TEMPERATURE;
    private String CAMERA_MODEL;
    private String DEVID;
    private String DEFE;
    private String LUMI;
    private String SPEAKER;
    private String SNAPSHOT;
    private String LED;
    private String WIFI_SSID;
    private String WIFI_SIGNAL;
    private String FV;
    private String RES;
    private String PT;
    private String ILD;
    private String FH;
    private String CONT;
    private String BREATHING_LED;
    private String VOLUME;
    private String RECORDTIME;
    private String RESULT;
    /**
     * Field names keep the exact case of their keys (success next to RESULT, Volume next to
     * VOLUME); a mapper that matches by field name would stop filling a field once it is renamed.
     */
    private String success;
    private String FENCEDET_SENSE;
    private String DANGER_DISPLAY;
    private String DANGER_ACTIVITY;
    private String SLEEP_REPORT;
    private String CALIBTIME;
    private String SLEEP_TRACKING;
    private String NOTIFY_TIME;
    private String SLEEP_NOTIFY;
    private String CRY_APPEASE;
    private String DISABLE_NOTIFY;
    private String FENCEDET_TIME;
    private String APPEASE;
    private String APPEASE_NOTIFY;
    private String CLOSE_AI;
    private String SLEEP_TRACK_SENSE;
    private String CRY_DETECT_SENSE;
    private String CRYDET_TIME;
    private String FENCE_ACTIVITY;
    private String FENCE;
    private String FENCE_DISPLAY;
    private String FENCE_NOTIFY;
    private String DANGER;
    private String TEMPERATURE_UNIT;
    /**
     * START_TIME, END_TIME and the PLAYTIME fields are kept as raw strings, so any time format is
     * left for callers to interpret.
     */
    private String START_TIME;
    private String END_TIME;
    private String CUR_MUSIC;
    private String CUR_ALBUM;
    private String CUR_PLAYID;
    private String BETA;
    private String REQUEST_CMD;
    private String RESP_TYPE;

    /**
     * Music0 to Music5 are separate fields declared out of order (0, 5, 2, 1, 4 here, with Music3
     * further down); lookup by name does not depend on that order.
     */
    private String Music0;
    private String Volume;
    private String FC;
    private String TimeZone;
    private String MusicState;
    private String Music5;
    private String Music2;
    private String Music1;
    private String Music4;

    private String NIGHT_SNAP;
    private String MUSIC_APPEASING;
    private String FORMAT_SDCARD;
    private String ASLEEP_MUTE;

    /**
     * BufUsageRate and FrameSendResult share names with the fields of BabyTutkDebugInfoBean, but
     * no type relation links the two classes.
     */
    private String BufUsageRate;
    private String FrameSendResult;
    private String BetaDownloadResult;

    private String faceid;
    private String play_id;
    private String album_id;
    private String Music3;
    private String END_PLAYTIME;
    private String FIRMWARE;
    private String NightLamp;
    private String SET_ENCODE_H265;

    /**
     * Unlike the String fields, which stay null when absent, these ints default to 0, so a
     * reported 0 cannot be told apart from a missing value.
     */
    private int mp3_current_sec;
    private int mp3_full_sec;
    private int mp3_state;

    public String getAIBOX() {
        return AIBOX;
    }

    public String getAPPEASE() {
        return APPEASE;
    }

    public String getAPPEASE_NOTIFY() {
        return APPEASE_NOTIFY;
    }

    public String getASLEEP_MUTE() {
        return ASLEEP_MUTE;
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
     * The getter name differs from the field MUSIC_APPEASING; getter-based property lookup sees
     * Baby_MUSIC_APPEASING, while field-based lookup needs MUSIC_APPEASING.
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

    public String getCLOSE_AI() {
        return CLOSE_AI;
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

    /**
     * Turns null into "", so callers can call equals or isEmpty without a null check; this also
     * makes an absent key and an empty value look the same.
     */
    public String getFORMAT_SDCARD() {
        if (FORMAT_SDCARD == null) {
            return "";
        }
        return FORMAT_SDCARD;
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

    public String getILD() {
        return ILD;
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
     * Nothing here keeps mp3_current_sec within 0..mp3_full_sec; a caller computing progress in
     * int arithmetic must guard against a full length of 0, since 30 / 0 throws
     * ArithmeticException.
     */
    public int getMp3_full_sec() {
        return mp3_full_sec;
    }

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
