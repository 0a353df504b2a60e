/*
 * Holds a getter-only list of entries. Each entry carries an fmId, voice details, id, image path
 * and name strings, and an int duration. Nothing here checks that entries share an fmId or orders
 * the list.
 */
package com.bridarex.babypro.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class FMListBean extends BaseBean {
    private List<FMListDetailBean> data;

    public List<FMListDetailBean> getData() {
        return data;
    }

    public static class FMListDetailBean {
        private String fmId;
        private String voiceDetails;
        /**
         * Because this is an int, an absent duration reads as 0 instead of null.
         */
        private int voiceDuration;
        private String voiceId;
        private String voiceImgPath;
        private String voiceName;

        public String getFmId() {
            return fmId;
        }

        public String getVoiceDetails() {
            return voiceDetails;
        }

        public int getVoiceDuration() {
            return voiceDuration;
        }

        public String getVoiceId() {
            return voiceId;
        }

        public String getVoiceImgPath() {
            return voiceImgPath;
        }

        public String getVoiceName() {
            return voiceName;
        }
    }
}
