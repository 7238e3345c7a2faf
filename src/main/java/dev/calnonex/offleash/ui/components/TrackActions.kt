package dev.calnonex.offleash.ui.components

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.DownloadManager
import dev.calnonex.offleash.data.LikeController

/**
 * Event + data callbacks bundled for per-track actions — screens that render
 * track lists thread this straight through.
 *
 * [likeController] is nullable so hosts without one can opt out of the Like
 * toggle.
 *
 * [downloadManager] is nullable for the same opt-out reason and defaults to
 * null. [onDownload] stays a plain, non-nullable callback.
 */
class TrackActions(
    val onStartRadio: (Track) -> Unit,
    val onArtistClick: (String) -> Unit,
    val onAlbumClick: (String) -> Unit,
    val onShowPlayer: () -> Unit,
    val likeController: LikeController?,
    val onDownload: (Track) -> Unit,
    val downloadManager: DownloadManager? = null,
)
