package is.leap.android.core;

import android.content.Context;

import is.leap.android.core.data.model.ProjectProps;

import java.util.List;

public class ProjectDispatcher {
    /**
     * These fields are static, so one set of values is shared across the whole process.
     */
    public static boolean initialized = false;
    public static boolean debugMode = false;
    public static boolean logging = false;
    public static String lastProjectId;
    public static String lastPackage;
    public static boolean running = false;
    public static String lastActivity;

    public interface Callback {
        void onResult(
                String projectId,
                ProjectProps props,
                List<String> triggers,
                String leapContextTag,
                int flowId
        );
    }

    public static void invokeCallback(
            Context context,
            AppExecutors appExecutors,
            ProjectDispatcher.Callback callback,
            String projectId,
            ProjectProps props,
            List<String> triggers,
            String tag,
            int flowId
    ) {
        // The callback runs synchronously on the calling thread. A null callback throws
        // NullPointerException.
        callback.onResult(projectId, props, triggers, tag, flowId);
    }

}
