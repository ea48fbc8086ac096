/*
 * Request body serialized by kotlinx.serialization that carries a list of certificate hash
 * strings.
 */
package com.appsflyer.security.plugin.network.models.requests

import kotlinx.serialization.Serializable

@Serializable
internal data class GenerateAarBody(
    val certificateHashes: List<String>,
)
