/*
 * Callback contract that receives a single analytics event by name.
 */
package is.leap.android.core;

public interface Analytics {

    void onEvent(String eventName);
}
