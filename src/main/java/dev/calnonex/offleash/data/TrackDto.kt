/*
 * Maps the domain Track to and from a kotlinx-serializable copy, field by field: encoding goes
 * through from and then the serializer, and decoding goes through the serializer and then toTrack.
 * Because the optional fields have defaults, input without them still decodes, with an empty
 * artist list or nulls.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import kotlinx.serialization.Serializable

/** Serializable twin of [Track]. */
@Serializable
internal data class TrackDto(
    val videoId: String,
    val title: String,
    val artists: List<String> = emptyList(),
    val artistBrowseId: String? = null,
    val album: String? = null,
    val albumBrowseId: String? = null,
    val durationSeconds: Int? = null,
    val thumbnailUrl: String? = null,
    val heroThumbnailUrl: String? = null,
) {
    /**
     * Copies each field unchanged into a Track, with no validation here.
     */
    fun toTrack(): Track = Track(
        videoId = videoId,
        title = title,
        artists = artists,
        artistBrowseId = artistBrowseId,
        album = album,
        albumBrowseId = albumBrowseId,
        durationSeconds = durationSeconds,
        thumbnailUrl = thumbnailUrl,
        heroThumbnailUrl = heroThumbnailUrl,
    )

    companion object {
        // Inverse of toTrack, so from(track).toTrack() carries over the same nine field values.
        fun from(track: Track): TrackDto = TrackDto(
            videoId = track.videoId,
            title = track.title,
            artists = track.artists,
            artistBrowseId = track.artistBrowseId,
            album = track.album,
            albumBrowseId = track.albumBrowseId,
            durationSeconds = track.durationSeconds,
            thumbnailUrl = track.thumbnailUrl,
            heroThumbnailUrl = track.heroThumbnailUrl,
        )
    }
}
