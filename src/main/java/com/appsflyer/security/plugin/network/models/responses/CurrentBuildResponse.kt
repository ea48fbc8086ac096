/*
 * Serializable response whose missing fields decode to Status.NOT_FOUND and a null error.
 */
package com.appsflyer.security.plugin.network.models.responses

import kotlinx.serialization.Serializable

@Serializable
internal data class CurrentBuildResponse(
    val status: Status = Status.NOT_FOUND,
    val error: String? = null,
)
