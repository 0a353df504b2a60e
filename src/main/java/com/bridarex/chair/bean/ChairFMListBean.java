/*
 * A read-only wrapper for a list of FMListDetailBean items. Neither the outer data list nor any
 * item field has a setter, so values can arrive only from inside the class or through reflection.
 * Until then, the getters return null or 0.
 */
package com.bridarex.chair.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class ChairFMListBean extends BaseBean {

    private List<FMListDetailBean> data;

    public List<FMListDetailBean> getData() {
        return data;
    }

    public static class FMListDetailBean {
        private String fmId;
        private String voiceDetails;
        /**
         * The only numeric field in the item. It stays 0 when nothing fills it, and no unit is
         * enforced.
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
