/*
 * A Callable base for QueueExecutor tasks that carries a log name and a priority. Smaller numbers
 * run first.
 */
package is.leap.android.core.networking.http;

import java.util.concurrent.Callable;

public abstract class WfxPriorityCallable implements Callable {

    public final String name;
    public final int priority;

    public WfxPriorityCallable(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }
}
