package dev.calnonex.offleash.core.model

/**
 * A "Moods & genres" button. [params] picks the category; [browseId] is the page it opens,
 * the shared category page unless the button names another.
 */
data class MoodCategory(
    val title: String,
    val params: String,
    val browseId: String = "FEmusic_moods_and_genres_category",
)
