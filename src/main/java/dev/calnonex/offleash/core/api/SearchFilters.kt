package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.model.SearchFilter

/** The search filter chips known up front; each sends its params with the search. */
object SearchFilters {
    val ALL = SearchFilter("All", null)
    val SONGS = SearchFilter("Songs", "EgWKAQIIAWoMEA4QChADEAQQCRAF")
    val VIDEOS = SearchFilter("Videos", "EgWKAQIQAWoMEA4QChADEAQQCRAF")
    val ALBUMS = SearchFilter("Albums", "EgWKAQIYAWoMEA4QChADEAQQCRAF")
    val ARTISTS = SearchFilter("Artists", "EgWKAQIgAWoMEA4QChADEAQQCRAF")
    val PLAYLISTS = SearchFilter("Playlists", "EgWKAQIoAWoMEA4QChADEAQQCRAF")

    /** Offered when a response carries no chip row. */
    val ALL_FILTERS: List<SearchFilter> = listOf(ALL, SONGS, VIDEOS, ALBUMS, ARTISTS, PLAYLISTS)
}
