/*
 * Serializable generation reply; message and error both decode as null when absent.
 */
package com.appsflyer.security.plugin.network.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class GenerateAarResponse(
    val message: String? = null,
    val error: String? = null
)
