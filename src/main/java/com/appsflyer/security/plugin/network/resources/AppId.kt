/*
 * Defines Ktor type-safe resources for per-app endpoints. Each nested class holds an AppId parent,
 * so its own segment is appended to "/{clientAppId}", giving for example "/abc/generate-aar" when
 * clientAppId is "abc". Ktor's resource serialization encodes AppId fields that are not in the
 * path template as query parameters.
 */
package com.appsflyer.security.plugin.network.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable
import org.gradle.internal.impldep.com.google.gson.annotations.SerializedName

/**
 * clientAppId fills the path placeholder, while the version fields travel as query parameters.
 */
@Resource("/{clientAppId}")
@Serializable
class AppId(
    val clientAppId: String,
    @SerializedName("app_version")
    val app_version: String,
    @SerializedName("sdk_version")
    val sdk_version: String,
    @SerializedName("plugin_version")
    val plugin_version: String = "0.2.8",
) {

    @Resource("/download-aar")
    @Serializable
    class DownloadAar(
        val parent: AppId
    ) {
        /**
         * Builds the parent from three strings, so plugin_version keeps its default "0.2.8".
         */
        constructor(
            appId: String,
            appVersion: String,
            sdkVersion: String
        ) : this(
            AppId(
                appId,
                appVersion,
                sdkVersion
            )
        )
    }

    @Serializable
    @Resource("/generate-aar")
    class GenerateAar(
        val parent: AppId
    ) {
        constructor(
            appId: String,
            appVersion: String,
            sdkVersion: String
        ) : this(
            AppId(
                appId,
                appVersion,
                sdkVersion
            )
        )
    }

    @Resource("/current-build-status")
    @Serializable
    class CurrentBuildStatus(
        val parent: AppId
    ) {
        constructor(
            appId: String,
            appVersion: String,
            sdkVersion: String
        ) : this(
            AppId(
                appId,
                appVersion,
                sdkVersion
            )
        )
    }
}
