package com.elmerio.app.core.navigation

import androidx.compose.ui.graphics.vector.ImageVector
import compose.icons.FeatherIcons
import compose.icons.feathericons.Camera
import compose.icons.feathericons.Home
import compose.icons.feathericons.RotateCcw
import compose.icons.feathericons.User

/**
 * The four dock tabs; route is the NavHost route, label is shown uppercased under the icon.
 */
sealed class MainDestination(
    val route: String,
    val label: String,
    val icon: ImageVector
) {
    data object Home : MainDestination("home", "Accueil", FeatherIcons.Home)
    data object Capture : MainDestination("capture", "Scanner", FeatherIcons.Camera)
    data object Returns : MainDestination("returns", "Retours", FeatherIcons.RotateCcw)
    data object Profile : MainDestination("profile", "Compte", FeatherIcons.User)
}
