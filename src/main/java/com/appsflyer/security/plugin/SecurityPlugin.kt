/*
 * Wires a vendor-built security AAR into an Android application build. apply checks that the
 * Android application plugin is present and new enough, creates the configuration extension, then
 * registers a per-variant callback. Each variant whose flavor (or, without one, build type) has a
 * FlavorConfig gets its token checked and its tasks registered. registerTasks reuses or creates a
 * download task and adds a consume task that depends on it. It puts the download's output file on
 * the variant's implementation configuration and makes the variant's build tasks depend on the
 * consume task, so the AAR is in place before they run.
 */
package com.appsflyer.security.plugin

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.appsflyer.security.plugin.exc.AppsFlyerGradleException
import com.appsflyer.security.plugin.tasks.ConsumeAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.tasks.DownloadAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.utils.APPLICATION_PLUGIN_NAME
import com.appsflyer.security.plugin.utils.APPSFLYER_PLUGIN_NAME
import com.appsflyer.security.plugin.utils.GRADLE_VERSION_ERR
import com.appsflyer.security.plugin.utils.JWE_TOKEN_REGEX
import com.appsflyer.security.plugin.utils.MIN_GRADLE_VERSION
import com.appsflyer.security.plugin.utils.MISSING_APPLICATION_PLUGIN_ERR
import com.appsflyer.security.plugin.utils.MISSING_AUTH_TOKEN
import com.appsflyer.security.plugin.utils.WRONG_AUTH_TOKEN_FORMAT
import com.appsflyer.security.plugin.utils.baseAarPath
import com.appsflyer.security.plugin.utils.getAarFileName
import com.appsflyer.security.plugin.utils.versionName
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Applied by id "com.appsflyer.security.plugin" after "com.android.application": for every
 * application variant with a FlavorConfig it creates the download and consume tasks and adds the
 * downloaded AAR to the variant's dependencies.
 */
class SecurityPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // This check must come first, because the getByType lookup below throws when the
        // application plugin, which provides that extension, has not been applied.
        if (!project.plugins.hasPlugin(APPLICATION_PLUGIN_NAME)) {
            throw AppsFlyerGradleException(MISSING_APPLICATION_PLUGIN_ERR)
        }
        val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        // Only the first two parts are read, so "7.4" and "7.4.2" both give 7 and 4; a value with
        // fewer than two parts throws here.
        val (major, minor) = MIN_GRADLE_VERSION.split(".").map { it.toInt() }
        if (androidComponents.pluginVersion < AndroidPluginVersion(major, minor)) {
            throw AppsFlyerGradleException(GRADLE_VERSION_ERR)
        }
        // Created during apply so the build script's configuration block can fill it; the variant
        // callback reads it afterwards.
        val extension = project.extensions.create(APPSFLYER_PLUGIN_NAME, SecurityPluginExtension::class.java)

        androidComponents.onVariants { variant ->
            val configName = variant.flavorName?.takeIf { it.isNotEmpty() } ?: variant.buildType
            // Variants with no matching config are skipped without error and get no tasks.
            val flavorConfig = configName?.let { extension.flavors.findByName(it) } ?: return@onVariants
            checkAuthToken(flavorConfig.authToken)
            registerTasks(project, variant, flavorConfig, extension.timeoutConfiguration)
        }
    }

    private fun checkAuthToken(authToken: String) {
        // Blank is checked first, so an empty or whitespace-only token reports the missing-token
        // error rather than the format error.
        if (authToken.isBlank()) throw AppsFlyerGradleException(MISSING_AUTH_TOKEN)
        if (!JWE_TOKEN_REGEX.toRegex().matches(authToken)) throw AppsFlyerGradleException(WRONG_AUTH_TOKEN_FORMAT)
    }

    private fun registerTasks(
        project: Project,
        variant: ApplicationVariant,
        flavorConfig: FlavorConfig,
        timeoutConfiguration: TimeoutConfiguration
    ) {
        val names = TaskNames(variant, flavorConfig)
        // Variants that share application id and channel share one download task.
        val download = project.tasks.findByName(names.downloadTaskName) as DownloadAppsFlyerSecuritySDK?
            ?: project.tasks.create(names.downloadTaskName, DownloadAppsFlyerSecuritySDK::class.java) { task ->
                task.authToken.set(flavorConfig.authToken)
                // This block runs only when the task is first created; a later variant that finds
                // the task by name keeps these values, which come from the first variant.
                task.baseAarPath.set(variant.baseAarPath)
                task.aarFileName.set(variant.getAarFileName(flavorConfig))
                // A FlavorConfig applicationId takes precedence; otherwise get() reads the
                // variant's application id now, during configuration.
                task.applicationId.set(flavorConfig.applicationId ?: variant.applicationId.get())
                task.versionName.set(variant.versionName)
                task.certificateHashes.set(flavorConfig.certificateHashes)
                task.projectDir.set(project.projectDir)
                task.timeoutConfiguration.set(timeoutConfiguration)
            }
        // Registered lazily, so its configuration, including the dependency on download, runs only
        // when the task is realized.
        val consume = project.tasks.register(names.consumeTaskName, ConsumeAppsFlyerSecuritySDK::class.java) { task ->
            task.producer = download
            task.implementation.set(names.implementation)
            task.dependsOn(download)
        }
        // The AAR path becomes a file dependency at configuration time, before the file exists;
        // the consume task fails if this dependency is no longer present.
        project.dependencies.add(names.implementation, project.files(download.outputFile))

        val dependentTasks = setOf(
            names.preBuild, names.processManifest, names.collectDependencies,
            names.dataBinding, names.assembleTaskName, names.bundleTaskName
        )
        // configureEach also reaches matching tasks created after this point, so tasks the Android
        // plugin registers later still get the dependency.
        project.tasks.matching { it.name in dependentTasks }.configureEach { it.dependsOn(consume) }
    }
}
