/*
 * Adds one update record to the BaseBean fields: an id, a creation time, a version number,
 * description text and an integer device type, all read-only here.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

public class UpdateContentBean extends BaseBean {

    private UpdateContentBeanDetail data;

    public UpdateContentBeanDetail getData() {
        return data;
    }

    /**
     * Declared without static, so each instance belongs to an enclosing UpdateContentBean.
     */
    public class UpdateContentBeanDetail {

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

        private String otaId;
        private String createTime;
        private String versionNum;
        private String content;
        private int deviceType;
    }
}
