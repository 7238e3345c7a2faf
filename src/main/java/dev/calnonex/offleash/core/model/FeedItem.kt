package dev.calnonex.offleash.core.model

/** One cell of a feed section: a track, an album, a playlist or an artist. */
sealed interface FeedItem {
    data class OfTrack(val track: Track) : FeedItem
    data class OfAlbum(val album: AlbumSummary) : FeedItem
    data class OfPlaylist(val playlist: PlaylistSummary) : FeedItem
    data class OfArtist(val artist: ArtistSummary) : FeedItem
}
