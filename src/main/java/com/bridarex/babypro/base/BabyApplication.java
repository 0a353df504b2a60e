/*
 * Keeps a static reference to the running application and a list of registered activities, so
 * callers can finish every tracked activity at once. finishAllAndBackToLive also posts a
 * KeyValueSlot event keyed "BackToLive" on the default EventBus. onCreate has to run before
 * getInstance returns the framework-created object; earlier calls build a bare instance outside
 * the Android lifecycle.
 */
package com.bridarex.babypro.base;

import androidx.appcompat.app.AppCompatActivity;

import com.bridarex.baselib.base.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.reminder.KeyValueSlot;


import org.greenrobot.eventbus.EventBus;
public class BabyApplication extends BaseApplication {

    public static BabyApplication instance;

    public final List<AppCompatActivity> activities = new ArrayList<>();

    public static BabyApplication getInstance() {
        if (instance == null)
            instance = new BabyApplication();
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(AppCompatActivity activity) {
        activities.add(activity);
    }

    public void finishAllAndBackToLive() {
        Collections.reverse(activities);
        for (AppCompatActivity activity : activities)
            activity.finish();
        EventBus.getDefault().post(new KeyValueSlot("BackToLive", null));
    }

    /**
     * Reversing first finishes the most recently added activity first, and clearing afterwards
     * leaves an empty list for new registrations.
     */
    public void finishAllActivities() {
        Collections.reverse(activities);
        for (AppCompatActivity activity : activities)
            activity.finish();
        activities.clear();
    }
}
