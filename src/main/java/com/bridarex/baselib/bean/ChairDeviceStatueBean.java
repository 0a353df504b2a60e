/*
 * Response bean whose DataBean payload holds a device state string and three ints. Both levels
 * have setters, so the payload can also be built or replaced in code.
 */
package com.bridarex.baselib.bean;

public class ChairDeviceStatueBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Int fields read as 0 and deviceState as null when never set, so a real zero cannot be told
     * apart from a missing value.
     */
    public static class DataBean {

        private String deviceState;
        private int lastMealTime;
        private int mealTime;
        private int electric;

        public String getDeviceState() {
            return deviceState;
        }

        public int getLastMealTime() {
            return lastMealTime;
        }

        public int getMealTime() {
            return mealTime;
        }

        public int getElectric() {
            return electric;
        }

        public void setDeviceState(String deviceState) {
            this.deviceState = deviceState;
        }

        public void setLastMealTime(int lastMealTime) {
            this.lastMealTime = lastMealTime;
        }

        public void setMealTime(int mealTime) {
            this.mealTime = mealTime;
        }

        public void setElectric(int electric) {
            this.electric = electric;
        }
    }
}
