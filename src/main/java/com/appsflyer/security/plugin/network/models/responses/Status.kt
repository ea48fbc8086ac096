/*
 * Serializable enum of five status values, encoded by their constant names.
 */
package com.appsflyer.security.plugin.network.models.responses

import kotlinx.serialization.Serializable

@Serializable
enum class Status {
    IN_PROGRESS,
    NOT_FOUND,
    DONE,
    BUILD_FAILED,
    MAX_RETRIES_EXCEEDED
}
