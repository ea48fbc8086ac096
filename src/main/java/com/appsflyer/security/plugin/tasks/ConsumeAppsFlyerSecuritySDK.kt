/*
 * Fails the build unless the producer task's output file is among the files of the self-resolving
 * dependencies in a named configuration; producer must be set before Gradle reads the input.
 */
package com.appsflyer.security.plugin.tasks

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.internal.artifacts.dependencies.DefaultSelfResolvingDependency
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class ConsumeAppsFlyerSecuritySDK : DefaultTask() {
    /**
     * Kept internal so that only the producer's output file is tracked as an input.
     */
    @Internal
    lateinit var producer: DownloadAppsFlyerSecuritySDK

    @InputFile
    fun getInputFile(): File {
        return producer.outputFile
    }

    @get:Input
    abstract val implementation: Property<String>

    @TaskAction
    fun addDependency() {
        var isAARIncluded = false
        // If the configuration is missing, the scan is skipped, the flag stays false, and the task
        // throws.
        project.configurations.findByName(implementation.get())?.allDependencies?.all {
            if (it is DefaultSelfResolvingDependency) {
                if (it.resolve().contains(getInputFile())) {
                    isAARIncluded = true
                }
            }
        }

        if (!isAARIncluded) {
            throw RuntimeException("Required AAR file dependency is not included in the project: ${getInputFile().absolutePath}")
        }
    }
}
