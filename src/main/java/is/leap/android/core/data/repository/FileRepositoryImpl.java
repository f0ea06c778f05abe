/*
 * Downloads remote files into local storage through a shared priority download manager, and reads
 * cached file content back as text. Each download builds a GET request, attaches a callback that
 * checks the response and writes its body with writeFile, then queues the request with its
 * priority. The callback runs later, when the manager delivers the result, so the download methods
 * return before anything is written. The listener variant reports success only after the bytes are
 * on disk, while the file-only variant just logs failures.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.ApiHelper;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.Logger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads files through the PriorityFileDownloadManager and reads cached files back from disk.
 */
public class FileRepositoryImpl extends ApiHelper implements FileRepository {
    /**
     * Every download is queued through this manager, and this class never sends a request itself.
     */
    public final PriorityFileDownloadManager downloadManager;

    public FileRepositoryImpl(PriorityFileDownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * A 200 response is written to downloadPath/filename and then passed to onSuccess. Any other
     * status, a failed request or a failed write gives onFailure. With requiresSignature the
     * request carries the client id and leap id headers.
     */
    @Override
    public void download(final String downloadPath, final String filename, String uri,
                         final ResponseListener responseListener, Priority priority, boolean requiresSignature) {
        Http.Request request = new Http.Request(Http.Method.GET).url(uri);
        if (requiresSignature) {
            request.header(getSignatureHeaders());
        }
        request.setHttpCb(new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request req, Http.Response resp) {
                // The null check comes first and the write runs only for a 200 response, so a
                // failed write falls through to onFailure and onSuccess always means the file
                // exists.
                if (resp != null && resp.status == HttpURLConnection.HTTP_OK
                        && writeFile(new File(downloadPath, filename), resp.data)) {
                    // A null listener still gets the file written; only the notification is
                    // skipped.
                    if (responseListener != null) responseListener.onSuccess(resp);
                    return;
                }
                if (responseListener != null) responseListener.onFailure();
            }

            @Override
            public void onFailure(Http.Request req, Http.Response resp, Exception e) {
                // The exception may be null here, so its message is read only when one exists.
                Logger.logHttpDebug("DOWNLOAD failed: " + req.uri + " : " + (e == null ? null : e.getMessage()));
                if (responseListener != null) responseListener.onFailure();
            }
        });
        downloadManager.download(request, priority);
    }

    /**
     * Writes a 200 response to destinationFile; anything else is only logged.
     */
    @Override
    public void download(final File destinationFile, String url, Priority priority) {
        Http.Request request = new Http.Request(Http.Method.GET).url(url).setHttpCb(new Http.HttpCb() {
            @Override
            public void onResponse(Http.Request req, Http.Response resp) {
                if (resp == null || resp.status != HttpURLConnection.HTTP_OK) {
                    Logger.logHttpDebug("DOWNLOAD failed: " + req.uri + " : " + (resp == null ? null : resp.status));
                    return;
                }
                // The write result is ignored; a failed write is reported only by the log inside
                // writeFile.
                writeFile(destinationFile, resp.data);
            }

            @Override
            public void onFailure(Http.Request req, Http.Response resp, Exception e) {
                Logger.logHttpDebug("DOWNLOAD failed: " + req.uri + " : " + (e == null ? null : e.getMessage()));
            }
        });
        downloadManager.download(request, priority);
    }

    /**
     * Returns null when the file does not exist or cannot be read.
     */
    @Override
    public String getFileContentDetail(String folderPath, String granularCachePath) {
        // A null path part returns null without touching the disk.
        if (folderPath == null || granularCachePath == null) return null;
        return FileUtils.convertFileToStr(folderPath, granularCachePath);
    }

    public final Map<String, String> getSignatureHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The core may not be initialised yet, in which case a null client id is passed to
        // putIfNotEmpty.
        LeapCoreInternal core = LeapCoreInternal.getInstance();
        putIfNotEmpty(headers, "x-jiny-client-id", core == null ? null : core.getApiKey());
        putIfNotEmpty(headers, "x-leap-id", LeapCoreCache.leapUniqueId);
        return headers;
    }

    /**
     * The parent folder is created when missing. Returns false when there is nothing to write or
     * the write fails.
     */
    public static boolean writeFile(File file, byte[] data) {
        if (file == null || data == null) return false;
        File parent = file.getParentFile();
        // The folder is made before the stream opens, because FileOutputStream fails when the
        // parent directory is missing.
        if (parent != null) FileUtils.createFolderDirForProj(parent.getAbsolutePath());
        FileOutputStream out = null;
        try {
            // An existing file at this path is overwritten, not appended to.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.logHttpDebug("DOWNLOAD write failed: " + file + " : " + e.getMessage());
            return false;
        } finally {
            // Close runs on both paths, and a close failure is swallowed, so a completed write
            // still returns true.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
