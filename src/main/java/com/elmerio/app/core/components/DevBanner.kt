/*
 * Renders a full-width orange strip with a fixed development-build label in small, bold, white,
 * centered text.
 */
package com.elmerio.app.core.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Thin strip at the very top of the app marking a development build.
 */
@Composable
fun DevBanner() {
    // The background comes before the padding in the modifier chain, so the orange also fills the
    // 2 dp above and below the text; StartTest looks for this exact text on the start screen.
    Text(
        text = "Version de développement",
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFA000))
            .padding(vertical = 2.dp),
        color = Color.White,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
    )
}
