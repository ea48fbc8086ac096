package com.appsflyer.security.plugin

import java.io.Serializable

/**
 * Optional network timeout settings, in milliseconds.
 */
open class TimeoutConfiguration : Serializable {

    /**
     * Each timeout stays null unless set; no default is applied here.
     */
    var requestTimeoutMillis: Long? = null

    var connectTimeoutMillis: Long? = null

    var socketTimeoutMillis: Long? = null

}
