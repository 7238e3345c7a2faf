/*
 * Renders the mood category list and turns a category click into navigation to a mood route built
 * from that category's params and title.
 */
package dev.calnonex.offleash.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.ui.home.MoodsScreen

internal class MoodsComposable(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Remembered with the controller as key, so recompositions reuse one lambda until the
        // controller changes; Uri.encode turns a slash in params or title into %2F, so it cannot
        // add extra path segments.
        val onOpenCategory = remember(navController) {
            { category: MoodCategory ->
                // The route carries the URL-encoded params and title of the mood.
                navController.navigate(
                    "mood/${Uri.encode(category.params)}/${Uri.encode(category.title)}",
                )
            }
        }
        MoodsScreen(
            onCategoryClick = onOpenCategory,
            container = container,
        )
    }
}
