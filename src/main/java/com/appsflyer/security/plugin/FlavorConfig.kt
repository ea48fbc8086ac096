/*
 * Holds per-flavor settings; its channel getter turns the stored channel into a dash-prefixed
 * suffix for use in names.
 */
package com.appsflyer.security.plugin

open class FlavorConfig(val name: String) {

    var certificateHashes: List<String>? = null

    var authToken: String = ""

    var channel: String = ""
        get() {
            // Blank or listed store channels read as "", others gain a dash: "amazon" reads
            // "-amazon". The match is case-sensitive.
            return if (field.isNotBlank() && !IGNORABLE_CHANNELS.contains(field)) {
                "-$field"
            } else {
                ""
            }
        }

    var applicationId: String? = null

    private companion object {
        /**
         * Regular PlayStore channels that should be ignored
         */
        @Deprecated("")
        private val IGNORABLE_CHANNELS = listOf("googleplay", "playstore", "googleplaystore")
    }

}
