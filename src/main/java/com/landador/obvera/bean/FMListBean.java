/*
 * Holds a list of voice entries, each tied to an fmId. Neither level has setters, so values can
 * only come from code that writes the private fields directly.
 */
package com.landador.obvera.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class FMListBean extends BaseBean {
    private List<FMListDetailBean> data;

    public List<FMListDetailBean> getData() {
        return data;
    }

    public static class FMListDetailBean {
        private String fmId;
        private String voiceName;
        private String voiceId;
        private String voiceDetails;
        /**
         * An int, so a duration that was never set reads 0 rather than null.
         */
        private int voiceDuration;
        private String voiceImgPath;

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
