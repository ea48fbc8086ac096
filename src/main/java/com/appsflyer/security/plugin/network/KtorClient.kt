/*
 * Builds the Ktor HTTP client, backed by OkHttp, that sends JSON requests with a fixed bearer
 * token to a base URL. With expectSuccess on, error statuses raise a ResponseException. The
 * validator routes that exception, and any other request failure, through the two extension
 * functions below. Each of them logs a message and rethrows it wrapped in
 * AppsFlyerGradleException.
 */
package com.appsflyer.security.plugin.network

import com.appsflyer.security.plugin.TimeoutConfiguration
import com.appsflyer.security.plugin.exc.AppsFlyerGradleException
import com.appsflyer.security.plugin.utils.APPSFLYER_HQ_BASE_ENDPOINT
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

fun createHttpClient(
    bearerToken: String,
    timeoutConfiguration: TimeoutConfiguration,
    followRedirects: Boolean = false,
    logPrint: (String) -> Unit
) = HttpClient(OkHttp) {
    this.followRedirects = followRedirects
    // Ktor then throws for any 3xx, 4xx or 5xx status; since redirects are off by default, a
    // redirect becomes a failure instead of being followed.
    expectSuccess = true

    install(Resources)

    install(ContentNegotiation) {
        json(Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        })
    }

    install(Auth) {
        bearer {
            loadTokens {
                // The same token serves as access and refresh token, and no refresh handler is
                // set, so a rejected token is never replaced.
                BearerTokens(bearerToken, bearerToken)
            }
        }
    }

    HttpResponseValidator {
        // Failures without a response, such as timeouts or connection errors, take the else
        // branch.
        handleResponseExceptionWithRequest { cause, _ ->
            when (cause) {
                is ResponseException -> cause.logAndThrow(logPrint)
                else -> cause.logAndThrowUnexpected(logPrint)
            }
        }
    }

    // The security.sdk.endpoint system property, when set, replaces the default base URL that
    // relative resource paths resolve against.
    defaultRequest { url(System.getProperty("security.sdk.endpoint", APPSFLYER_HQ_BASE_ENDPOINT)) }
    install(HttpTimeout) {
        // A null value leaves the plugin's own default for that timeout.
        timeoutConfiguration.requestTimeoutMillis?.let { value -> requestTimeoutMillis = value }
        timeoutConfiguration.connectTimeoutMillis?.let { value -> connectTimeoutMillis = value }
        timeoutConfiguration.socketTimeoutMillis?.let { value -> socketTimeoutMillis = value }
    }
    install(DefaultRequest) {
        header(HttpHeaders.ContentType, ContentType.Application.Json)
        accept(ContentType.Application.Json)
    }
}

/**
 * Returns Unit in its signature but always throws, so control never comes back to the caller.
 */
fun ResponseException.logAndThrow(logPrint: (String) -> Unit) {
    val errorMessage = ("Failed to download Resources.\n\t* Reason: $message")
    logPrint(errorMessage)
    throw AppsFlyerGradleException(errorMessage, cause = this)
}

fun Throwable.logAndThrowUnexpected(logPrint: (String) -> Unit) {
    val errorMessage = ("Unexpected Exception - Failed to download Resources.\n\t* Reason: $message")
    logPrint(errorMessage)
    throw AppsFlyerGradleException(errorMessage, cause = this)
}
