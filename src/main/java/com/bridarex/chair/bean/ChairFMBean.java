/*
 * Wraps a list of FMBean items under the data field of a BaseBean subclass. Each item carries text
 * fields that are exposed through getters, but albumSign is the only one with a setter. The
 * remaining fields can therefore be filled only from within the class or by reflection.
 */
package com.bridarex.chair.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class ChairFMBean extends BaseBean {

    private List<FMBean> data;

    /**
     * Returns the stored list itself, which may be null. There is no empty-list fallback here.
     */
    public List<FMBean> getData() {
        return data;
    }

    public void setData(List<FMBean> data) {
        this.data = data;
    }

    public static class FMBean {
        private String albumSign;
        private String details;
        private String fmId;
        private String fmVoicePaht;
        private String imgPath;

        public String getAlbumSign() {
            return albumSign;
        }

        public String getDetails() {
            return details;
        }

        public String getFmId() {
            return fmId;
        }

        public String getFmVoicePaht() {
            return fmVoicePaht;
        }

        public String getImgPath() {
            return imgPath;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Declared after the getters but otherwise an ordinary field. getTitle returns null until
         * it is filled.
         */
        private String title;

        public void setAlbumSign(String albumSign) {
            this.albumSign = albumSign;
        }
    }
}
