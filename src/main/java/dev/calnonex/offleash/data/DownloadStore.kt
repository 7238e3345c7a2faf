package dev.calnonex.offleash.data

import java.io.File
import kotlinx.serialization.json.Json

/** Registry file inside the app files dir. */
public fun downloadRecordsFileIn(filesDir: File): File = File(filesDir, "downloads.json")

/** Managed downloads directory inside the app files dir. */
public fun downloadsDirIn(filesDir: File): File = File(filesDir, "downloads")

/** Ignores unknown keys and encodes default values. */
internal val downloadJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Lower ranks first: DONE with canonical name 0, other DONE 1, canonical 2, the rest 3.
 */
internal fun DownloadRecord.downloadPreferenceTier(): Int {
    val canonical = fileName == downloadFileName(videoId)
    return when {
        state == DownloadState.DONE && canonical -> 0
        state == DownloadState.DONE -> 1
        canonical -> 2
        else -> 3
    }
}

/**
 * Same order as downloadPreferenceTier, and the earliest record in a tier wins. An empty list
 * throws NoSuchElementException.
 */
internal fun List<DownloadRecord>.preferredDownloadRecord(): DownloadRecord =
    firstOrNull { it.state == DownloadState.DONE && it.fileName == downloadFileName(it.videoId) }
        ?: firstOrNull { it.state == DownloadState.DONE }
        ?: firstOrNull { it.fileName == downloadFileName(it.videoId) }
        ?: first()
