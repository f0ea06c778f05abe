/*
 * Passes ListenerRegistry config and sound callbacks on to one Listener. setListener registers for
 * config callbacks. A config success notifies the listener and only then registers for sound
 * callbacks, unless registerSoundListener registers them earlier. A config error logs the code,
 * marks the core initialized and clears the stored shared preferences; a sound error is only
 * logged.
 */
package is.leap.android.core.networking;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLog;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.repository.ListenerRegistry;

/**
 * Passes config and sound config results from the registry on to a Listener.
 */
public class ConfigFetcher implements ListenerRegistry.ConfigCallback, ListenerRegistry.SoundCallback {

    private Listener listener;
    private ListenerRegistry registry;

    public ConfigFetcher(ListenerRegistry registry) {
        this.registry = registry;
    }

    /**
     * Registration with the registry happens here rather than in the constructor, so no config
     * callbacks arrive before a listener is set.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        registry.addConfigCallback((ListenerRegistry.ConfigCallback) this);
    }

    @Override
    public void onConfigSuccess() {
        if (listener != null) {
            listener.onConfigReady();
        }
        // Sound callbacks are registered after the listener is told the config is ready, once per
        // config success.
        registry.addSoundCallback((ListenerRegistry.SoundCallback) this);
    }

    @Override
    public void onConfigReceived(boolean configCompressed) {
        if (listener != null) {
            listener.onConfigReady(configCompressed);
        }
    }

    @Override
    public void onConfigError(int errorCode) {
        LeapLog.error("Config Error: "+errorCode);
        // Initialization is marked done even on failure, with the stored preferences cleared.
        LeapCoreCache.isInitialized = true;
        LeapCoreInternal.getSharedPref().clearLeapSharedPref();
    }

    @Override
    public void onSoundConfigSuccess() {
        if (listener != null) {
            listener.onSoundsReady();
        }
    }

    @Override
    public void onSoundConfigError(int errorCode) {
        LeapLog.error("Sound Config Error code : "+ errorCode);
    }

    /**
     * Lets sound callbacks be registered without waiting for a config success.
     */
    public void registerSoundListener() {
        if (registry != null) {
            registry.addSoundCallback((ListenerRegistry.SoundCallback) this);
        }
    }

    public interface Listener {
        void onConfigReady();
        void onConfigReady(boolean configCompressed);
        void onSoundsReady();
    }
}
