/*
 * Works out, once at construction, the task and configuration names tied to one application
 * variant. Most wrap the variant's capitalized name; the download name instead joins the
 * application id with the flavor's channel suffix.
 */
package com.appsflyer.security.plugin

import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.ComponentIdentity
import com.appsflyer.security.plugin.utils.capitalizeName

internal class TaskNames(variant: ComponentIdentity, flavorConfig: FlavorConfig) {
    val downloadTaskName: String
    val consumeTaskName: String
    val assembleTaskName: String
    val bundleTaskName: String
    val processManifest: String
    val dataBinding: String
    val preBuild: String
    val collectDependencies: String
    val implementation: String

    init {
        // The cast throws ClassCastException for any component that is not an ApplicationVariant,
        // and smart-casts variant so applicationId can be read below.
        variant as ApplicationVariant
        // With id "com.example" and channel "amazon" this yields
        // "downloadAppsFlyerSecuritycom.example-amazon"; a blank channel leaves only the id.
        downloadTaskName = String.format(
            "downloadAppsFlyerSecurity%s",
            variant.applicationId.get() + flavorConfig.channel
        )
        // Uses the uncapitalized variant name, so "freeDebug" gives "freeDebugImplementation".
        implementation = String.format("%sImplementation", variant.name)
        val capitalizedName = variant.capitalizeName
        consumeTaskName = String.format("consumeAppsFlyerSecurity%s", capitalizedName)
        assembleTaskName = String.format("assemble%s", capitalizedName)
        bundleTaskName = String.format("bundle%s", capitalizedName)
        processManifest = String.format("process%sManifest", capitalizedName)
        collectDependencies = String.format("collect%sDependencies", capitalizedName)
        dataBinding = String.format("dataBindingMergeDependencyArtifacts%s", capitalizedName)
        preBuild = String.format("pre%sBuild", capitalizedName)
    }
}
