/*
 * Serializable download reply; fields missing from the input decode as no error and false.
 */
package com.appsflyer.security.plugin.network.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class DownloadAarResponse(
    val error: String? = null,
    val isFileExist: Boolean = false
)
