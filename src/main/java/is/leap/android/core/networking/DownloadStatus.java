/*
 * Integer download-status constants, with the annotation kept only in source, not at runtime.
 */
package is.leap.android.core.networking;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DownloadStatus {
    int STATUS_NOT_DOWNLOADED = 0;
    int STATUS_DOWNLOADED = 2;
}
