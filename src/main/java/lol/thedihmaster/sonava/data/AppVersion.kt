/*
 * Describes the latest release and its package download, read from JSON.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

/**
 * A missing minSupportedVersionCode defaults to 0.
 */
@JsonClass(generateAdapter = true)
data class AppVersion(
    val latestVersionCode: Int,
    val latestVersionName: String?,
    val minSupportedVersionCode: Int = 0,
    val apkUrl: String,
    val notesFa: String?,
    val sizeBytes: Long? = null,
    val sha256: String? = null,
)
