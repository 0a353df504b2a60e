/*
 * A mutable tree for a report. The outer bean holds one DataBean, which carries five int summary
 * values and three lists of nested beans. Every accessor passes values straight through with no
 * null handling, so getData and each list getter can return null, and int fields default to 0.
 * MealTimeBean keeps start and end as ints but its update and upload times as strings.
 * WeekDurationBean pairs a day string with a float average and an int maximum. WeekNumBean pairs a
 * day string with a count.
 */
package com.bridarex.chair.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class ChairMealReportBean extends BaseBean {

    private DataBean data;

    /**
     * May return null, because no fallback object is created, so callers must check before reading
     * the nested fields.
     */
    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * The five ints are stored independently. Nothing enforces minDuration <= avgDuration <=
     * maxDuration, and nothing derives them from the lists.
     */
    public static class DataBean {
        private int toDayNum;
        private int lastDuration;
        private int maxDuration;
        private int avgDuration;
        private int minDuration;
        private List<MealTimeBean> mealTime;
        private List<WeekDurationBean> weekDuration;
        private List<WeekNumBean> weekNum;

        public int getAvgDuration() {
            return avgDuration;
        }

        public int getLastDuration() {
            return lastDuration;
        }

        public int getMaxDuration() {
            return maxDuration;
        }

        /**
         * Returns the stored list reference itself, so a caller that adds to or removes from it
         * changes this bean's contents. Returns null if nothing was set.
         */
        public List<MealTimeBean> getMealTime() {
            return mealTime;
        }

        public int getMinDuration() {
            return minDuration;
        }

        public int getToDayNum() {
            return toDayNum;
        }

        public List<WeekDurationBean> getWeekDuration() {
            return weekDuration;
        }

        public List<WeekNumBean> getWeekNum() {
            return weekNum;
        }

        public void setAvgDuration(int avgDuration) {
            this.avgDuration = avgDuration;
        }

        public void setLastDuration(int lastDuration) {
            this.lastDuration = lastDuration;
        }

        public void setMaxDuration(int maxDuration) {
            this.maxDuration = maxDuration;
        }

        public void setMealTime(List<MealTimeBean> mealTime) {
            this.mealTime = mealTime;
        }

        public void setMinDuration(int minDuration) {
            this.minDuration = minDuration;
        }

        public void setToDayNum(int toDayNum) {
            this.toDayNum = toDayNum;
        }

        public void setWeekDuration(List<WeekDurationBean> weekDuration) {
            this.weekDuration = weekDuration;
        }

        public void setWeekNum(List<WeekNumBean> weekNum) {
            this.weekNum = weekNum;
        }

        /**
         * startTime and endTime are plain ints with no ordering check. For example, startTime 50
         * with endTime 30 is stored exactly as given.
         */
        public static class MealTimeBean {
            private int endTime;
            private int startTime;
            private String updateTime;
            private String uploadTime;

            public int getEndTime() {
                return endTime;
            }

            public int getStartTime() {
                return startTime;
            }

            public String getUpdateTime() {
                return updateTime;
            }

            public String getUploadTime() {
                return uploadTime;
            }

            public void setEndTime(int endTime) {
                this.endTime = endTime;
            }

            public void setStartTime(int startTime) {
                this.startTime = startTime;
            }

            public void setUpdateTime(String updateTime) {
                this.updateTime = updateTime;
            }

            public void setUploadTime(String uploadTime) {
                this.uploadTime = uploadTime;
            }
        }

        public static class WeekDurationBean {
            /**
             * A float here, while DataBean.avgDuration is an int. A weekly average such as 12.5
             * keeps its fraction, but the summary average cannot.
             */
            private float avgDuration;
            private String day;
            private int maxDuration;

            public float getAvgDuration() {
                return avgDuration;
            }

            public String getDay() {
                return day;
            }

            public int getMaxDuration() {
                return maxDuration;
            }

            public void setAvgDuration(float avgDuration) {
                this.avgDuration = avgDuration;
            }

            public void setDay(String day) {
                this.day = day;
            }

            public void setMaxDuration(int maxDuration) {
                this.maxDuration = maxDuration;
            }
        }

        /**
         * One count per day string. Duplicate day values in weekNum are not merged or rejected.
         */
        public static class WeekNumBean {
            private String day;
            private int num;

            public String getDay() {
                return day;
            }

            public int getNum() {
                return num;
            }

            public void setDay(String day) {
                this.day = day;
            }

            public void setNum(int num) {
                this.num = num;
            }
        }
    }
}
