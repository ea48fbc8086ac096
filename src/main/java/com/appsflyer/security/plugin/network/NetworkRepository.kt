/*
 * Talks to a remote build service over HTTP to request an AAR build, poll the build status, and
 * download the finished AAR to a local file. Two Ktor clients are created with the same bearer
 * token and timeouts; the one built with the extra true argument is used only by downloadAar. Each
 * request treats any unexpected status as a failure: it throws AppsFlyerGradleException with an
 * UnexpectedStatusCodeException as the cause, which carries the status and the body text. close
 * releases both clients, so the repository should be closed once, after its last request.
 */
package com.appsflyer.security.plugin.network

import com.appsflyer.security.plugin.TimeoutConfiguration
import com.appsflyer.security.plugin.exc.AppsFlyerGradleException
import com.appsflyer.security.plugin.network.models.requests.GenerateAarBody
import com.appsflyer.security.plugin.network.models.responses.CurrentBuildResponse
import com.appsflyer.security.plugin.network.models.responses.DownloadAarResponse
import com.appsflyer.security.plugin.network.models.responses.GenerateAarResponse
import com.appsflyer.security.plugin.network.models.responses.Status
import com.appsflyer.security.plugin.network.resources.AppId
import com.appsflyer.security.plugin.utils.DELAY_MILLIS
import com.appsflyer.security.plugin.utils.MAX_RETRIES
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.jvm.javaio.copyTo
import io.ktor.utils.io.charsets.MalformedInputException
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.delay
import org.gradle.api.logging.Logger

internal class NetworkRepository(bearerToken: String, private val logger: Logger, timeoutConfiguration: TimeoutConfiguration) : Closeable {

    private val ktorClient: HttpClient = createHttpClient(bearerToken, timeoutConfiguration) { message -> logger.lifecycle(message) }
    private val ktorRedirectsClient: HttpClient = createHttpClient(bearerToken, timeoutConfiguration, true) { message -> logger.lifecycle(message) }

    suspend fun generateAar(
        appId: String,
        appVersion: String,
        sdkVersion: String,
        body: GenerateAarBody,
    ): GenerateAarResponse =
        ktorClient.post(AppId.GenerateAar(appId, appVersion, sdkVersion)) {
            setBody(body)
        }.let {
            // Only 200 counts as success here; any other status, including other 2xx codes, is
            // raised as an error.
            if (it.status == HttpStatusCode.OK) {
                it.body()
            } else {
                // If the error body cannot be decoded as text, a placeholder is used so the status
                // code still reaches the exception instead of a decoding error.
                val text = try {
                    it.bodyAsText()
                } catch (e: MalformedInputException) {
                    "<body failed decoding>"
                }
                throw AppsFlyerGradleException("Unexpected Status Code", UnexpectedStatusCodeException(it.status, text, logger))
            }
        }

    suspend fun getCurrentBuildStatus(appId: String, appVersion: String, sdkVersion: String): HttpResponse =
        ktorClient.get(AppId.CurrentBuildStatus(appId, appVersion, sdkVersion)).body()

    suspend fun getStatusUntilNotInProgress(appId: String, appVersion: String, sdkVersion: String): CurrentBuildResponse {
        // Each pass makes one status request. Only 202 Accepted waits and retries; 200 returns the
        // parsed body and any other status throws, so the loop can end early.
        for (i in 0 until MAX_RETRIES) {
            val response = getCurrentBuildStatus(appId, appVersion, sdkVersion)

            when (response.status) {
                HttpStatusCode.Accepted -> {
                    val res = response.body<CurrentBuildResponse>()
                    logger.lifecycle(
                        "[%d/%d] Building in progress, will check again in 10 sec\n\tCurrent Status: %s".format(
                            i + 1,
                            MAX_RETRIES,
                            res.status
                        )
                    )
                    // The wait comes after logging and before the next request; delay suspends the
                    // coroutine rather than blocking the thread.
                    delay(DELAY_MILLIS)
                }

                HttpStatusCode.OK -> return response.body()
                else -> {
                    val text = try {
                        response.bodyAsText()
                    } catch (e: MalformedInputException) {
                        "<body failed decoding>"
                    }
                    throw AppsFlyerGradleException("Unexpected Status Code", UnexpectedStatusCodeException(response.status, text, logger))
                }
            }
        }
        // Reached only after MAX_RETRIES consecutive 202 replies. It returns a
        // MAX_RETRIES_EXCEEDED result instead of throwing, so callers must check the returned
        // status.
        logger.lifecycle("Max retries exceeded")
        return CurrentBuildResponse(Status.MAX_RETRIES_EXCEEDED, "Max retries exceeded")
    }

    suspend fun downloadAar(appId: String, appVersion: String, sdkVersion: String, outputFile: File): DownloadAarResponse {
        // The download uses the client created with the extra true flag; the other requests use
        // ktorClient.
        val response: HttpResponse = ktorRedirectsClient.get(AppId.DownloadAar(appId, appVersion, sdkVersion))
        return when (response.status) {
            HttpStatusCode.OK -> {
                // Streams the body straight to the file without holding it in memory; the file is
                // complete and closed when this returns.
                outputFile.outputStream().use { response.bodyAsChannel().copyTo(it) }
                return DownloadAarResponse(null, true)
            }

            // 204 means there is nothing to download: the output file is never opened or written,
            // and the result reports false.
            HttpStatusCode.NoContent -> DownloadAarResponse(null, false)

            else -> {
                val text = try {
                    response.bodyAsText()
                } catch (e: MalformedInputException) {
                    "<body failed decoding>"
                }
                throw AppsFlyerGradleException("Unexpected Status Code", UnexpectedStatusCodeException(response.status, text, logger))
            }
        }
    }

    /**
     * Both clients are owned here and are closed together.
     */
    override fun close() {
        ktorClient.close()
        ktorRedirectsClient.close()
    }

    /**
     * The init block writes the message to the lifecycle log as soon as the exception is
     * constructed, before it is thrown.
     */
    private class UnexpectedStatusCodeException(statusCode: HttpStatusCode, text: String, logger: Logger) :
        IllegalStateException("Unexpected Status Code: $statusCode. Text: $text") {
        init {
            logger.lifecycle("Unexpected Status Code: $statusCode. Text: $text")
        }
    }
}
