/*
 * A mutable holder for many named text values and two int counters. Each accessor reads or writes
 * exactly one field with no checks or conversions, except the LOGO pair, which maps null to an
 * empty string. Nothing links fields whose names look alike, such as MAC and MAC_ADDR, IP and
 * IP_ADDR, VOL and Volume, or CUR_PLAYID and play_id. Each of these is stored and read on its own,
 * so setting one leaves its look-alike unchanged. Unset strings stay null and unset ints stay 0,
 * so readers of any getter other than getLOGO must handle null.
 */
package com.bridarex.chair.bean;

public class ChairConnectTutkBean {
    /**
     * Field names keep their mixed spelling: upper snake case, lower snake case and capitalised
     * words all appear. Each accessor is tied to exactly one of these names, so renaming a field
     * means changing its getter and setter together. All of these are Strings, so any
     * numeric-looking value, such as a level or a count, must be parsed by the caller.
     */
    private String MAC_ADDR, CAMERA_MODEL, FIRMWARE, DEVID, WIFI_SSID, WIFI_SIGNAL, IP_ADDR, REQUEST_CMD, STATUS,
            DETE, LED, NIGHT, LOGO, VOL, SENS, WH, WH_IMG, HT, HT_IMG, BATTERY, RECORD, PLAYTIME, END_PLAYTIME,
            TIMES, EVENTSNUM, RES, WAKETIME, WAKECOUNT, ID, CUR_MUSIC, FM_MODE, CUR_ALBUM, VER, MAC, IP,
            SD_STATE, BETA, PUSH, FLIP, CUR_PLAYID, album_id, BetaDownloadResult, Volume, MusicState, play_id, mp3_name, mp3_state;
    /**
     * The only non-String fields. They start at 0, and nothing here keeps mp3_current_sec at or
     * below mp3_full_sec.
     */
    private int mp3_full_sec, mp3_current_sec;

    public String getAlbum_id() {
        return album_id;
    }

    public String getBATTERY() {
        return BATTERY;
    }

    public String getBETA() {
        return BETA;
    }

    public String getBetaDownloadResult() {
        return BetaDownloadResult;
    }

    public String getCAMERA_MODEL() {
        return CAMERA_MODEL;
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

    public String getDETE() {
        return DETE;
    }

    public String getDEVID() {
        return DEVID;
    }

    public String getEND_PLAYTIME() {
        return END_PLAYTIME;
    }

    public String getEVENTSNUM() {
        return EVENTSNUM;
    }

    public String getFIRMWARE() {
        return FIRMWARE;
    }

    public String getFLIP() {
        return FLIP;
    }

    public String getFM_MODE() {
        return FM_MODE;
    }

    public String getHT() {
        return HT;
    }

    public String getHT_IMG() {
        return HT_IMG;
    }

    public String getID() {
        return ID;
    }

    /**
     * Reads IP only. IP_ADDR is a separate field with its own accessors, and neither is copied
     * into the other.
     */
    public String getIP() {
        return IP;
    }

    public String getIP_ADDR() {
        return IP_ADDR;
    }

    public String getLED() {
        return LED;
    }

    /**
     * The only String getter here that replaces null with an empty string. The fallback covers a
     * field that was never set, because setLOGO also normalises.
     */
    public String getLOGO() {
        return LOGO == null ? "" : LOGO;
    }

    /**
     * Independent of MAC_ADDR. A bean may hold one, both or neither.
     */
    public String getMAC() {
        return MAC;
    }

    public String getMAC_ADDR() {
        return MAC_ADDR;
    }

    /**
     * Returns 0 when unset, which cannot be told apart from a real value of 0.
     */
    public int getMp3_current_sec() {
        return mp3_current_sec;
    }

    public int getMp3_full_sec() {
        return mp3_full_sec;
    }

    public String getMp3_name() {
        return mp3_name;
    }

    public String getMp3_state() {
        return mp3_state;
    }

    public String getMusicState() {
        return MusicState;
    }

    public String getNIGHT() {
        return NIGHT;
    }

    public String getPLAYTIME() {
        return PLAYTIME;
    }

    public String getPUSH() {
        return PUSH;
    }

    public String getPlay_id() {
        return play_id;
    }

    public String getRECORD() {
        return RECORD;
    }

    public String getREQUEST_CMD() {
        return REQUEST_CMD;
    }

    public String getRES() {
        return RES;
    }

    public String getSD_STATE() {
        return SD_STATE;
    }

    public String getSENS() {
        return SENS;
    }

    public String getSTATUS() {
        return STATUS;
    }

    public String getTIMES() {
        return TIMES;
    }

    public String getVER() {
        return VER;
    }

    /**
     * VOL and Volume are distinct fields. getVOL never reads Volume.
     */
    public String getVOL() {
        return VOL;
    }

    public String getVolume() {
        return Volume;
    }

    public String getWAKECOUNT() {
        return WAKECOUNT;
    }

    public String getWAKETIME() {
        return WAKETIME;
    }

    public String getWH() {

        return WH;
    }

    public String getWH_IMG() {
        return WH_IMG;
    }

    public String getWIFI_SIGNAL() {
        return WIFI_SIGNAL;
    }

    public String getWIFI_SSID() {
        return WIFI_SSID;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public void setBATTERY(String BATTERY) {
        this.BATTERY = BATTERY;
    }

    public void setBETA(String BETA) {
        this.BETA = BETA;
    }

    /**
     * The parameter starts with a lower-case letter while the field starts with an upper-case one,
     * so the bare name refers to the field without needing this. A parameter spelled exactly like
     * the field would shadow it and turn this line into a self-assignment.
     */
    public void setBetaDownloadResult(String betaDownloadResult) {
        BetaDownloadResult = betaDownloadResult;
    }

    public void setCAMERA_MODEL(String CAMERA_MODEL) {
        this.CAMERA_MODEL = CAMERA_MODEL;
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

    public void setDETE(String DETE) {
        this.DETE = DETE;
    }

    public void setDEVID(String DEVID) {
        this.DEVID = DEVID;
    }

    public void setEND_PLAYTIME(String END_PLAYTIME) {
        this.END_PLAYTIME = END_PLAYTIME;
    }

    public void setEVENTSNUM(String EVENTSNUM) {
        this.EVENTSNUM = EVENTSNUM;
    }

    public void setFIRMWARE(String FIRMWARE) {
        this.FIRMWARE = FIRMWARE;
    }

    public void setFLIP(String FLIP) {
        this.FLIP = FLIP;
    }

    public void setFM_MODE(String FM_MODE) {
        this.FM_MODE = FM_MODE;
    }

    public void setHT(String HT) {
        this.HT = HT;
    }

    public void setHT_IMG(String HT_IMG) {
        this.HT_IMG = HT_IMG;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public void setIP_ADDR(String IP_ADDR) {
        this.IP_ADDR = IP_ADDR;
    }

    public void setLED(String LED) {
        this.LED = LED;
    }

    /**
     * Normalising here as well as in getLOGO means the field holds a non-null value after any
     * setLOGO call.
     */
    public void setLOGO(String LOGO) {
        this.LOGO = LOGO == null ? "" : LOGO;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public void setMAC_ADDR(String MAC_ADDR) {
        this.MAC_ADDR = MAC_ADDR;
    }

    public void setMp3_current_sec(int mp3_current_sec) {
        this.mp3_current_sec = mp3_current_sec;
    }

    public void setMp3_full_sec(int mp3_full_sec) {
        this.mp3_full_sec = mp3_full_sec;
    }

    public void setMp3_name(String mp3_name) {
        this.mp3_name = mp3_name;
    }

    public void setMp3_state(String mp3_state) {
        this.mp3_state = mp3_state;
    }

    /**
     * Same case-difference pattern as setBetaDownloadResult: the capitalised name is the field and
     * the lower-case one is the parameter.
     */
    public void setMusicState(String musicState) {
        MusicState = musicState;
    }

    public void setNIGHT(String NIGHT) {
        this.NIGHT = NIGHT;
    }

    public void setPLAYTIME(String PLAYTIME) {
        this.PLAYTIME = PLAYTIME;
    }

    public void setPUSH(String PUSH) {
        this.PUSH = PUSH;
    }

    public void setPlay_id(String play_id) {
        this.play_id = play_id;
    }

    public void setRECORD(String RECORD) {
        this.RECORD = RECORD;
    }

    public void setREQUEST_CMD(String REQUEST_CMD) {
        this.REQUEST_CMD = REQUEST_CMD;
    }

    public void setRES(String RES) {
        this.RES = RES;
    }

    public void setSD_STATE(String SD_STATE) {
        this.SD_STATE = SD_STATE;
    }

    public void setSENS(String SENS) {
        this.SENS = SENS;
    }

    public void setSTATUS(String STATUS) {
        this.STATUS = STATUS;
    }

    public void setTIMES(String TIMES) {
        this.TIMES = TIMES;
    }

    public void setVER(String VER) {
        this.VER = VER;
    }

    public void setVOL(String VOL) {
        this.VOL = VOL;
    }

    /**
     * Writes Volume only. VOL keeps its own value.
     */
    public void setVolume(String volume) {
        Volume = volume;
    }

    public void setWAKECOUNT(String WAKECOUNT) {
        this.WAKECOUNT = WAKECOUNT;
    }

    public void setWAKETIME(String WAKETIME) {
        this.WAKETIME = WAKETIME;
    }

    public void setWH(String WH) {
        this.WH = WH;
    }

    public void setWH_IMG(String WH_IMG) {
        this.WH_IMG = WH_IMG;
    }

    public void setWIFI_SIGNAL(String WIFI_SIGNAL) {
        this.WIFI_SIGNAL = WIFI_SIGNAL;
    }

    public void setWIFI_SSID(String WIFI_SSID) {
        this.WIFI_SSID = WIFI_SSID;
    }
}
