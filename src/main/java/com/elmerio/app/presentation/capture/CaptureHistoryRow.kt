/*
 * Draws one entry of the capture history as a clickable card. It holds a cropped thumbnail of the
 * label photo, the day code with its sent or waiting status and a cloud-sync check, any tracking,
 * phone, receiver and error text that is present, and then the action buttons. Each optional text
 * line appears only when its field is not null. A tap on the card outside the buttons calls
 * onClick. A processing item shows a small spinner and disables the add-photo, upload and delete
 * buttons, while viewing the photo stays possible.
 */
package com.elmerio.app.presentation.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import compose.icons.FeatherIcons
import compose.icons.feathericons.Camera
import compose.icons.feathericons.CheckCircle
import compose.icons.feathericons.Image
import compose.icons.feathericons.Trash2
import compose.icons.feathericons.UploadCloud
import java.io.File

/**
 * One capture of the history: a button is shown only for each callback that is not null, and
 * deleting is held back while a submission runs.
 */
@Composable
fun CaptureHistoryRow(
    item: CaptureImageItem,
    isSubmitted: Boolean,
    isSubmitting: Boolean,
    onDelete: ((CaptureImageItem) -> Unit)?,
    onAddPhoto: ((CaptureImageItem) -> Unit)?,
    onViewPhoto: ((CaptureImageItem) -> Unit)?,
    onCloudUpload: ((CaptureImageItem) -> Unit)?,
    onClick: () -> Unit
) {
    // The card is clipped to the same 16 dp corners as its shape before clickable is applied, so
    // the click ripple stays inside the rounded outline.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The thumbnail loads from the local file path; the surfaceVariant background sits
            // behind it until the image is drawn, and stays visible if nothing loads.
            AsyncImage(
                model = File(item.imagePath),
                contentDescription = "Photo du colis ${item.dayCode}",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            )

            // weight(1f) gives the text column all the width left after the thumbnail and the
            // buttons, so the buttons keep their size and long text wraps.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = item.dayCode,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold)
                    )
                    // The status comes from the isSubmitted parameter, not from the item, so the
                    // caller decides what counts as sent; sent items are shown in green.
                    Text(
                        text = if (isSubmitted) "Envoyé" else "En attente",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isSubmitted) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The cloud check depends only on item.isCloudSynced and not on isSubmitted,
                    // so an item can show En attente and the check at the same time.
                    if (item.isCloudSynced) {
                        Icon(
                            imageVector = FeatherIcons.CheckCircle,
                            contentDescription = "Synchronisé sur le cloud",
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFF2E7D32)
                        )
                    }
                }
                item.trackingNumber?.let {
                    Text(text = "Suivi : $it", style = MaterialTheme.typography.bodySmall)
                }
                item.phoneNumber?.let {
                    Text(text = "Tél : $it", style = MaterialTheme.typography.bodySmall)
                }
                item.receiverName?.let {
                    Text(text = "Destinataire : $it", style = MaterialTheme.typography.bodySmall)
                }
                // An error message, if there is one, is shown last and in the theme's error color.
                item.errorMessage?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }

            // The spinner sits just before the buttons and appears only while the item is
            // processing.
            if (item.isProcessing) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            // Each action button exists only when its callback is not null, so callers choose the
            // buttons per list; the callback receives this row's item.
            onAddPhoto?.let { addPhoto ->
                IconButton(onClick = { addPhoto(item) }, enabled = !item.isProcessing) {
                    Icon(imageVector = FeatherIcons.Camera, contentDescription = "Ajouter une photo")
                }
            }
            // Viewing stays enabled while the item is processing, unlike the other three actions.
            onViewPhoto?.let { viewPhoto ->
                IconButton(onClick = { viewPhoto(item) }) {
                    Icon(imageVector = FeatherIcons.Image, contentDescription = "Voir la photo")
                }
            }
            // Uploading is disabled while the item is processing, so a second tap cannot start
            // another upload of the same item during that time.
            onCloudUpload?.let { upload ->
                IconButton(onClick = { upload(item) }, enabled = !item.isProcessing) {
                    Icon(imageVector = FeatherIcons.UploadCloud, contentDescription = "Envoyer au cloud")
                }
            }
            // Deleting needs both flags to be false. For example, isSubmitting true with
            // isProcessing false still disables the button, because a submission may be using the
            // pending list.
            onDelete?.let { delete ->
                IconButton(onClick = { delete(item) }, enabled = !isSubmitting && !item.isProcessing) {
                    Icon(imageVector = FeatherIcons.Trash2, contentDescription = "Supprimer")
                }
            }
        }
    }
}
