/*
 * Extension helpers used around the generated AAR: they take the version name, output directory
 * and file name from an Android application variant, capitalize a component name for building task
 * names, and move files with a copy fallback.
 */
package com.appsflyer.security.plugin.utils

import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.ComponentIdentity
import com.appsflyer.security.plugin.FlavorConfig
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * firstNotNullOf returns the first output's non-null version name and throws
 * NoSuchElementException if no output gives one.
 */
internal val ApplicationVariant.versionName: String
    get() = outputs.firstNotNullOf { output ->
        output.versionName.get()
    }

internal val ApplicationVariant.baseAarPath: String
    get() = BASE_AAR_PATH + applicationId.get().replace(".", "_")

internal fun ApplicationVariant.getAarFileName(flavorConfig: FlavorConfig?): String {
    return String.format(
        AAR_BASE_NAME,
        applicationId.get(),
        flavorConfig?.channel ?: ""
    )
}

internal val ComponentIdentity.capitalizeName: String
    get() = name.replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
    }

@Throws(IOException::class)
internal fun File.moveTo(destination: File, overwrite: Boolean = false): Boolean {
    // The parent directory is created first so that both renameTo and copyTo have a directory to
    // write into.
    destination.parentFile?.let { parent ->
        if (!parent.exists() && !parent.mkdirs()) {
            throw IOException("Unable to create directory: $parent")
        }
    }

    if (destination.exists()) {
        if (overwrite) {
            if (!destination.delete()) {
                throw IOException("Failed to delete existing file: $destination")
            }
        } else {
            // When the destination exists and overwrite is false, both files are left as they are.
            return false
        }
    }

    return if (renameTo(destination)) {
        true
    } else {
        // renameTo can fail, for example across file systems; the copy is then counted a success
        // only if the copied file exists and the source is deleted.
        copyTo(destination, overwrite).exists() && delete()
    }
}

internal val File.existsAndValid: Boolean
    get() = exists() && readBytes().isNotEmpty()
