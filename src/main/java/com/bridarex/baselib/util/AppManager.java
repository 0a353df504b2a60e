/*
 * Keeps a list of open activities so that all of them can be finished at once. Activities join
 * with addActivity and leave with removeActivity. finishAll calls finish on each one that is not
 * already finishing. getInstance builds the one instance lazily and takes no lock.
 */
package com.bridarex.baselib.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppManager {
    public static AppManager instance;
    public List<Activity> activities = new ArrayList<>();
    public final String tag = getClass().getSimpleName();

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Duplicates are not checked, so adding the same activity twice stores it twice, and each
     * removeActivity call drops only one entry.
     */
    public void addActivity(Activity activity) {
        if (activity != null) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (null != activity) {
            activities.remove(activity);
        }
    }

    /**
     * Entries are not cleared here; they stay in the list until removeActivity takes them out.
     */
    public void finishAll() {
        for (Activity activity : activities) {
            if (null != activity && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
