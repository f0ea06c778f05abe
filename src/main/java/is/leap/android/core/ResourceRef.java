/*
 * Describes one downloadable resource by its configured path, its absolute URL resolved against a
 * base URL, and the local file path it maps to. Paths containing "/common/" are placed in the
 * shared common folder instead of the project directory. Equality and hashing use only the URL, so
 * sets of references de-duplicate by URL even when the local paths differ.
 */
package is.leap.android.core;

import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.FileUtils;

import java.util.Objects;

public class ResourceRef {
    public final String path;
    public final String url;
    public final String localPath;

    public ResourceRef(String path, String url, String localPath) {
        this.path = path;
        this.url = url;
        this.localPath = localPath;

    }

    public static ResourceRef create(String baseUrl, String projectDirectory, String path) {
        if (isCommonPath(path)) {
            projectDirectory = FileUtils.getPathEndingInSlash(FileUtils.getCommonFolder());
        }
        String fileName = AppUtils.getFileNameFromUrl(path);
        // projectDirectory must end with a slash, which buildProjectDir guarantees, for example
        // "cache/d1/" plus "img.png".
        String localPath = projectDirectory + fileName;
        String url = AppUtils.resolveUrl(baseUrl, path);
        return new ResourceRef(path, url, localPath);
    }

    public static boolean isCommonPath(String path) {
        return path != null && path.contains("/common/");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourceRef that = (ResourceRef) o;
        // url must be non-null here, or equals throws NullPointerException.
        return that.url.equals(url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url);
    }
}
