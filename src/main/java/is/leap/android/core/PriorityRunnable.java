/*
 * A Runnable carrying a changeable Priority, LOW unless one is given. Its run does nothing, so
 * subclasses supply the work.
 */
package is.leap.android.core;

import is.leap.android.core.networking.Priority;

public class PriorityRunnable implements Runnable {

    public Priority priority;

    public PriorityRunnable() {
        this.priority = Priority.LOW;
    }

    public PriorityRunnable(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void run() {
        // OVERRIDE THIS METHOD
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Priority getPriority() {
        return priority;
    }

}
