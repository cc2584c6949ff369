/*
 * One dashboard badge: its label, its icon and a colour packed into a Long.
 */
package com.elmerio.app.presentation.home

import androidx.compose.ui.graphics.vector.ImageVector

data class Milestone(val label: String, val icon: ImageVector, val color: Long)
