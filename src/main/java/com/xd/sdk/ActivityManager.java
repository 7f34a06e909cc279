/*
 * Keeps one process-wide, ordered list of activities so the kit can find the one on top and close
 * its own screens. addActivity moves an activity to the end. currentActivity walks back from the
 * end and drops finished or destroyed entries on the way. finishActivity closes every instance of
 * one class. Only activities passed to addActivity are ever found.
 */
package com.xd.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The game's and the kit's activities, newest last. */
public class ActivityManager {
    private static final ActivityManager INSTANCE = new ActivityManager();

    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        // Removing first keeps each activity in the list once and moves a re-added one to the
        // newest place: [A, B] plus A gives [B, A].
        activities.remove(activity);
        activities.add(activity);
    }

    /** The newest activity still alive; finished ones are forgotten on the way. */
    public Activity currentActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
            activities.remove(i);
        }
        return null;
    }

    /** Finishes and forgets every activity of that class. */
    public void finishActivity(Class<?> cls) {
        Iterator<Activity> it = activities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            // Exact class match, so instances of subclasses of cls are left open.
            if (activity.getClass() == cls) {
                activity.finish();
                // Removal goes through the iterator, because removing from the list inside this
                // loop would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }
}
