package is.leap.android.core;

import android.content.Context;

import is.leap.android.core.data.model.ProjectProps;

import java.util.List;

public class ProjectDispatcher {
    /**
     * These fields are static, so one set of values is shared across the whole process. They are the
     * debug router's state: ApiHelper routes the base URL and the config URL through them while the
     * router is active, and LeapCoreInternal.onResult takes the API key from them while running.
     */
    public static boolean isActive = false;
    public static boolean isBaseUrlRouted = false;
    public static boolean isConfigRouted = false;
    public static String baseUrl;
    public static String configUrl;
    public static boolean running = false;
    public static String apiKey;

    public interface Callback {
        void onResult(
                String apiCallType,
                ProjectProps props,
                List<String> offlineSyncList,
                String requestOrigin,
                int priority
        );
    }

    public static void invokeCallback(
            Context context,
            AppExecutors appExecutors,
            ProjectDispatcher.Callback callback,
            String apiCallType,
            ProjectProps props,
            List<String> offlineSyncList,
            String requestOrigin,
            int priority
    ) {
        // The callback runs synchronously on the calling thread. A null callback throws
        // NullPointerException.
        callback.onResult(apiCallType, props, offlineSyncList, requestOrigin, priority);
    }

}
