/*
 * Ensures the AppsFlyer security SDK AAR is present at a configured path inside the project,
 * fetching it over the network only when the existing file does not pass existsAndValid. The SDK
 * version is read from the project's dependency declarations when the task is constructed, and the
 * remaining inputs come from abstract Gradle properties. At run time the task hands the inputs to
 * Downloader, which returns a temporary file. That file is then moved onto outputFile and checked
 * again.
 */
package com.appsflyer.security.plugin.tasks

import com.appsflyer.security.plugin.TimeoutConfiguration
import com.appsflyer.security.plugin.exc.AppsFlyerGradleException
import com.appsflyer.security.plugin.tasks.impl.Downloader
import com.appsflyer.security.plugin.utils.existsAndValid
import com.appsflyer.security.plugin.utils.moveTo
import org.gradle.api.DefaultTask
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import java.io.File

abstract class DownloadAppsFlyerSecuritySDK : DefaultTask() {
    /**
     * Set once at construction from resolveAppsFlyerSdkVersion, so it holds an empty string when
     * no matching dependency is declared.
     */
    @get:Input
    val appsFlyerSdkVersion: Property<String> = project.objects.property(String::class.java).apply {
        set(resolveAppsFlyerSdkVersion())
    }

    @get:Input
    abstract val authToken: Property<String>

    @get:Input
    abstract val baseAarPath: Property<String>

    @get:Input
    abstract val aarFileName: Property<String>

    @get:Input
    abstract val applicationId: Property<String>

    @get:Input
    abstract val versionName: Property<String>

    @get:Input
    abstract val certificateHashes: ListProperty<String>

    @get:Input
    abstract val projectDir: Property<File>

    @get:Input
    abstract val timeoutConfiguration: Property<TimeoutConfiguration>

    /**
     * Resolved as baseAarPath under projectDir, and the directory is created on every read if it
     * is missing.
     */
    private val libDir: File
        get() = File(projectDir.get(), baseAarPath.get()).apply {
                if (!exists()) mkdirs()
            }

    /**
     * Reading this property runs libDir's getter, so inspecting the output also creates the
     * directory.
     */
    @get:OutputFile
    val outputFile: File
        get() = File(libDir, aarFileName.get())

    @TaskAction
    fun download() {
        // A file that passes existsAndValid skips every network call, so a changed SDK version
        // only triggers a download if the file name also changes.
        if (outputFile.existsAndValid) {
            logger.lifecycle("AppsFlyer Security SDK for this version already presented in the build directory")
            return
        }

        // orNull turns an unset list into a plugin exception with a configuration hint, instead of
        // Gradle's generic missing-value error.
        val certificatesSha256Hashes =
            certificateHashes.orNull ?: throw AppsFlyerGradleException("Missing Certificate Hashes. Please make sure to set this values in the plugin configuration block")

        val securitySdk = Downloader(
            authToken = authToken.get(),
            certificateHashes = certificatesSha256Hashes,
            logger = logger,
            appId = applicationId.get(),
            vName = versionName.get(),
            sdkVersion = appsFlyerSdkVersion.get(),
            timeoutConfiguration = timeoutConfiguration.get(),
        ).downloadSecuritySdk()
        // Overwrite is needed because a file that failed existsAndValid may still be sitting at
        // the output path.
        securitySdk.moveTo(outputFile, overwrite = true)

        // Re-checks after the move, so a download that produced an empty or invalid file fails the
        // build here.
        if (!outputFile.existsAndValid) {
            throw RuntimeException("Required AAR file dependency is not exist or empty: ${outputFile.absolutePath}")
        }
    }

    // Looks up the AppsFlyer SDK version declared among the project's dependencies
    private fun resolveAppsFlyerSdkVersion(): String {
        var version: String? = null
        // The action runs for every configuration, and each match replaces version, so the last
        // configuration holding a non-blank match wins.
        project.configurations.all {
            // Within one configuration, only the first dependency in com.appsflyer named
            // af-android-sdk or af-android-sdk-beta is considered, and a blank version there is
            // ignored.
            it.allDependencies.firstOrNull { dependency ->
                logger.debug("checking dependency: $dependency")
                dependency.group == "com.appsflyer" && (dependency.name in listOf(
                    "af-android-sdk-beta", "af-android-sdk"
                ))
            }?.version.takeUnless { afVersion -> afVersion.isNullOrBlank() }?.let { afVersion ->
                version = afVersion
            }
        }

        logger.debug("found version: $version")
        return version.orEmpty()
    }
}
