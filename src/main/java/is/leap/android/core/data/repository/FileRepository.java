/*
 * Declares file downloads into a folder or into a given file, plus reading cached file content;
 * only the folder form reports its outcome, through ResponseListener.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.http.Http;

import java.io.File;

public interface FileRepository {
    void download(String downloadPath, String filename, String uri, ResponseListener responseListener, Priority priority, boolean requiresSignature);

    void download(File destinationFile, String url, Priority priority);

    String getFileContentDetail(String folderPath, String granularCachePath);

    interface ResponseListener {
        void onSuccess(Http.Response response);

        void onFailure();
    }
}
