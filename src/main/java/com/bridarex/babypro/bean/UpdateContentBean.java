/*
 * Wraps one detail record in data, holding content, time, OTA id and version strings plus an int
 * deviceType.
 */
package com.bridarex.babypro.bean;

import com.bridarex.baselib.bean.BaseBean;

public class UpdateContentBean extends BaseBean {

    private UpdateContentBeanDetail data;

    public UpdateContentBeanDetail getData() {
        return data;
    }

    /**
     * The class is an inner, non-static class, so each instance needs an enclosing
     * UpdateContentBean; code outside must write outer.new UpdateContentBeanDetail(). deviceType
     * reads as 0 when absent.
     */
    public class UpdateContentBeanDetail {
        private String content;
        private String createTime;
        private int deviceType;
        private String otaId;
        private String versionNum;

        public String getContent() {
            return content;
        }

        public String getCreateTime() {
            return createTime;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public String getOtaId() {
            return otaId;
        }

        public String getVersionNum() {
            return versionNum;
        }
    }
}
