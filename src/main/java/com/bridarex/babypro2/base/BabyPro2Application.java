/*
 * Holds the device state that the app's pages share through static members: the current stream
 * client and camera, the merged device status bean, a six-entry lullaby list, the top page and a
 * list of pushed pages. Status replies go through mergeBasisInfo, which keeps the first bean it
 * receives. After that it copies only non-empty, changed fields into that bean, so replies that
 * carry a few fields never blank out values already known. Pages are registered with pushActivity
 * and setCurrentActivity; backToMain finishes every listed page and posts a BackToLive event on
 * the default EventBus, and onMainResume empties the list once the main page is back. resetState,
 * reached from onMainFinish and onLowMemory, drops the link, camera, status and list contents
 * together, and several public methods are alternate names that forward to these same fields and
 * methods.
 */
package com.bridarex.babypro2.base;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.reminder.KeyValueSlot;

import org.greenrobot.eventbus.EventBus;

import app.camera.stream.StreamClient;

/**
 * 自定义Application
 */

public class BabyPro2Application extends BaseApplication {

    /**
     * Assigned in onCreate, so it stays null until the platform has created the application
     * object.
     */
    public static BabyPro2Application application;
    //当前页面
    public static AppCompatActivity topActivity;
    //存放页面
    public static final List<AppCompatActivity> activityList = new ArrayList<>();
    /**
     * Written only together with mCamera through setDeviceAndCamera and cleared by resetState;
     * every getter here that returns a StreamClient reads this one field.
     */
    public static StreamClient streamClient;
    /**
     * Paired with streamClient: both are written in one call and nulled together, so callers
     * should expect null before a device is set or after a reset.
     */
    public static MyCamera mCamera;
    /**
     * Null until the first non-null bean reaches mergeBasisInfo; from then on it is that same
     * object, updated field by field by later merges.
     */
    public static Baby2BasisInfoBean basisInfoBean;
    /**
     * Filled only inside mergeBasisInfo and emptied by a null merge or resetState; the final
     * reference never changes, so a caller holding the list sees those updates.
     */
    public static final List<String> musicList = new ArrayList<String>();

    /**
     * Returns the live list, not a copy, so a caller that adds or removes entries changes what
     * mergeBasisInfo sees when it checks whether the list is empty.
     */
    public static List<String> getMusicList() {
        return musicList;
    }

    /**
     * Returns null before setDeviceAndCamera has run or after resetState.
     */
    public static MyCamera getmCamera() {
        return mCamera;
    }

    /**
     * Same field as getDeviceLink, getSession, getCameraSession, getIotcSession and getAvClient,
     * so all six getters return the same reference.
     */
    public static StreamClient getStreamClient() {
        return streamClient;
    }

    /**
     * Returns the shared bean itself; a change made through it is seen by every page that reads
     * it.
     */
    public static Baby2BasisInfoBean getBabyBasisInfoBean() {
        return basisInfoBean;
    }


    /**
     * Both references are replaced in one step, so the link and camera always change together;
     * passing nulls clears them without touching the status bean or the lullaby list.
     */
    public static void setDeviceAndCamera(StreamClient device, MyCamera camera) {
        streamClient = device;
        mCamera = camera;
    }

    /**
     * Only records the reference; onLowMemory later finishes whichever page was stored last.
     */
    public static void setCurrentActivity(AppCompatActivity activity) {
        topActivity = activity;
    }

    /**
     * Folds a status reply into the shared bean, with three cases: null clears the status and the
     * lullaby list, a first bean is kept as it is, and any later bean has its fields copied over
     * one by one only when the incoming value is usable and differs from the stored one.
     */
    public static void mergeBasisInfo(Baby2BasisInfoBean bean) {
        // A null bean resets the status, and the list must be cleared with it: otherwise the list
        // would keep the old six names, because it is only refilled when empty.
        if (bean == null) {
            musicList.clear();
            basisInfoBean = null;
            return;
        }
        // From here on the stored bean is updated in place and the incoming bean is discarded, so
        // references to the stored bean held by pages stay valid.
        if (basisInfoBean != null) {
            // Rule for every string field below: an empty or null incoming value never overwrites
            // the stored one. For example, a stored LED of "1" and a reply with LED "" keeps "1",
            // while a later reply with LED "0" sets it to "0".
            if (!TextUtils.isEmpty(bean.getREQUEST_CMD()) && !TextUtils.equals(basisInfoBean.getREQUEST_CMD(), bean.getREQUEST_CMD())) {
                basisInfoBean.setREQUEST_CMD(bean.getREQUEST_CMD());
            }

            if (!TextUtils.isEmpty(bean.getDEVID()) && !TextUtils.equals(basisInfoBean.getDEVID(), bean.getDEVID())) {
                basisInfoBean.setDEVID(bean.getDEVID());
            }

            if (!TextUtils.isEmpty(bean.getSTATE()) && !TextUtils.equals(basisInfoBean.getSTATE(), bean.getSTATE())) {
                basisInfoBean.setSTATE(bean.getSTATE());
            }

            if (!TextUtils.isEmpty(bean.getLED()) && !TextUtils.equals(basisInfoBean.getLED(), bean.getLED())) {
                basisInfoBean.setLED(bean.getLED());
            }

            if (!TextUtils.isEmpty(bean.getCALIBTIME()) && !TextUtils.equals(basisInfoBean.getCALIBTIME(), bean.getCALIBTIME())) {
                basisInfoBean.setCALIBTIME(bean.getCALIBTIME());
            }

            if (!TextUtils.isEmpty(bean.getFIRMWARE()) && !TextUtils.equals(basisInfoBean.getFIRMWARE(), bean.getFIRMWARE())) {
                basisInfoBean.setFIRMWARE(bean.getFIRMWARE());
            }

            if (!TextUtils.isEmpty(bean.getVER()) && !TextUtils.equals(basisInfoBean.getVER(), bean.getVER())) {
                basisInfoBean.setVER(bean.getVER());
            }

            if (!TextUtils.isEmpty(bean.getRES()) && !TextUtils.equals(basisInfoBean.getRES(), bean.getRES())) {
                basisInfoBean.setRES(bean.getRES());
            }

            if (!TextUtils.isEmpty(bean.getLUMI()) && !TextUtils.equals(basisInfoBean.getLUMI(), bean.getLUMI())) {
                basisInfoBean.setLUMI(bean.getLUMI());
            }

            if (!TextUtils.isEmpty(bean.getCONT()) && !TextUtils.equals(basisInfoBean.getCONT(), bean.getCONT())) {
                basisInfoBean.setCONT(bean.getCONT());
            }

            if (!TextUtils.isEmpty(bean.getSATU()) && !TextUtils.equals(basisInfoBean.getSATU(), bean.getSATU())) {
                basisInfoBean.setSATU(bean.getSATU());
            }

            if (!TextUtils.isEmpty(bean.getFV()) && !TextUtils.equals(basisInfoBean.getFV(), bean.getFV())) {
                basisInfoBean.setFV(bean.getFV());
            }

            if (!TextUtils.isEmpty(bean.getFH()) && !TextUtils.equals(basisInfoBean.getFH(), bean.getFH())) {
                basisInfoBean.setFH(bean.getFH());
            }

            if (!TextUtils.isEmpty(bean.getFC()) && !TextUtils.equals(basisInfoBean.getFC(), bean.getFC())) {
                basisInfoBean.setFC(bean.getFC());
            }

            if (!TextUtils.isEmpty(bean.getPT()) && !TextUtils.equals(basisInfoBean.getPT(), bean.getPT())) {
                basisInfoBean.setPT(bean.getPT());
            }

            if (!TextUtils.isEmpty(bean.getBE()) && !TextUtils.equals(basisInfoBean.getBE(), bean.getBE())) {
                basisInfoBean.setBE(bean.getBE());
            }

            if (!TextUtils.isEmpty(bean.getDEFE()) && !TextUtils.equals(basisInfoBean.getDEFE(), bean.getDEFE())) {
                basisInfoBean.setDEFE(bean.getDEFE());
            }

            if (!TextUtils.isEmpty(bean.getAUDIO()) && !TextUtils.equals(basisInfoBean.getAUDIO(), bean.getAUDIO())) {
                basisInfoBean.setAUDIO(bean.getAUDIO());
            }

            if (!TextUtils.isEmpty(bean.getTimeZone()) && !TextUtils.equals(basisInfoBean.getTimeZone(), bean.getTimeZone())) {
                basisInfoBean.setTimeZone(bean.getTimeZone());
            }

            if (!TextUtils.isEmpty(bean.getBATTERY()) && !TextUtils.equals(basisInfoBean.getBATTERY(), bean.getBATTERY())) {
                basisInfoBean.setBATTERY(bean.getBATTERY());
            }

            if (!TextUtils.isEmpty(bean.getNightLamp()) && !TextUtils.equals(basisInfoBean.getNightLamp(), bean.getNightLamp())) {
                basisInfoBean.setNightLamp(bean.getNightLamp());
            }

            if (!TextUtils.isEmpty(bean.getSD_STATE()) && !TextUtils.equals(basisInfoBean.getSD_STATE(), bean.getSD_STATE())) {
                basisInfoBean.setSD_STATE(bean.getSD_STATE());
            }

            if (!TextUtils.isEmpty(bean.getFORMAT_SDCARD()) && !TextUtils.equals(basisInfoBean.getFORMAT_SDCARD(), bean.getFORMAT_SDCARD())) {
                basisInfoBean.setFORMAT_SDCARD(bean.getFORMAT_SDCARD());
            }

            if (!TextUtils.isEmpty(bean.getRECORDTIME()) && !TextUtils.equals(basisInfoBean.getRECORDTIME(), bean.getRECORDTIME())) {
                basisInfoBean.setRECORDTIME(bean.getRECORDTIME());
            }

            if (!TextUtils.isEmpty(bean.getRESULT()) && !TextUtils.equals(basisInfoBean.getRESULT(), bean.getRESULT())) {
                basisInfoBean.setRESULT(bean.getRESULT());
            }

            if (!TextUtils.isEmpty(bean.getYSGN()) && !TextUtils.equals(basisInfoBean.getYSGN(), bean.getYSGN())) {
                basisInfoBean.setYSGN(bean.getYSGN());
            }

            if (!TextUtils.isEmpty(bean.getSNAPSHOT()) && !TextUtils.equals(basisInfoBean.getSNAPSHOT(), bean.getSNAPSHOT())) {
                basisInfoBean.setSNAPSHOT(bean.getSNAPSHOT());
            }

            if (!TextUtils.isEmpty(bean.getFENCE()) && !TextUtils.equals(basisInfoBean.getFENCE(), bean.getFENCE())) {
                basisInfoBean.setFENCE(bean.getFENCE());
            }

            if (!TextUtils.isEmpty(bean.getDANGER()) && !TextUtils.equals(basisInfoBean.getDANGER(), bean.getDANGER())) {
                basisInfoBean.setDANGER(bean.getDANGER());
            }

            if (!TextUtils.isEmpty(bean.getBLOCK()) && !TextUtils.equals(basisInfoBean.getBLOCK(), bean.getBLOCK())) {
                basisInfoBean.setBLOCK(bean.getBLOCK());
            }

            // Volume is taken only from replies whose own REQUEST_CMD is CHECK_ONLINE or
            // SET_SPEAKER_VOLUME. For example, a SET_SPEAKER_VOLUME reply with volume "7" over a
            // stored "5" sets "7", while the same volume in a reply carrying another command
            // leaves "5".
            if ((TextUtils.equals("CHECK_ONLINE", bean.getREQUEST_CMD()) || TextUtils.equals("SET_SPEAKER_VOLUME", bean.getREQUEST_CMD())) && !TextUtils.isEmpty(bean.getVolume()) && !TextUtils.equals(basisInfoBean.getVolume(), bean.getVolume())) {
                basisInfoBean.setVolume(bean.getVolume());
            }

            if (!TextUtils.isEmpty(bean.getMusicState()) && !TextUtils.equals(basisInfoBean.getMusicState(), bean.getMusicState())) {
                basisInfoBean.setMusicState(bean.getMusicState());
            }

            // The six music fields merge under the same rule, but the lullaby list further down is
            // filled from the incoming bean, not from these merged values.
            if (!TextUtils.isEmpty(bean.getMusic0()) && !TextUtils.equals(basisInfoBean.getMusic0(), bean.getMusic0())) {
                basisInfoBean.setMusic0(bean.getMusic0());
            }

            if (!TextUtils.isEmpty(bean.getMusic1()) && !TextUtils.equals(basisInfoBean.getMusic1(), bean.getMusic1())) {
                basisInfoBean.setMusic1(bean.getMusic1());
            }

            if (!TextUtils.isEmpty(bean.getMusic2()) && !TextUtils.equals(basisInfoBean.getMusic2(), bean.getMusic2())) {
                basisInfoBean.setMusic2(bean.getMusic2());
            }

            if (!TextUtils.isEmpty(bean.getMusic3()) && !TextUtils.equals(basisInfoBean.getMusic3(), bean.getMusic3())) {
                basisInfoBean.setMusic3(bean.getMusic3());
            }

            if (!TextUtils.isEmpty(bean.getMusic4()) && !TextUtils.equals(basisInfoBean.getMusic4(), bean.getMusic4())) {
                basisInfoBean.setMusic4(bean.getMusic4());
            }

            if (!TextUtils.isEmpty(bean.getMusic5()) && !TextUtils.equals(basisInfoBean.getMusic5(), bean.getMusic5())) {
                basisInfoBean.setMusic5(bean.getMusic5());
            }

            if (!TextUtils.isEmpty(bean.getCUR_MUSIC()) && !TextUtils.equals(basisInfoBean.getCUR_MUSIC(), bean.getCUR_MUSIC())) {
                basisInfoBean.setCUR_MUSIC(bean.getCUR_MUSIC());
            }

            if (!TextUtils.isEmpty(bean.getCRY_APPEASE()) && !TextUtils.equals(basisInfoBean.getCRY_APPEASE(), bean.getCRY_APPEASE())) {
                basisInfoBean.setCRY_APPEASE(bean.getCRY_APPEASE());
            }

            if (!TextUtils.isEmpty(bean.getTEMPERATURE()) && !TextUtils.equals(basisInfoBean.getTEMPERATURE(), bean.getTEMPERATURE())) {
                basisInfoBean.setTEMPERATURE(bean.getTEMPERATURE());
            }

            if (!TextUtils.isEmpty(bean.getTEMPERATURE_UNIT()) && !TextUtils.equals(basisInfoBean.getTEMPERATURE_UNIT(), bean.getTEMPERATURE_UNIT())) {
                basisInfoBean.setTEMPERATURE_UNIT(bean.getTEMPERATURE_UNIT());
            }

            if (!TextUtils.isEmpty(bean.getHUMIDITY()) && !TextUtils.equals(basisInfoBean.getHUMIDITY(), bean.getHUMIDITY())) {
                basisInfoBean.setHUMIDITY(bean.getHUMIDITY());
            }

            if (!TextUtils.isEmpty(bean.getAPPEASE()) && !TextUtils.equals(basisInfoBean.getAPPEASE(), bean.getAPPEASE())) {
                basisInfoBean.setAPPEASE(bean.getAPPEASE());
            }

            if (!TextUtils.isEmpty(bean.getSTART_TIME()) && !TextUtils.equals(basisInfoBean.getSTART_TIME(), bean.getSTART_TIME())) {
                basisInfoBean.setSTART_TIME(bean.getSTART_TIME());
            }

            if (!TextUtils.isEmpty(bean.getEND_TIME()) && !TextUtils.equals(basisInfoBean.getEND_TIME(), bean.getEND_TIME())) {
                basisInfoBean.setEND_TIME(bean.getEND_TIME());
            }

            if (!TextUtils.isEmpty(bean.getFENCE_DISPLAY()) && !TextUtils.equals(basisInfoBean.getFENCE_DISPLAY(), bean.getFENCE_DISPLAY())) {
                basisInfoBean.setFENCE_DISPLAY(bean.getFENCE_DISPLAY());
            }

            if (!TextUtils.isEmpty(bean.getDANGER_DISPLAY()) && !TextUtils.equals(basisInfoBean.getDANGER_DISPLAY(), bean.getDANGER_DISPLAY())) {
                basisInfoBean.setDANGER_DISPLAY(bean.getDANGER_DISPLAY());
            }

            if (!TextUtils.isEmpty(bean.getFENCE_ACTIVITY()) && !TextUtils.equals(basisInfoBean.getFENCE_ACTIVITY(), bean.getFENCE_ACTIVITY())) {
                basisInfoBean.setFENCE_ACTIVITY(bean.getFENCE_ACTIVITY());
            }

            if (!TextUtils.isEmpty(bean.getDANGER_ACTIVITY()) && !TextUtils.equals(basisInfoBean.getDANGER_ACTIVITY(), bean.getDANGER_ACTIVITY())) {
                basisInfoBean.setDANGER_ACTIVITY(bean.getDANGER_ACTIVITY());
            }

            if (!TextUtils.isEmpty(bean.getMOVING_NOTIFY()) && !TextUtils.equals(basisInfoBean.getMOVING_NOTIFY(), bean.getMOVING_NOTIFY())) {
                basisInfoBean.setMOVING_NOTIFY(bean.getMOVING_NOTIFY());
            }

            if (!TextUtils.isEmpty(bean.getIP_ADDR()) && !TextUtils.equals(basisInfoBean.getIP_ADDR(), bean.getIP_ADDR())) {
                basisInfoBean.setIP_ADDR(bean.getIP_ADDR());
            }

            if (!TextUtils.isEmpty(bean.getRTSP_ADDR()) && !TextUtils.equals(basisInfoBean.getRTSP_ADDR(), bean.getRTSP_ADDR())) {
                basisInfoBean.setRTSP_ADDR(bean.getRTSP_ADDR());
            }

            if (!TextUtils.isEmpty(bean.getRESP_TYPE()) && !TextUtils.equals(basisInfoBean.getRESP_TYPE(), bean.getRESP_TYPE())) {
                basisInfoBean.setRESP_TYPE(bean.getRESP_TYPE());
            }

            if (!TextUtils.isEmpty(bean.getSuccess()) && !TextUtils.equals(basisInfoBean.getSuccess(), bean.getSuccess())) {
                basisInfoBean.setSuccess(bean.getSuccess());
            }

            if (!TextUtils.isEmpty(bean.getFaceid()) && !TextUtils.equals(basisInfoBean.getFaceid(), bean.getFaceid())) {
                basisInfoBean.setFaceid(bean.getFaceid());
            }

            if (!TextUtils.isEmpty(bean.getSET_ENCODE_H265()) && !TextUtils.equals(basisInfoBean.getSET_ENCODE_H265(), bean.getSET_ENCODE_H265())) {
                basisInfoBean.setSET_ENCODE_H265(bean.getSET_ENCODE_H265());
            }

            if (!TextUtils.isEmpty(bean.getSLEEP_TRACKING()) && !TextUtils.equals(basisInfoBean.getSLEEP_TRACKING(), bean.getSLEEP_TRACKING())) {
                basisInfoBean.setSLEEP_TRACKING(bean.getSLEEP_TRACKING());
            }

            if (!TextUtils.isEmpty(bean.getCAMERA_MODEL()) && !TextUtils.equals(basisInfoBean.getCAMERA_MODEL(), bean.getCAMERA_MODEL())) {
                basisInfoBean.setCAMERA_MODEL(bean.getCAMERA_MODEL());
            }

            if (!TextUtils.isEmpty(bean.getWIFI_SSID()) && !TextUtils.equals(basisInfoBean.getWIFI_SSID(), bean.getWIFI_SSID())) {
                basisInfoBean.setWIFI_SSID(bean.getWIFI_SSID());
            }

            if (!TextUtils.isEmpty(bean.getWIFI_SIGNAL()) && !TextUtils.equals(basisInfoBean.getWIFI_SIGNAL(), bean.getWIFI_SIGNAL())) {
                basisInfoBean.setWIFI_SIGNAL(bean.getWIFI_SIGNAL());
            }

            if (!TextUtils.isEmpty(bean.getCRY_DETECT_SENSE()) && !TextUtils.equals(basisInfoBean.getCRY_DETECT_SENSE(), bean.getCRY_DETECT_SENSE())) {
                basisInfoBean.setCRY_DETECT_SENSE(bean.getCRY_DETECT_SENSE());
            }

            if (!TextUtils.isEmpty(bean.getBREATHING_LED()) && !TextUtils.equals(basisInfoBean.getBREATHING_LED(), bean.getBREATHING_LED())) {
                basisInfoBean.setBREATHING_LED(bean.getBREATHING_LED());
            }

            if (!TextUtils.isEmpty(bean.getMUSIC_APPEASING()) && !TextUtils.equals(basisInfoBean.getMUSIC_APPEASING(), bean.getMUSIC_APPEASING())) {
                basisInfoBean.setMUSIC_APPEASING(bean.getMUSIC_APPEASING());
            }

            if (!TextUtils.isEmpty(bean.getAIBOX()) && !TextUtils.equals(basisInfoBean.getAIBOX(), bean.getAIBOX())) {
                basisInfoBean.setAIBOX(bean.getAIBOX());
            }

            if (!TextUtils.isEmpty(bean.getMAC_ADDR()) && !TextUtils.equals(basisInfoBean.getMAC_ADDR(), bean.getMAC_ADDR())) {
                basisInfoBean.setMAC_ADDR(bean.getMAC_ADDR());
            }

            if (!TextUtils.isEmpty(bean.getDISABLE_NOTIFY()) && !TextUtils.equals(basisInfoBean.getDISABLE_NOTIFY(), bean.getDISABLE_NOTIFY())) {
                basisInfoBean.setDISABLE_NOTIFY(bean.getDISABLE_NOTIFY());
            }

            // The three mp3 numbers are compared with != instead of TextUtils, and an incoming
            // value of -10000 is never copied. For example, a stored 30 with an incoming -10000
            // stays 30, while an incoming 45 becomes 45.
            if (basisInfoBean.getMp3_full_sec() != bean.getMp3_full_sec() && bean.getMp3_full_sec() != -10000) {
                basisInfoBean.setMp3_full_sec(bean.getMp3_full_sec());
            }

            if (basisInfoBean.getMp3_current_sec() != bean.getMp3_current_sec() && bean.getMp3_current_sec() != -10000) {
                basisInfoBean.setMp3_current_sec(bean.getMp3_current_sec());
            }

            if (basisInfoBean.getMp3_state() != bean.getMp3_state() && bean.getMp3_state() != -10000) {
                basisInfoBean.setMp3_state(bean.getMp3_state());
            }

            // The mp3 name goes back to the string rule: an empty name keeps the last one even
            // when the mp3 numbers above have changed.
            if (!TextUtils.isEmpty(bean.getMp3_name()) && !TextUtils.equals(basisInfoBean.getMp3_name(), bean.getMp3_name())) {
                basisInfoBean.setMp3_name(bean.getMp3_name());
            }
            if (!TextUtils.isEmpty(bean.getSLEEP_REPORT()) && !TextUtils.equals(basisInfoBean.getSLEEP_REPORT(), bean.getSLEEP_REPORT())) {
                basisInfoBean.setSLEEP_REPORT(bean.getSLEEP_REPORT());
            }

            if (!TextUtils.isEmpty(bean.getAlbum_id()) && !TextUtils.equals(basisInfoBean.getAlbum_id(), bean.getAlbum_id())) {
                basisInfoBean.setAlbum_id(bean.getAlbum_id());
            }

            if (!TextUtils.isEmpty(bean.getPlay_id()) && !TextUtils.equals(basisInfoBean.getPlay_id(), bean.getPlay_id())) {
                basisInfoBean.setPlay_id(bean.getPlay_id());
            }

            if (!TextUtils.isEmpty(bean.getFM_MODE()) && !TextUtils.equals(basisInfoBean.getFM_MODE(), bean.getFM_MODE())) {
                basisInfoBean.setFM_MODE(bean.getFM_MODE());
            }

            if (!TextUtils.isEmpty(bean.getCUR_ALBUM()) && !TextUtils.equals(basisInfoBean.getCUR_ALBUM(), bean.getCUR_ALBUM())) {
                basisInfoBean.setCUR_ALBUM(bean.getCUR_ALBUM());
            }

            if (!TextUtils.isEmpty(bean.getCUR_PLAYID()) && !TextUtils.equals(basisInfoBean.getCUR_PLAYID(), bean.getCUR_PLAYID())) {
                basisInfoBean.setCUR_PLAYID(bean.getCUR_PLAYID());
            }

            if (!TextUtils.isEmpty(bean.getSLEEP_TRACK_SENSE()) && !TextUtils.equals(basisInfoBean.getSLEEP_TRACK_SENSE(), bean.getSLEEP_TRACK_SENSE())) {
                basisInfoBean.setSLEEP_TRACK_SENSE(bean.getSLEEP_TRACK_SENSE());
            }

            if (!TextUtils.isEmpty(bean.getSLEEP_NOTIFY()) && !TextUtils.equals(basisInfoBean.getSLEEP_NOTIFY(), bean.getSLEEP_NOTIFY())) {
                basisInfoBean.setSLEEP_NOTIFY(bean.getSLEEP_NOTIFY());
            }

            if (!TextUtils.isEmpty(bean.getFENCE_NOTIFY()) && !TextUtils.equals(basisInfoBean.getFENCE_NOTIFY(), bean.getFENCE_NOTIFY())) {
                basisInfoBean.setFENCE_NOTIFY(bean.getFENCE_NOTIFY());
            }

            if (!TextUtils.isEmpty(bean.getAPPEASE_NOTIFY()) && !TextUtils.equals(basisInfoBean.getAPPEASE_NOTIFY(), bean.getAPPEASE_NOTIFY())) {
                basisInfoBean.setAPPEASE_NOTIFY(bean.getAPPEASE_NOTIFY());
            }

            if (!TextUtils.isEmpty(bean.getBLOCK_NOTIFY()) && !TextUtils.equals(basisInfoBean.getBLOCK_NOTIFY(), bean.getBLOCK_NOTIFY())) {
                basisInfoBean.setBLOCK_NOTIFY(bean.getBLOCK_NOTIFY());
            }

            if (!TextUtils.isEmpty(bean.getCRYDET_TIME()) && !TextUtils.equals(basisInfoBean.getCRYDET_TIME(), bean.getCRYDET_TIME())) {
                basisInfoBean.setCRYDET_TIME(bean.getCRYDET_TIME());
            }

            if (!TextUtils.isEmpty(bean.getPLAYTIME()) && !TextUtils.equals(basisInfoBean.getPLAYTIME(), bean.getPLAYTIME())) {
                basisInfoBean.setPLAYTIME(bean.getPLAYTIME());
            }

            if (!TextUtils.isEmpty(bean.getEND_PLAYTIME()) && !TextUtils.equals(basisInfoBean.getEND_PLAYTIME(), bean.getEND_PLAYTIME())) {
                basisInfoBean.setEND_PLAYTIME(bean.getEND_PLAYTIME());
            }

            if (!TextUtils.isEmpty(bean.getFENCEDET_TIME()) && !TextUtils.equals(basisInfoBean.getFENCEDET_TIME(), bean.getFENCEDET_TIME())) {
                basisInfoBean.setFENCEDET_TIME(bean.getFENCEDET_TIME());
            }
            if (!TextUtils.isEmpty(bean.getFENCEDET_SENSE()) && !TextUtils.equals(basisInfoBean.getFENCEDET_SENSE(), bean.getFENCEDET_SENSE())) {
                basisInfoBean.setFENCEDET_SENSE(bean.getFENCEDET_SENSE());
            }
            // FrameSendResult and BufUsageRate follow the same rule, so a reply without them keeps
            // the last reported values rather than clearing them.
            if (!TextUtils.isEmpty(bean.getFrameSendResult()) && !TextUtils.equals(basisInfoBean.getFrameSendResult(), bean.getFrameSendResult())) {
                basisInfoBean.setFrameSendResult(bean.getFrameSendResult());
            }
            if (!TextUtils.isEmpty(bean.getBufUsageRate()) && !TextUtils.equals(basisInfoBean.getBufUsageRate(), bean.getBufUsageRate())) {
                basisInfoBean.setBufUsageRate(bean.getBufUsageRate());
            }
            if (!TextUtils.isEmpty(bean.getSPEAKER()) && !TextUtils.equals(basisInfoBean.getSPEAKER(), bean.getSPEAKER())) {
                basisInfoBean.setSPEAKER(bean.getSPEAKER());
            }

            if (!TextUtils.isEmpty(bean.getNOTIFY_TIME()) && !TextUtils.equals(basisInfoBean.getNOTIFY_TIME(), bean.getNOTIFY_TIME())) {
                basisInfoBean.setNOTIFY_TIME(bean.getNOTIFY_TIME());
            }
            if (!TextUtils.isEmpty(bean.getCLOSE_AI()) && !TextUtils.equals(basisInfoBean.getCLOSE_AI(), bean.getCLOSE_AI())) {
                basisInfoBean.setCLOSE_AI(bean.getCLOSE_AI());
            }
            if (!TextUtils.isEmpty(bean.getNIGHT_SNAP()) && !TextUtils.equals(basisInfoBean.getNIGHT_SNAP(), bean.getNIGHT_SNAP())) {
                basisInfoBean.setNIGHT_SNAP(bean.getNIGHT_SNAP());
            }
            if (!TextUtils.isEmpty(bean.getBetaDownloadResult()) && !TextUtils.equals(basisInfoBean.getBetaDownloadResult(), bean.getBetaDownloadResult())) {
                basisInfoBean.setBetaDownloadResult(bean.getBetaDownloadResult());
            }
            if (!TextUtils.isEmpty(bean.getBETA()) && !TextUtils.equals(basisInfoBean.getBETA(), bean.getBETA())) {
                basisInfoBean.setBETA(bean.getBETA());
            }
            if (!TextUtils.isEmpty(bean.getLOGO()) && !TextUtils.equals(basisInfoBean.getLOGO(), bean.getLOGO())) {
                basisInfoBean.setLOGO(bean.getLOGO());
            }
            if (!TextUtils.isEmpty(bean.getAPPEASE()) && !TextUtils.equals(basisInfoBean.getAPPEASE(), bean.getAPPEASE())) {
                basisInfoBean.setAPPEASE(bean.getAPPEASE());
            }

            if (!TextUtils.isEmpty(bean.getBabyAppearNotify()) && !TextUtils.equals(basisInfoBean.getBabyAppearNotify(), bean.getBabyAppearNotify())) {
                basisInfoBean.setBabyAppearNotify(bean.getBabyAppearNotify());
            }

            if (!TextUtils.isEmpty(bean.getParlorWorkTime()) && !TextUtils.equals(basisInfoBean.getParlorWorkTime(), bean.getParlorWorkTime())) {
                basisInfoBean.setParlorWorkTime(bean.getParlorWorkTime());
            }

            // CurAIMode and the fields after it merge like the rest; a new field added to the bean
            // needs its own block here, or merges will never update it.
            if(!TextUtils.isEmpty(bean.getCurAIMode()) && !TextUtils.equals(basisInfoBean.getCurAIMode(), bean.getCurAIMode())){
                basisInfoBean.setCurAIMode(bean.getCurAIMode());
            }

            if(!TextUtils.isEmpty(bean.getMOS_ENABLE()) && !TextUtils.equals(basisInfoBean.getMOS_ENABLE(), bean.getMOS_ENABLE())){
                basisInfoBean.setMOS_ENABLE(bean.getMOS_ENABLE());
            }

            if(!TextUtils.isEmpty(bean.getMOS_SET()) && !TextUtils.equals(basisInfoBean.getMOS_SET(), bean.getMOS_SET())){
                basisInfoBean.setMOS_SET(bean.getMOS_SET());
            }

            if(!TextUtils.isEmpty(bean.getTEMP_NOTIFY()) && !TextUtils.equals(basisInfoBean.getTEMP_NOTIFY(), bean.getTEMP_NOTIFY())){
                basisInfoBean.setTEMP_NOTIFY(bean.getTEMP_NOTIFY());
            }

            if(!TextUtils.isEmpty(bean.getGROWTH_NOTIFY()) && !TextUtils.equals(basisInfoBean.getGROWTH_NOTIFY(), bean.getGROWTH_NOTIFY())){
                basisInfoBean.setGROWTH_NOTIFY(bean.getGROWTH_NOTIFY());
            }

            if(!TextUtils.isEmpty(bean.getASLEEP_MUTE()) && !TextUtils.equals(basisInfoBean.getASLEEP_MUTE(), bean.getASLEEP_MUTE())){
                basisInfoBean.setASLEEP_MUTE(bean.getASLEEP_MUTE());
            }

            if(!TextUtils.isEmpty(bean.getSNAP_BABY())
                    && !TextUtils.equals(basisInfoBean.getSNAP_BABY(),bean.getSNAP_BABY())){
                basisInfoBean.setSNAP_BABY(bean.getSNAP_BABY());
            }

            // The list is built only while empty, so once filled, later music names do not replace
            // it until a null merge or resetState clears it. It always receives six entries
            // straight from the incoming bean, and an entry can be empty or null when the reply
            // lacked that field. The first bean, kept by the else branch, never fills the list;
            // the second non-null merge does.
            if (musicList.size() == 0) {
                musicList.add(bean.getMusic0());
                musicList.add(bean.getMusic1());
                musicList.add(bean.getMusic2());
                musicList.add(bean.getMusic3());
                musicList.add(bean.getMusic4());
                musicList.add(bean.getMusic5());
            }

        } else {
            // Stores the reference itself, so the caller's object becomes the shared state and
            // later merges write into it.
            basisInfoBean = bean;
        }
    }

    // The names the module's pages call these members by.
    public static MyCamera getCamera() {
        // Same field as getmCamera; both getters return the same reference.
        return mCamera;
    }

    public static StreamClient getDeviceLink() {
        return streamClient;
    }

    public static StreamClient getSession() {
        return streamClient;
    }

    public static StreamClient getCameraSession() {
        return streamClient;
    }

    public static StreamClient getIotcSession() {
        return streamClient;
    }

    public static StreamClient getAvClient() {
        return streamClient;
    }

    /**
     * Same bean as getBabyBasisInfoBean.
     */
    public static Baby2BasisInfoBean getBasisInfo() {
        return basisInfoBean;
    }

    /**
     * Not a plain setter: it merges, so a bean with empty fields keeps the stored values, and null
     * clears both the status and the lullaby list.
     */
    public static void setBasisInfo(Baby2BasisInfoBean bean) {
        mergeBasisInfo(bean);
    }

    /**
     * Same list object as getMusicList.
     */
    public static List<String> getLullabyList() {
        return musicList;
    }

    /**
     * setCamera and setCameraSession both forward to setDeviceAndCamera and have the same effect.
     */
    public static void setCamera(StreamClient device, MyCamera camera) {
        setDeviceAndCamera(device, camera);
    }

    public static void setCameraSession(StreamClient device, MyCamera camera) {
        setDeviceAndCamera(device, camera);
    }

    public static void setTopActivity(AppCompatActivity activity) {
        setCurrentActivity(activity);
    }

    /** The playback page's back-to-live button: the pages above the main page close. */
    public static void openSettings() {
        // Goes through backToMain to finishAllActivities, so the listed pages are finished and a
        // BackToLive event is posted; the list itself stays filled until onMainResume clears it.
        backToMain();
    }

    /** The main page is on top again: the pages listed above it are gone. */
    public static void onMainResume() {
        // Only the list is emptied; the pages that were in it are not finished here.
        clearActivities();
    }

    /** The main page closed: the device link, camera and device state go with it. */
    public static void onMainFinish() {
        // Besides clearing the link, camera and status, this nulls topActivity without finishing
        // that page.
        resetState();
    }

    /**
     * No duplicate check is made, so a page added twice appears twice in the list.
     */
    public static void addActivity(AppCompatActivity activity) {
        pushActivity(activity);
    }

    /**
     * Same effect as openSettings; both end in finishAllActivities.
     */
    public static void backToMain() {
        finishAllActivities();
    }

    //将页面入栈
    public static void pushActivity(AppCompatActivity activity) {
        // Appends at the end, so the list runs from the oldest page to the newest;
        // finishAllActivities reverses it to finish the newest first.
        activityList.add(activity);
    }

    //清空存放的页面
    public static void clearActivities() {
        // The list is emptied only here; finishing a page does not remove it from the list.
        activityList.clear();
    }

    //重置
    public static void resetState() {
        // The nullable fields are set to null, but musicList is cleared in place because its
        // reference is final; activityList is left as it is.
        streamClient = null;
        mCamera = null;
        musicList.clear();
        basisInfoBean = null;
        topActivity = null;
    }

    //将所有页面finish掉
    public static void finishAllActivities() {
        // Reversing in place makes the loop finish the newest page first; afterwards the list
        // keeps the reversed order and is not emptied here.
        Collections.reverse(activityList);
        for (AppCompatActivity activity : activityList) {
            activity.finish();
        }
        // Posted after the finish calls are made, with key BackToLive and a null value, so
        // subscribers on the default EventBus are told once the finishes have been requested.
        EventBus.getDefault().post(new KeyValueSlot("BackToLive", null));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after the base class has run its own onCreate; from here on, static code can reach
        // this instance through application.
        application = this;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Finishing has to come before resetState, because resetState nulls topActivity; in the
        // other order the page would never be finished.
        if (topActivity != null) {
            topActivity.finish();
        }
        // After the reset, every getter here returns null and the lullaby list is empty until a
        // device and status are set again.
        resetState();
    }
}
