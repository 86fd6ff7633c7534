/*
 * Decides whether the projection package already has a task that would conflict with launching or
 * embedding it, by scanning up to 100 running tasks. inspect returns CLEAR at once for a target
 * that is neither single-task nor handoff-capable. It returns UNAVAILABLE when GET_TASKS is not
 * granted, the task list cannot be read or a runtime error occurs. Otherwise findMatchingTask
 * classifies the tasks.
 */
package com.minetor.launcher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/** Checks whether Open HeadUnit already runs in a task of its own. */
final class OpenHeadUnitTasks {
    enum State {
        CLEAR, EMBEDDED, SEPARATE, UNAVAILABLE
    }

    private OpenHeadUnitTasks() {}

    static State inspect(Context context, OpenHeadUnitSession.Target target) {
        if (!target.singleTask && !target.supportsHandoff()) return State.CLEAR;
        try {
            if (context.checkSelfPermission(
                    android.Manifest.permission.GET_TASKS) != PackageManager.PERMISSION_GRANTED) {
                return State.UNAVAILABLE;
            }
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks =
                    manager == null ? null : manager.getRunningTasks(100);
            if (tasks == null) return State.UNAVAILABLE;
            return findMatchingTask(context.getPackageManager(), target, tasks);
        } catch (RuntimeException e) {
            Log.w("WeltNavigation", "Unable to verify Open HeadUnit tasks", e);
            return State.UNAVAILABLE;
        }
    }

    private static State findMatchingTask(PackageManager packageManager,
            OpenHeadUnitSession.Target target, List<ActivityManager.RunningTaskInfo> tasks) {
        ComponentName launcher = new ComponentName(target.packageName,
                "com.andrerinas.openheadunit.main.MainActivity");
        boolean embedded = false;
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.numActivities == 0) continue;
            // For handoff targets only tasks with a running activity count. The embedded
            // projection component at either end marks EMBEDDED, but scanning continues so that a
            // later standalone match still wins.
            if (target.supportsHandoff()) {
                if (task.numRunning == 0) continue;
                if (target.projection.equals(task.baseActivity)
                        || target.projection.equals(task.topActivity)) embedded = true;
            }
            // The standalone projection at either end of a task, or the package's main activity as
            // its base, returns SEPARATE at once.
            if (target.standalone.equals(task.topActivity)
                    || target.standalone.equals(task.baseActivity)
                    || launcher.equals(task.baseActivity)) return State.SEPARATE;
            // Without handoff, a task based in the same package whose base activity shares the
            // projection's task affinity also counts as SEPARATE; an activity that cannot be
            // looked up is skipped.
            if (!target.supportsHandoff() && task.baseActivity != null
                    && target.packageName.equals(task.baseActivity.getPackageName())) {
                try {
                    String taskAffinity = packageManager.getActivityInfo(
                            task.baseActivity, 0).taskAffinity;
                    if (taskAffinity != null && taskAffinity.equals(packageManager.getActivityInfo(
                            target.projection, 0).taskAffinity)) return State.SEPARATE;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        // EMBEDDED is returned only when no task returned SEPARATE.
        return embedded ? State.EMBEDDED : State.CLEAR;
    }
}
