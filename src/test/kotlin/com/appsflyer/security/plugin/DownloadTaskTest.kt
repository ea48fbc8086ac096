/*
 * Runs the download task against a local VendorService, reached through the security.sdk.endpoint
 * system property. It checks the AAR the task saves, that a second run sends no requests, and how
 * build failures and missing hashes are reported. Tasks run by calling their actions directly, as
 * Runner does.
 */
package com.appsflyer.security.plugin

import com.appsflyer.security.plugin.exc.AppsFlyerGradleException
import com.appsflyer.security.plugin.tasks.DownloadAppsFlyerSecuritySDK
import com.appsflyer.security.plugin.utils.MISSING_CERTIFICATE_HASHES
import org.gradle.api.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import vendorservice.VendorService
import java.util.zip.ZipFile

class DownloadTaskTest {
    companion object {
        /**
         * One server serves the whole class, so tests compare its request count before and after a
         * run rather than expecting zero.
         */
        private val service = VendorService()

        @JvmStatic
        @BeforeAll
        fun startService() {
            service.start()
            // Set before any project is built, so every task run in this class talks to the local
            // server.
            System.setProperty("security.sdk.endpoint", service.baseUrl)
        }

        @JvmStatic
        @AfterAll
        fun stopService() {
            service.stop()
            System.clearProperty("security.sdk.endpoint")
        }
    }

    private fun Project.runDownload(): DownloadAppsFlyerSecuritySDK {
        // The download task of the free flavor, whose channel is amazon in the default test
        // project.
        val task = tasks.getByName("downloadAppsFlyerSecuritycom.example.app-amazon") as DownloadAppsFlyerSecuritySDK
        // Actions run directly, with no up-to-date check, so any reuse seen below comes from the
        // task's own code.
        task.actions.forEach { it.execute(task) }
        return task
    }

    @Test
    fun `the generated AAR is downloaded for the app once and then reused`() {
        val project = androidProject()
        val outputFile = project.runDownload().outputFile
        assertEquals(
            project.file("build/generated/appsflyer/aar/com_example_app/af-security-com.example.app-amazon.aar"),
            outputFile
        )
        val info = ZipFile(outputFile).use { it.getInputStream(it.getEntry("assets/security-sdk.properties")).reader().readText() }
        // appVersion is the versionName from defaultConfig, and sdkVersion is the version of the
        // af-android-sdk dependency in the test build script.
        assertTrue(info.contains("appVersion=1.2.3\nsdkVersion=6.14.0\ncertificateHashes=$HASH"), info)

        // An unchanged count after the second run shows that the saved AAR is reused.
        val requests = service.requests
        project.runDownload()
        assertEquals(requests, service.requests)
    }

    @Test
    fun `a malformed hash fails with the reported status and error`() {
        // '12:34' is not 64 hex digits, so the server reports BUILD_FAILED with its error, which
        // must appear in the exception message.
        val project = androidProject(
            "flavors { free { authToken = '$TOKEN'; certificateHashes = ['12:34']; applicationId = 'com.example.other'; channel = 'amazon' } }"
        )
        val error = assertThrows<AppsFlyerGradleException> { project.runDownload() }
        assertTrue(error.message!!.contains("status: BUILD_FAILED\n\terror: Invalid certificate hashes: [12:34]"), error.message)
    }

    @Test
    fun `missing certificate hashes fail before any request`() {
        val project = androidProject("flavors { free { authToken = '$TOKEN'; channel = 'amazon' } }")
        val requests = service.requests
        val error = assertThrows<AppsFlyerGradleException> { project.runDownload() }
        assertTrue(error.message!!.endsWith(MISSING_CERTIFICATE_HASHES), error.message)
        // Equal counts show that the task failed before contacting the server.
        assertEquals(requests, service.requests)
    }
}
