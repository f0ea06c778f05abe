/*
 * Holds one lazily built OkHttp client with 10-second connect, read and write timeouts and
 * header-level logging, and runs requests synchronously on the caller's thread.
 */
package `is`.leap.android.creator.networking

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class OkhttpManager {

    /**
     * Built on first use and reused afterwards, so every call through this manager shares the
     * client's connection pool.
     */
    private val okHttpClient:OkHttpClient by lazy {
         OkHttpClient().newBuilder()
            .addInterceptor(httpLoggingInterceptor)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .build()
    }

    // Header logging must not expose the API key
    private val httpLoggingInterceptor get() = HttpLoggingInterceptor()
        .setLevel(HttpLoggingInterceptor.Level.HEADERS)
        .also { it.redactHeader("x-auth-id"); it.redactHeader("x-jiny-client-id") }

    fun execute(request: Request): Response {
        // Blocks until the response arrives or a timeout throws an IOException; the caller owns
        // the returned Response and must close it.
        return okHttpClient.newCall(request).execute()
    }
}
