/*
 * Shared string and number constants: the server base address, user-facing error messages, log
 * templates with %s and %d placeholders meant for String.format, Gradle task and configuration
 * name templates, output path and file-name pieces, a token-format pattern and retry timing.
 */
package com.appsflyer.security.plugin.utils

const val APPSFLYER_HQ_BASE_ENDPOINT = "https://hq1.appsflyer.com/api/security-sdk/v1.0/app/"
const val APPSFLYER_PLUGIN_NAME = "appsFlyerSecurityPlugin"
const val APPLICATION_PLUGIN_NAME = "com.android.application"
const val MISSING_APPLICATION_PLUGIN_ERR = "'$APPLICATION_PLUGIN_NAME' plugin is required"
const val MIN_GRADLE_VERSION = "7.0"
const val GRADLE_VERSION_ERR =
    "Android Gradle Plugin version $MIN_GRADLE_VERSION or newer is required"
const val WRONG_AUTH_TOKEN_FORMAT =
    "Wrong Auth Token format. Please verify the token specified in the plugin configuration block"
const val MISSING_AUTH_TOKEN =
    "Missing Auth Token, Please make sure to set this values in the plugin configuration block"
const val MISSING_CERTIFICATE_HASHES =
    "Missing Certificate Hashes. Please make sure to set this values in the plugin configuration block"
const val COULD_NOT_GENERATE_AAR_FILE = "Could not generate AAR file"
const val APPSFLYER_BETA_DEPENDENCY = "af-android-sdk-beta"
const val APPSFLYER_PROD_DEPENDENCY = "af-android-sdk"
const val APPSFLYER_GROUP = "com.appsflyer"
const val SDK_ALREADY_AVAILABLE_LOG =
    "AppsFlyer Security SDK for this version already presented in the build directory"
const val OK = "OK"
const val BUILDING_IN_PROGRESS_LOG =
    "[%d/%d] Building in progress, will check again in 10 sec\n\tCurrent Status: %s"
const val MAX_RETRIES_EXCEEDED_ERR = "Max retries exceeded"
const val FOUND_VERSION_LOG = "found version: %s"
const val CHECKING_DEPENDENCY_LOG = "checking dependency: %s"
const val FAILED_TO_GENERATE_ERR =
    "Failed to generate AppsFlyer Security SDK:\n\tmessage: %s\n\terror: %s"
const val GET_STATUS_ERR = "Failed to generate AppsFlyer Security SDK:\n\tstatus: %s\n\terror: %s"
const val FAILED_TO_DOWNLOAD_ERR = "Failed to download AppsFlyer Security SDK: %s"
const val BASE_AAR_PATH = "build/generated/appsflyer/aar/"
/**
 * Each task template takes one name through String.format, so a capitalized variant name such as
 * Release gives downloadAppsFlyerSecurityRelease, preReleaseBuild or assembleRelease.
 */
const val DOWNLOAD_TASK_PREFIX = "downloadAppsFlyerSecurity%s"
const val CONSUME_TASK_PREFIX = "consumeAppsFlyerSecurity%s"
const val ASSEMBLE_TASK_PREFIX = "assemble%s"
const val BUNDLE_TASK_PREFIX = "bundle%s"
const val PRE_BUILD_TASK_PREFIX = "pre%sBuild"
const val PROCESS_MANIFEST_TASK_PREFIX = "process%sManifest"
const val COLLECT_DEPENDENCIES_TASK_PREFIX = "collect%sDependencies"
const val DATA_BINDING_TASK_PREFIX = "dataBindingMergeDependencyArtifacts%s"
const val IMPLEMENTATION_PREFIX = "%sImplementation"
/**
 * The first placeholder takes the application id and the second a channel suffix, so "com.example"
 * with no channel gives af-security-com.example.aar.
 */
const val AAR_BASE_NAME = "af-security-%s%s.aar"
const val TEMP_AAR_FILE_NAME = "tempSecuritySDK"
const val AAR_FILE_EXT = ".aar"
const val BODY_FAILED_DECODING = "<body failed decoding>"
/**
 * Matches five dot-separated segments of letters, digits, '-', '_' or '=', with only the last
 * allowed to be empty, as in the five-part compact JWE form; "a.b.c.d.e" passes, while a
 * three-part "a.b.c" fails.
 */
const val JWE_TOKEN_REGEX = "^([A-Za-z0-9-_=]+\\.){4}[A-Za-z0-9-_=]*$"
const val MAX_RETRIES = 60
const val DELAY_MILLIS = 10_000L
