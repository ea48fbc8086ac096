/*
 * Builds a throwaway Android application project for the tests. It writes a build.gradle from the
 * given pieces into a new temporary directory, then applies and evaluates it, so the plugin's
 * variant callbacks have run before the project is returned.
 */
package com.appsflyer.security.plugin

import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.nio.file.Files

const val TOKEN = "aaa.bbb.ccc.ddd.eee"
/**
 * 32 colon-separated byte pairs, which give 64 hex digits once the colons are removed, the form
 * VendorService accepts.
 */
const val HASH = "AB:CD:EF:01:23:45:67:89:AB:CD:EF:01:23:45:67:89:AB:CD:EF:01:23:45:67:89:AB:CD:EF:01:23:45:67:89"

/** An Android app with flavors free (channel amazon) and paid, configured by [pluginBlock]. */
fun androidProject(
    pluginBlock: String = """flavors {
        free { authToken = '$TOKEN'; certificateHashes = ['$HASH']; channel = 'amazon' }
        paid { authToken = '$TOKEN'; certificateHashes = ['$HASH']; channel = 'googleplay' }
    }""",
    plugins: String = "apply plugin: 'com.android.application'\napply plugin: 'com.appsflyer.security.plugin'",
    productFlavors: String = "flavorDimensions 'store'\nproductFlavors { free { dimension 'store' }; paid { dimension 'store'; applicationIdSuffix '.paid' } }"
): Project {
    // A new directory per call, so projects never share build output such as a downloaded AAR.
    val dir = Files.createTempDirectory("app").toFile()
    File(dir, "build.gradle").writeText(
        """
        $plugins
        android {
            namespace 'com.example.app'
            compileSdk 34
            defaultConfig { applicationId 'com.example.app'; versionName '1.2.3' }
            $productFlavors
        }
        dependencies { implementation 'com.appsflyer:af-android-sdk:6.14.0' }
        appsFlyerSecurityPlugin { $pluginBlock }
        """.trimIndent()
    )
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    // Evaluation runs the variant callbacks in which the plugin registers its tasks, so callers
    // can look those tasks up right away.
    project.apply(mapOf("from" to "build.gradle"))
    (project as ProjectInternal).evaluate()
    return project
}
