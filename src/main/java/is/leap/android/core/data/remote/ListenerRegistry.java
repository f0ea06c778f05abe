/*
 * Asynchronous fetch contract for config and sounds; results come back through the callbacks, and
 * errors carry an HTTP-style status code.
 */
package is.leap.android.core.data.remote;

public interface ListenerRegistry {
    void fetchConfig(ConfigCallback callback);

    void fetchSound(SoundCallback callback);

    interface ConfigCallback {
        void onConfigOk();

        void onConfigLoaded(boolean isLoaded);

        void onConfigError(int errorCode);
    }

    interface SoundCallback {
        void onSoundOk();

        void onSoundError(int errorCode);
    }
}
