/*
 * Takes an OkHttp client; its Callback reports a latitude and longitude, or a failure.
 */
package is.leap.android.creator.listeners;

import okhttp3.OkHttpClient;

public interface RestClientInterface {
    void setRESTClient(OkHttpClient okHttpClient);

    interface Callback {
        void onSuccess(float lat, float lon);

        void onFailure();
    }
}
