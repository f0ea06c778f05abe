/*
 * Bridges ConfigApi callbacks to a single Listener and sequences the two fetches: setting a
 * listener starts a config update, and a successful config then triggers a sound config fetch. A
 * config failure logs, sets LeapCoreCache.configErrorOccurred and clears the shared preferences,
 * without fetching sounds. A sound failure only logs.
 */
package is.leap.android.core.networking;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.api.ConfigApi;

public class HttpClient implements ConfigApi.ConfigCallback, ConfigApi.SoundCallback{

    private Listener listener;
    private ConfigApi configApi;

    public HttpClient(ConfigApi configApi) {
        this.configApi = configApi;
    }

    /**
     * The listener is stored before the update starts, so callbacks from updateConfig can reach
     * it.
     */
    public void setListener(Listener listener){
        this.listener = listener;
        this.configApi.updateConfig(this);
    }

    @Override
    public void onComplete() {
        if(listener != null)
            listener.onComplete();
        // Sound config is fetched after every successful config, whether or not a listener is set.
        this.configApi.fetchSoundConfig(this);
    }

    @Override
    public void onError(int errorCode) {
		CoreLogger.logConfigError("Config Error: "+errorCode);
		LeapCoreCache.configErrorOccurred = true;
		LeapCoreInternal.getSharedPref().clearLeapSharedPref();
	}

    @Override
    public void onSoundFlagsChanged(boolean canGetDataWithoutLeapId) {
        if (listener != null)
            listener.onSoundFlagsChanged(canGetDataWithoutLeapId);
    }

    @Override
    public void onSoundSuccess() {
        if (listener != null)
            listener.onSoundReady();
    }

    @Override
    public void onSoundError(int errorCode) {
        CoreLogger.logConfigError("Sound Config Error code : "+errorCode);
    }

    public void fetchSoundConfig(){
        if(this.configApi != null)
            this.configApi.fetchSoundConfig(this);
    }

	public interface Listener{
        void onComplete();

        void onSoundReady();

        void onSoundFlagsChanged(boolean canGetDataWithoutLeapId);
    }
}
