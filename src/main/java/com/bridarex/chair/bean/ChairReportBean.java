/*
 * A Serializable report tree. The outer bean holds one DataBean with three int totals and four
 * lists of CryInfosBean, String, SleepInfosBean and WeekInfosBean items. Each list getter returns
 * a new empty list when nothing is stored, and the nested string getters and setters map null to
 * an empty string. The outer getData, however, returns null when no DataBean is stored.
 */
package com.bridarex.chair.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChairReportBean extends BaseBean implements Serializable {

    private DataBean data;

    /**
     * Unlike the list getters below, this has no fallback, so callers must check for null before
     * reading any report field.
     */
    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {
        private List<CryInfosBean> cryInfos;
        private int maxSleepDuration;
        /**
         * Plain strings with no wrapper bean. An empty result here cannot be told apart from a
         * list that was never set.
         */
        private List<String> movingInfos;
        /**
         * Not derived from movingInfos, so the two can disagree. For example, movingNumber 3 can
         * sit alongside an empty movingInfos list.
         */
        private int movingNumber;
        private List<SleepInfosBean> sleepInfos;
        /**
         * Stored as given rather than summed from the sleepDuration values in sleepInfos.
         */
        private int sumSleep;
        private List<WeekInfosBean> weekInfos;

        public List<CryInfosBean> getCryInfos() {
            // The fallback list is created on each call and never assigned back, so changes to it
            // are lost while cryInfos stays null.
            return cryInfos == null ? new ArrayList<>() : cryInfos;
        }

        public int getMaxSleepDuration() {
            return maxSleepDuration;
        }

        public List<String> getMovingInfos() {
            return movingInfos == null ? new ArrayList<>() : movingInfos;
        }

        public int getMovingNumber() {
            return movingNumber;
        }

        public List<SleepInfosBean> getSleepInfos() {
            return sleepInfos == null ? new ArrayList<>() : sleepInfos;
        }

        public int getSumSleep() {
            return sumSleep;
        }

        public List<WeekInfosBean> getWeekInfos() {
            return weekInfos == null ? new ArrayList<>() : weekInfos;
        }

        public void setCryInfos(List<CryInfosBean> cryInfos) {
            this.cryInfos = cryInfos;
        }

        public void setMaxSleepDuration(int maxSleepDuration) {
            this.maxSleepDuration = maxSleepDuration;
        }

        public void setMovingInfos(List<String> movingInfos) {
            this.movingInfos = movingInfos;
        }

        public void setMovingNumber(int movingNumber) {
            this.movingNumber = movingNumber;
        }

        public void setSleepInfos(List<SleepInfosBean> sleepInfos) {
            this.sleepInfos = sleepInfos;
        }

        public void setSumSleep(int sumSleep) {
            this.sumSleep = sumSleep;
        }

        public void setWeekInfos(List<WeekInfosBean> weekInfos) {
            this.weekInfos = weekInfos;
        }

        /**
         * The same label-and-int shape as CryInfosBean, kept as a separate type. The two are not
         * interchangeable even though their fields match.
         */
        public static class WeekInfosBean implements Serializable {
            private String weekx;
            private int weeky;

            public String getWeekx() {
                return weekx == null ? "" : weekx;
            }

            public int getWeeky() {
                return weeky;
            }

            public void setWeekx(String weekx) {
                this.weekx = weekx == null ? "" : weekx;
            }

            public void setWeeky(int weeky) {
                this.weeky = weeky;
            }
        }

        /**
         * y is an int here, while the chart point beans store y as a float. Copying into them
         * widens the value without loss.
         */
        public static class CryInfosBean implements Serializable {
            private String x;
            private int y;

            public String getX() {
                return x == null ? "" : x;
            }

            public int getY() {
                return y;
            }

            public void setX(String x) {
                this.x = x == null ? "" : x;
            }

            public void setY(int y) {
                this.y = y;
            }
        }

        public static class SleepInfosBean implements Serializable {
            private String asleepSleepTime;
            /**
             * Duration is an int, while the asleep and wake times are strings. Nothing checks that
             * the wake time follows the asleep time or that the duration matches them.
             */
            private int sleepDuration;
            private String sleepId;
            private String wakeSleepTime;

            public String getAsleepSleepTime() {
                return asleepSleepTime == null ? "" : asleepSleepTime;
            }

            public int getSleepDuration() {
                return sleepDuration;
            }

            public String getSleepId() {
                // A missing id reads as an empty string, so an unset id and an explicitly empty
                // one look the same to callers.
                return sleepId == null ? "" : sleepId;
            }

            public String getWakeSleepTime() {
                return wakeSleepTime == null ? "" : wakeSleepTime;
            }

            public void setAsleepSleepTime(String asleepSleepTime) {
                this.asleepSleepTime = asleepSleepTime == null ? "" : asleepSleepTime;
            }

            public void setSleepDuration(int sleepDuration) {
                this.sleepDuration = sleepDuration;
            }

            public void setSleepId(String sleepId) {
                this.sleepId = sleepId == null ? "" : sleepId;
            }

            public void setWakeSleepTime(String wakeSleepTime) {
                this.wakeSleepTime = wakeSleepTime == null ? "" : wakeSleepTime;
            }
        }
    }
}
