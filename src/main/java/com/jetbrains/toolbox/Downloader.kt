/*
 * Provides coroutine-based HTTP transfers on one shared OkHttp client. The client is built lazily
 * on first use, with a small connection pool, a cached thread pool for dispatching, and TLS whose
 * trust manager wraps the platform default X509 manager in a CustomTrustManager. Each
 * DownloadSession method builds a request, suspends on an enqueued call until OkHttp answers,
 * streams the body with cancellation and size checks, and maps the outcome to a DownloadResult.
 * IOExceptions become Failed results instead of propagating. getFile also registers with the
 * DownloadManager and writes through a .part file that is moved onto the target only when
 * complete.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Keeps at most 2 idle connections, each for up to 1 minute.
 */
private val connectionPool = ConnectionPool(
    0x2,
    0x1, TimeUnit.MINUTES
)

/**
 * Backs the OkHttp dispatcher, so enqueued calls run on threads from this pool.
 */
private val executorService: ExecutorService = Executors.newCachedThreadPool()

/** The name of the download-cache folder. */
const val DOWNLOAD_DIR = "download"

private val certificateManager = CertificateManager()

/**
 * Lazy, so the trust store and SSL context are set up only when the first request is made.
 */
private val httpClient: OkHttpClient by lazy {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the JVM's default trust store; first() throws if no
    // X509TrustManager is offered.
    factory.init(null as KeyStore?)
    val trustManager = CustomTrustManager(factory.trustManagers.filterIsInstance<X509TrustManager>().first(), certificateManager)
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf(trustManager), null)
    OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .dispatcher(Dispatcher(executorService))
        .sslSocketFactory(sslContext.socketFactory, trustManager)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}

/** HTTP downloads over OkHttp: size limit, progress, cancel and an optional Authorization header. */
class DownloadSession(private val settingsManager: SettingsManager, private val downloadManager: DownloadManager) {

    /**
     * Bridges OkHttp's callback API to a suspend function: the coroutine resumes with the response
     * or throws the IOException, and cancelling the coroutine cancels the HTTP call.
     */
    private suspend fun call(request: Request): Response {
        val call = httpClient.newCall(request)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
                override fun onResponse(call: Call, response: Response) = continuation.resume(response)
            })
        }
    }

    /**
     * Adds Authorization only when a header value is given; the URL passes through serverUrl
     * first.
     */
    private fun request(url: String, authorizationHeader: String?): Request.Builder =
        Request.Builder().url(serverUrl(url)).also { if (authorizationHeader != null) it.header("Authorization", authorizationHeader) }

    /** Reads [response]'s body into [out], updating [progress]; false when cancelled. */
    private fun copyBody(response: Response, out: OutputStream, maxSize: Long, progress: ActionProgress?): Boolean {
        // A response without a body counts as complete, with nothing written.
        val body = response.body ?: return true
        body.byteStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                // Cancellation is polled before each read, so it takes effect within one 64 KiB
                // buffer.
                if (progress?.isCancelled == true) return false
                val read = input.read(buffer)
                if (read < 0) return true
                total += read
                // Checked before writing, so the chunk that crosses the limit is never written.
                // With maxSize 100000 and full 65536-byte reads, total reaches 131072 on the
                // second read and this throws. A maxSize of 0 or below disables the check.
                if (maxSize > 0 && total > maxSize) throw IOException("The answer is larger than $maxSize bytes")
                out.write(buffer, 0, read)
                // done holds the running byte total, not the size of the last chunk.
                progress?.done = total
            }
        }
    }

    private fun failure(url: String, response: Response) = DownloadResult.Failed("HTTP ${response.code} from $url")

    /** Downloads [url] into memory; [ifModifiedSince] asks for a not-modified answer; [maxSize] 0 means no limit. */
    suspend fun getAsync(
        url: String,
        ifModifiedSince: String? = null,
        maxSize: Long,
        progress: ActionProgress?,
        authorizationHeader: String? = null,
    ): Pair<DownloadResult, ByteArray> = withContext(Dispatchers.IO) {
        try {
            val builder = request(url, authorizationHeader)
            if (ifModifiedSince != null) builder.header("If-Modified-Since", ifModifiedSince)
            // use closes the response on every branch, including when copyBody throws.
            call(builder.build()).use { response ->
                when {
                    // 304 answers the If-Modified-Since header; it is tested before isSuccessful
                    // because 304 is not a 2xx code.
                    response.code == 304 -> DownloadResult.NotModified to ByteArray(0)
                    !response.isSuccessful -> failure(url, response) to ByteArray(0)
                    else -> {
                        val out = ByteArrayOutputStream()
                        if (!copyBody(response, out, maxSize, progress)) DownloadResult.Cancelled to ByteArray(0)
                        else DownloadResult.Downloaded(response.header("Last-Modified")) to out.toByteArray()
                    }
                }
            }
        } catch (e: IOException) {
            Logger.warn("Download of $url failed: ${e.message}")
            // Also catches the size-limit exception from copyBody, so callers get Failed rather
            // than an exception.
            DownloadResult.Failed(e.message ?: e.javaClass.name) to ByteArray(0)
        }
    }

    /** Downloads [url] into [target] (a file of the download cache), registered with the download manager while it runs. */
    suspend fun getFile(url: String, target: File, expectedSize: Long, progress: ActionProgress, authorizationHeader: String?): DownloadResult =
        withContext(Dispatchers.IO) {
            // If the URL is already being downloaded, registered is the earlier progress, so the
            // cancellation checks and byte counts below go through it rather than the progress
            // passed in.
            val registered = downloadManager.registerDownload(url, progress)
            val partial = File(target.path + ".part")
            try {
                // An existing target of exactly expectedSize is treated as already downloaded,
                // with no request made and no Last-Modified value.
                if (target.isFile && target.length() == expectedSize) return@withContext DownloadResult.Downloaded(null)
                target.parentFile?.mkdirs()
                call(request(url, authorizationHeader).build()).use { response ->
                    if (!response.isSuccessful) return@withContext failure(url, response)
                    // No size limit here; the body goes into the .part file, so the target never
                    // holds a partial download.
                    val completed = partial.outputStream().use { copyBody(response, it, 0, registered) }
                    if (!completed) {
                        partial.delete()
                        return@withContext DownloadResult.Cancelled
                    }
                    // An expectedSize of 0 or less skips this length check.
                    if (expectedSize > 0 && partial.length() != expectedSize) {
                        partial.delete()
                        return@withContext DownloadResult.Failed("Expected $expectedSize bytes from $url, got ${partial.length()}")
                    }
                    // REPLACE_EXISTING lets a target of the wrong size be overwritten.
                    Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    DownloadResult.Downloaded(response.header("Last-Modified"))
                }
            } catch (e: IOException) {
                // Runs for IOExceptions from the call, the copy or the move, and removes the .part
                // file so it does not stay in the cache.
                partial.delete()
                Logger.warn("Download of $url failed: ${e.message}")
                DownloadResult.Failed(e.message ?: e.javaClass.name)
            }
        }

    /** Posts [params] form-encoded to [url] (a token endpoint) and returns the answer. */
    suspend fun postForm(url: String, params: Map<String, String>, authorizationHeader: String? = null): Pair<DownloadResult, ByteArray> =
        withContext(Dispatchers.IO) {
            try {
                // Each map entry becomes one field of an application/x-www-form-urlencoded body.
                val form = FormBody.Builder().also { params.forEach { (k, v) -> it.add(k, v) } }.build()
                // The whole body is read for both success and failure codes, so the content of an
                // error answer still reaches the caller.
                call(request(url, authorizationHeader).post(form).build()).use { response ->
                    val body = response.body?.bytes() ?: ByteArray(0)
                    (if (response.isSuccessful) DownloadResult.Downloaded(response.header("Last-Modified")) else failure(url, response)) to body
                }
            } catch (e: IOException) {
                DownloadResult.Failed(e.message ?: e.javaClass.name) to ByteArray(0)
            }
        }
}
