/*
 * Holds a list of FMListDetailBean records in data, exposed only by a getter; each record's
 * strings read as null and voiceDuration as 0 when unset.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class FMListBean extends BaseBean {
    private List<FMListDetailBean> data;

    /**
     * Nested static, so it can be built without an FMListBean; its fmId is separate from the outer
     * bean and nothing here links the two.
     */
    public static class FMListDetailBean {
        private String fmId;
        private String voiceDetails;
        private int voiceDuration;
        private String voiceId;
        private String voiceImgPath;
        private String voiceName;

        public String getFmId() {
            return this.fmId;
        }

        public String getVoiceDetails() {
            return this.voiceDetails;
        }

        public int getVoiceDuration() {
            return this.voiceDuration;
        }

        public String getVoiceId() {
            return this.voiceId;
        }

        public String getVoiceImgPath() {
            return this.voiceImgPath;
        }

        public String getVoiceName() {
            return this.voiceName;
        }
    }

    public List<FMListDetailBean> getData() {
        return this.data;
    }
}
