/*
 * Mutable record of one device's identity, login values, status strings, music slots and display
 * settings. Most public fields also have a getter and a setter, so code may write them either way.
 * CNNAME, AUDIO, SD_STATE, NFS, LED, UTIME, firmwareLatestVersion, versionType, sceneName and sort
 * are private and reachable only through accessors. The no-argument constructor leaves everything
 * at Java defaults, while the long constructor fills most fields by position and fixes Online to
 * false and ShowTipsForFormatSDCard to true.
 */
package com.bridarex.baselib.bean;

import android.graphics.Bitmap;

/**
 * 封装了如下内容，可直接用这个类
 */
public class BaseDeviceInfo {

    /**
     * The status strings from here through FH are stored exactly as passed in; this class applies
     * no parsing or range to them.
     */
    public String VO;
    public String VER;
    public String RES;
    public String STATE;
    public String YSGN;
    public String DEFE;
    public String LUMI;
    public String CONT;
    public String SATU;
    public String FV;
    public String FH;
    public String ENNAME; // 设备英文名称
    private String CNNAME; // 设备中文名称
    /**
     * UUID, UID and NickName are plain strings, and nothing here checks them for null or
     * uniqueness.
     */
    public String UUID;
    public String NickName; // 昵称
    public String UID;
    public String View_Account;
    public String View_Password;
    public String Status;
    public int EventNotification;
    public int ChannelIndex;
    /**
     * Held by reference: setSnapshot and the constructor store the caller's Bitmap without
     * copying, so changing or recycling that Bitmap elsewhere shows up here.
     */
    public Bitmap Snapshot;
    public int Mode;
    /**
     * Read and written through getMusic_state and setMusic_state, whose names differ from the
     * field's.
     */
    public String MusicState;
    /**
     * Music0 to Music4 have getters that turn null into an empty string, while their setters store
     * null as given.
     */
    public String Music0;
    public String Music1;
    public String Music2;
    public String Music3;
    public String Music4;
    /**
     * Private, so only getAUDIO and setAUDIO or the long constructor reach it.
     */
    private String AUDIO;
    public String Volume; // 设备音量
    /**
     * Has a getter but no setter and is not filled by either constructor, so only direct field
     * writes change it.
     */
    public String FIRMWARE;
    public String FC;
    private String SD_STATE;
    private String NFS;
    public String PT;
    /**
     * False after either constructor; only setOnline or a direct write changes it.
     */
    public boolean Online;
    private String LED;
    /**
     * Starts false with the no-argument constructor but true with the long one, so the constructor
     * chosen decides its starting value.
     */
    public boolean ShowTipsForFormatSDCard;
    private String UTIME;
    private String firmwareLatestVersion; // 设备最新固件版本号
    private int versionType;
    private String sceneName; // 场景名称
    /**
     * Like FIRMWARE, it has a getter only and is set by neither constructor.
     */
    public String BATTERY;
    private int sort; // 设备排序
    /**
     * Leaves every field at its Java default: null for strings and the Bitmap, 0 for ints and
     * false for booleans.
     */
    public BaseDeviceInfo() {
    }

    public String getAUDIO() {
        return AUDIO;
    }

    public String getBATTERY() {
        return BATTERY;
    }

    public String getCNNAME() {
        return CNNAME;
    }

    public String getCONT() {
        return CONT;
    }

    public int getChannelIndex() {
        return ChannelIndex;
    }

    public String getDEFE() {
        return DEFE;
    }

    public String getENNAME() {
        return ENNAME;
    }

    public int getEventNotification() {
        return EventNotification;
    }

    public String getFC() {
        return FC;
    }

    public String getFH() {
        return FH;
    }

    public String getFIRMWARE() {
        return FIRMWARE;
    }

    public String getFV() {
        return FV;
    }

    public String getFirmwareLatestVersion() {
        return firmwareLatestVersion;
    }

    public String getLED() {
        return LED;
    }

    public String getLUMI() {
        return LUMI;
    }

    public int getMode() {
        return Mode;
    }

    /**
     * Example: if Music0 was never set, getMusic0 returns "" rather than null.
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

    public String getMusic_state() {
        return MusicState;
    }

    public String getNFS() {
        return NFS;
    }

    public String getNickName() {
        return NickName;
    }

    public String getPT() {
        return PT;
    }

    public String getRES() {
        return RES;
    }

    public String getSATU() {
        return SATU;
    }

    public String getSD_STATE() {
        return SD_STATE;
    }

    public String getSTATE() {
        return STATE;
    }

    public String getSceneName() {
        return sceneName;
    }

    public Bitmap getSnapshot() {
        return Snapshot;
    }

    public int getSort() {
        return sort;
    }

    public String getStatus() {
        return Status;
    }

    public String getUID() {
        return UID;
    }

    public String getUTIME() {
        return UTIME;
    }

    public String getUUID() {
        return UUID;
    }

    public String getVER() {
        return VER;
    }

    public String getVO() {
        return VO;
    }

    public int getVersionType() {
        return versionType;
    }

    public String getView_Account() {
        return View_Account;
    }

    public String getView_Password() {
        return View_Password;
    }

    public String getVolume() {
        return Volume;
    }

    public String getYSGN() {
        return YSGN;
    }

    public boolean isOnline() {
        return Online;
    }

    public boolean isShowTipsForFormatSDCard() {
        return ShowTipsForFormatSDCard;
    }

    public void setAUDIO(String AUDIO) {
        this.AUDIO = AUDIO;
    }

    public void setCNNAME(String CNNAME) {
        this.CNNAME = CNNAME;
    }

    public void setCONT(String CONT) {
        this.CONT = CONT;
    }

    public void setChannelIndex(int channelIndex) {
        ChannelIndex = channelIndex;
    }

    public void setDEFE(String DEFE) {
        this.DEFE = DEFE;
    }

    public void setENNAME(String ENNAME) {
        this.ENNAME = ENNAME;
    }

    public void setEventNotification(int eventNotification) {
        EventNotification = eventNotification;
    }

    public void setFC(String FC) {
        this.FC = FC;
    }

    public void setFH(String FH) {
        this.FH = FH;
    }

    public void setFV(String FV) {
        this.FV = FV;
    }

    public void setFirmwareLatestVersion(String firmwareLatestVersion) {
        this.firmwareLatestVersion = firmwareLatestVersion;
    }

    public void setLED(String LED) {
        this.LED = LED;
    }

    public void setLUMI(String LUMI) {
        this.LUMI = LUMI;
    }

    public void setMode(int mode) {
        Mode = mode;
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

    public void setMusic_state(String MusicState) {
        this.MusicState = MusicState;
    }

    public void setNFS(String NFS) {
        this.NFS = NFS;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public void setOnline(boolean online) {
        Online = online;
    }

    public void setPT(String PT) {
        this.PT = PT;
    }

    public void setRES(String RES) {
        this.RES = RES;
    }

    public void setSATU(String SATU) {
        this.SATU = SATU;
    }

    public void setSD_STATE(String SD_STATE) {
        this.SD_STATE = SD_STATE;
    }

    public void setSTATE(String STATE) {
        this.STATE = STATE;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void setShowTipsForFormatSDCard(boolean showTipsForFormatSDCard) {
        ShowTipsForFormatSDCard = showTipsForFormatSDCard;
    }

    public void setSnapshot(Bitmap snapshot) {
        Snapshot = snapshot;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public void setUTIME(String UTIME) {
        this.UTIME = UTIME;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public void setVER(String VER) {
        this.VER = VER;
    }

    public void setVO(String VO) {
        this.VO = VO;
    }

    public void setVersionType(int versionType) {
        this.versionType = versionType;
    }

    public void setView_Account(String view_Account) {
        View_Account = view_Account;
    }

    public void setView_Password(String view_Password) {
        View_Password = view_Password;
    }

    public void setVolume(String volume) {
        Volume = volume;
    }

    public void setYSGN(String YSGN) {
        this.YSGN = YSGN;
    }

    /***有参构造*/
    public BaseDeviceInfo(String UUID, String nickName, String uid, String view_Account, String view_Password, String status,int EventNotification,int ChannelIndex,Bitmap Snapshot,
                          String STATE ,String YSGN, String DEFE,String LUMI, String CONT, String SATU, String FV, String FH, String ENNAME, String CNNAME, String VER, String RES, String VO, String PT, String FC, String SD_STATE,
                          String NFS, String AUDIO, String LED, String UTIME, String firmwareLatestVersion, int versionType, int sort,String sceneName){
        // Thirty-three parameters, many of them adjacent Strings, are matched to fields by
        // position, so swapping two arguments compiles without error and stores values in the
        // wrong fields. Mode, MusicState, Music0 to Music4, Volume, FIRMWARE and BATTERY are not
        // among the parameters and stay at their defaults.
        super();
        this.VO = VO;
        this.VER = VER;
        this.RES = RES;
        this.STATE = STATE;
        this.YSGN = YSGN;
        this.DEFE = DEFE;
        this.LUMI = LUMI;
        this.CONT = CONT;
        this.SATU = SATU;
        this.FV = FV;
        this.FH = FH;
        this.ENNAME = ENNAME;
        this.CNNAME = CNNAME;
        this.UUID = UUID;
        this.NickName = nickName;
        this.UID = uid;
        this.View_Account = view_Account;
        this.View_Password = view_Password;
        this.Status = status;
        this.EventNotification = EventNotification;
        this.ChannelIndex = ChannelIndex;
        this.Snapshot = Snapshot;
        // Fixed starting values rather than parameters: offline, with the format tip flag set.
        this.Online = false;
        this.ShowTipsForFormatSDCard = true;
        this.PT = PT;
        this.FC = FC;
        this.SD_STATE = SD_STATE;
        this.NFS = NFS;
        this.AUDIO = AUDIO;
        this.LED = LED;
        this.UTIME = UTIME;
        this.firmwareLatestVersion = firmwareLatestVersion;
        this.versionType = versionType;
        this.sort = sort;
        this.sceneName = sceneName;
    }
}
