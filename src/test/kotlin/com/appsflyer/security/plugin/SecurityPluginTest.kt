/*
 * Checks the wiring SecurityPlugin sets up on evaluated test projects, without any network: task
 * names, the AAR file dependency and task ordering. It also covers the consume task's check for
 * that dependency, the configuration error messages and the build-type fallback when there are no
 * flavors.
 */
package com.appsflyer.security.plugin

import com.appsflyer.security.plugin.tasks.ConsumeAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.tasks.DownloadAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.utils.MISSING_APPLICATION_PLUGIN_ERR
import com.appsflyer.security.plugin.utils.MISSING_AUTH_TOKEN
import com.appsflyer.security.plugin.utils.WRONG_AUTH_TOKEN_FORMAT
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SecurityPluginTest {

    @Test
    fun `each flavor's variants get download and consume tasks and the AAR dependency`() {
        val project = androidProject()
        val download = project.tasks.getByName("downloadAppsFlyerSecuritycom.example.app-amazon") as DownloadAppsFlyerSecuritySDK
        // paid has applicationIdSuffix '.paid', so its different application id gives it a
        // download task of its own.
        assertTrue(project.tasks.names.contains("downloadAppsFlyerSecuritycom.example.app.paid"))
        val files = project.configurations.getByName("freeReleaseImplementation").dependencies
            .filterIsInstance<org.gradle.api.artifacts.FileCollectionDependency>().flatMap { it.files.files }
        // The download output must be the only file dependency on the free release implementation
        // configuration.
        assertEquals(listOf(download.outputFile), files)

        val consume = project.tasks.getByName("consumeAppsFlyerSecurityFreeRelease") as ConsumeAppsFlyerSecuritySDK
        assertTrue(consume.taskDependencies.getDependencies(consume).contains(download))
        // Two of the task names listed in registerTasks, checked for the free release variant.
        for (name in listOf("preFreeReleaseBuild", "assembleFreeRelease")) {
            val task = project.tasks.getByName(name)
            assertTrue(task.taskDependencies.getDependencies(task).contains(consume), name)
        }
        // The first run passes because the dependency is present; clearing it must then make the
        // same actions fail.
        consume.actions.forEach { it.execute(consume) }
        project.configurations.getByName("freeReleaseImplementation").dependencies.clear()
        val error = assertThrows<RuntimeException> { consume.actions.forEach { it.execute(consume) } }
        assertTrue(error.message!!.contains("Required AAR file dependency is not included"), error.message)
    }

    @Test
    fun `a missing application plugin, a blank token and a malformed token fail with their message`() {
        // The values are lambdas, so each project is built inside assertThrows below.
        val cases = mapOf(
            MISSING_APPLICATION_PLUGIN_ERR to { androidProject(plugins = "apply plugin: 'com.appsflyer.security.plugin'") },
            MISSING_AUTH_TOKEN to { androidProject("flavors { free { authToken = ' ' } }") },
            WRONG_AUTH_TOKEN_FORMAT to { androidProject("flavors { free { authToken = 'not-a-token' } }") },
        )
        for ((message, build) in cases) {
            val error = assertThrows<Exception> { build() }
            // The plugin's message may sit on a cause rather than on the exception thrown by
            // evaluation, so the whole cause chain is searched.
            val messages = generateSequence<Throwable>(error) { it.cause }.map { it.message.orEmpty() }
            assertTrue(messages.any { it.endsWith(message) }, message)
        }
    }

    @Test
    fun `without product flavors the build type's config applies and other variants get no tasks`() {
        // An empty productFlavors leaves only debug and release, both with an empty flavor name,
        // so the lookup falls back to the build type and only release finds a config.
        val project = androidProject("flavors { release { authToken = '$TOKEN' } }", productFlavors = "")
        assertTrue(project.tasks.names.contains("consumeAppsFlyerSecurityRelease"))
        assertTrue(project.tasks.names.none { it.startsWith("consumeAppsFlyerSecurityDebug") })
    }
}
