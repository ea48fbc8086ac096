/*
 * Obtains the security SDK AAR from a NetworkRepository. It first tries a plain download, and only
 * if no file results does it request generation, wait for the build status, and download a second
 * time. Each suspend call on the repository is run synchronously through runBlocking on
 * Dispatchers.IO. The repository is closed by use once the sequence ends, whether it succeeds or
 * fails.
 */
package com.appsflyer.security.plugin.tasks.impl

import com.appsflyer.security.plugin.TimeoutConfiguration
import com.appsflyer.security.plugin.exc.AppsFlyerGradleException
import com.appsflyer.security.plugin.network.NetworkRepository
import com.appsflyer.security.plugin.network.models.requests.GenerateAarBody
import com.appsflyer.security.plugin.network.models.responses.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.gradle.api.logging.Logger
import java.io.File

class Downloader(
    private val authToken: String,
    private val certificateHashes: List<String>,
    private val logger: Logger,
    private val appId: String,
    private val vName: String,
    private val sdkVersion: String,
    private val timeoutConfiguration: TimeoutConfiguration
) {
    /**
     * A single SupervisorJob is shared by every blocking call made on this instance.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    private fun generateAar(repo: NetworkRepository) {
        val genBody = GenerateAarBody(certificateHashes)
        blocking {
            repo.generateAar(appId, vName, sdkVersion, genBody)
        }
    }

    private fun getBuildStatus(repo: NetworkRepository) {
        val statusResponse = blocking {
            repo.getStatusUntilNotInProgress(appId, vName, sdkVersion)
        }
        // Any final status other than DONE aborts, and both the status and the server's error text
        // go into the message.
        if (statusResponse.status != Status.DONE) {
            "Failed to generate AppsFlyer Security SDK:\n\tstatus: ${statusResponse.status}\n\terror: ${statusResponse.error}"
                .logAndThrow()
        }
    }

    private fun downloadAar(repo: NetworkRepository, outputFile: File): Boolean {
        val downloadAarResponse = blocking {
            repo.downloadAar(appId, vName, sdkVersion, outputFile)
        }
        // A false result is what sends downloadSecuritySdk down the generation path.
        return downloadAarResponse.isFileExist
    }

    private fun <T> blocking(block: suspend CoroutineScope.() -> T): T {
        // Passing the scope's context makes the block run on the IO dispatcher while the calling
        // Gradle thread waits for its result.
        return runBlocking(context = coroutineScope.coroutineContext, block = block)
    }

    /**
     * Logs at error level before throwing, so the message appears in the build log as well as in
     * the exception.
     */
    private fun String.logAndThrow() {
        logger.error(this)
        throw AppsFlyerGradleException(this)
    }

    fun downloadSecuritySdk(): File {
        // A new temp file is created on every call, and the caller is responsible for moving it to
        // its final location.
        val tempFile = File.createTempFile("tempSecuritySDK", ".aar")
        NetworkRepository(authToken, logger, timeoutConfiguration).use { repo ->
            if (!downloadAar(repo, tempFile)) {
                generateAar(repo)
                getBuildStatus(repo)
                if (!downloadAar(repo, tempFile)) {
                    "Failed to generate and download Resources.".logAndThrow()
                }
            }
        }
        return tempFile
    }

}
