/*
 * Holds one detail object with version text and identifiers, exposed only through getters.
 */
package com.landador.obvera.bean;

import com.bridarex.baselib.bean.BaseBean;

public class UpdateContentBean extends BaseBean {

    private UpdateContentBeanDetail data;

    public UpdateContentBeanDetail getData() {
        return data;
    }

    /**
     * An inner class, not a static one, so every instance belongs to an enclosing
     * UpdateContentBean and cannot be created with new without one.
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
