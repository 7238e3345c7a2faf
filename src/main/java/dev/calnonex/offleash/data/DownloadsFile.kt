package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

/** Serialized wrapper around the stored download records. */
@Serializable
internal data class DownloadsFile(
    val downloads: List<DownloadRecordDto> = emptyList(),
)
