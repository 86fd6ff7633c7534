/*
 * Stand-in for the head unit's task list as ActivityManager.getRunningTasks reports it. The other
 * apps' activities open here, each in a task of its own, and move to the background or close. The
 * list lives in Robolectric's ActivityManager, so every test starts with none.
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

public final class RunningTasks {
    private RunningTasks() {}

    /** Opens activity in a new task of its own, running in the foreground. */
    public static void open(ComponentName activity) {
        List<ActivityManager.RunningTaskInfo> tasks = tasks();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = activity;
        task.topActivity = activity;
        task.numActivities = 1;
        task.numRunning = 1;
        tasks.add(0, task);
        write(tasks);
    }

    /** Keeps the task of activity but stops it, as when the user leaves it for another app. */
    public static void background(ComponentName activity) {
        List<ActivityManager.RunningTaskInfo> tasks = tasks();
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activity.equals(task.baseActivity)) task.numRunning = 0;
        }
        write(tasks);
    }

    /** Closes the task based on activity; true when there was one. */
    public static boolean close(ComponentName activity) {
        List<ActivityManager.RunningTaskInfo> tasks = tasks();
        boolean closed = tasks.removeIf(task -> activity.equals(task.baseActivity));
        write(tasks);
        return closed;
    }

    private static ActivityManager manager() {
        return (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static List<ActivityManager.RunningTaskInfo> tasks() {
        return new ArrayList<>(manager().getRunningTasks(Integer.MAX_VALUE));
    }

    private static void write(List<ActivityManager.RunningTaskInfo> tasks) {
        shadowOf(manager()).setTasks(tasks);
    }
}
