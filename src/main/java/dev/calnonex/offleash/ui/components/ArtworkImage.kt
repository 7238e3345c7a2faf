package dev.calnonex.offleash.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.imageLoader

/**
 * Cover art loaded by Coil through the app's ImageLoader (see OffleashApp), so every thumbnail
 * shares its caches. A null [url] draws nothing; a null [shape] leaves the image unclipped.
 */
@Composable
fun ArtworkImage(
    url: String?,
    contentDescription: String?,
    shape: Shape? = null,
    modifier: Modifier = Modifier,
) {
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        imageLoader = LocalContext.current.imageLoader,
        modifier = if (shape != null) modifier.clip(shape) else modifier,
        contentScale = ContentScale.Crop,
    )
}
