package com.appsflyer.security.plugin.exc

import org.gradle.api.GradleException

/**
 * Thrown when an issue is encountered within the plugin.
 */
class AppsFlyerGradleException @JvmOverloads constructor(msg: String, cause: Throwable? = null) :
    GradleException("[AppsFlyer Security Plugin] $msg", cause)
