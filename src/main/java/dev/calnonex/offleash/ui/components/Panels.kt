package dev.calnonex.offleash.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.R

/** A centred spinner for a screen whose content is still loading. */
@Composable
fun LoadingPanel() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** A failed load: the user-facing [message] and a "Try again" button that calls [onRetry]. */
@Composable
fun ErrorPanel(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(message, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onRetry) { Text(stringResource(R.string.try_again)) }
    }
}

/**
 * The footer of a paged list. With an [error] it shows the message and a "Try again" button that calls
 * [onClick]; while [loading] it shows a spinner and asks for the next page (via [onClick]) as it
 * comes into view.
 */
@Composable
fun LoadMoreFooter(error: String? = null, loading: Boolean = false, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        if (error != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = onClick) { Text(stringResource(R.string.try_again)) }
            }
        } else if (loading) {
            CircularProgressIndicator()
            LaunchedEffect(Unit) { onClick() }
        }
    }
}
