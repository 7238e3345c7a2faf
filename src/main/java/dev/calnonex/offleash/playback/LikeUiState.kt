package dev.calnonex.offleash.playback

/** Whether a track is liked, as the like menu shows it. */
data class LikeUiState(val liked: Boolean)

/** The state shown as soon as the user taps like or unlike. */
fun optimisticLikeToggle(state: LikeUiState): LikeUiState = state.copy(liked = !state.liked)

/** The state kept once the toggle has been saved. */
fun likeToggleSucceeded(state: LikeUiState): LikeUiState = state

/** The menu action for [state]: "Unlike" for a liked track, else "Like". */
fun likeActionLabel(state: LikeUiState): String = if (state.liked) "Unlike" else "Like"
