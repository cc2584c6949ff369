/*
 * Draws one returned package as a tappable card with a checkbox, the tracking number, the customer
 * name, the received text, and the status at the end. The card keeps no selection of its own.
 * isSelected comes from the caller, and both the card and the checkbox report taps through
 * onToggleSelect. The row therefore changes colour and check state only after the caller updates
 * isSelected.
 */
package com.elmerio.app.presentation.returns.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elmerio.app.domain.model.Package

@Composable
fun ReturnParcelItem(
    item: Package,
    isSelected: Boolean,
    onToggleSelect: () -> Unit
) {
    // Tapping anywhere on the row or on the box toggles the same selection.
    Surface(
        onClick = onToggleSelect,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        // The start padding is left out, so the checkbox sits at the card's edge with its own
        // touch area.
        Row(
            modifier = Modifier.padding(end = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The new checked value is ignored and the row simply toggles, so the checkbox follows
            // isSelected exactly as the card does.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { onToggleSelect() }
            )
            // weight(1f) gives the text column all the width that remains, which keeps the status
            // label at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.trackingNumber,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = item.customerName,
                    style = MaterialTheme.typography.bodyMedium
                )
                // received is shown as the raw string, with no date formatting here.
                Text(
                    text = item.received,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = item.status,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}
