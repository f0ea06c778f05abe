/*
 * Declares the asynchronous config and sound fetch operations and their callbacks; failures report
 * an HTTP status code.
 */
package is.leap.android.core.data.api;

public interface ConfigApi {

    void updateConfig(ConfigCallback configCallback);

    void fetchSoundConfig(SoundCallback callback);

    interface ConfigCallback {
        /**
         * Reports whether any deployment in the fetched config is marked pending.
         */
        void onSoundFlagsChanged(boolean hasPendingSound);
        void onComplete();
        void onError(int httpCode);
    }

    interface SoundCallback {
        void onSoundSuccess();
        void onSoundError(int httpCode);
    }


}
