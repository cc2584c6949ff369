/*
 * Renders the home tab from HomeViewModel's state as one scrolling LazyColumn: the daily note
 * card, an optional insight line, an optional error, the statistics card, today's lots, and
 * today's scans. The scan rows come from HomeItemContent, which is given the list and a click
 * callback, and a tap stores the chosen record in local state, which opens a detail dialog until
 * it is dismissed. The refresh button sends the session's access token back to the view model, and
 * the card composables below share formatDuration for every minute and second display.
 */
package com.elmerio.app.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elmerio.app.domain.model.ParcelScanRecord
import com.elmerio.app.domain.model.UserSession
import compose.icons.FeatherIcons
import compose.icons.feathericons.RefreshCw
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HomeScreen(
    session: UserSession?,
    viewModel: HomeViewModel
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // screen keeps the last state it received until it is visible again.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val scans = uiState.recentScans
    // Rows read the latest list through this state when tapped, not the list they were built with.
    val currentScans = rememberUpdatedState(scans)
    // The record whose dialog is open, or null when none is. remember keeps it across
    // recompositions but not across a configuration change.
    var selectedScan by remember { mutableStateOf<ParcelScanRecord?>(null) }
    // Remembered without keys, so every row gets the same lambda instance. getOrNull turns an
    // index outside the list into null: with three scans, index 5 leaves no dialog open instead of
    // throwing.
    val onScanClick: (List<ParcelScanRecord>, Int) -> Unit = remember {
        { list, index -> selectedScan = list.getOrNull(index) }
    }
    // rememberUpdatedState hands back the same State object on every recomposition, so in practice
    // only a new scans list rebuilds the row content.
    val itemContent = remember(scans, currentScans) { HomeItemContent(scans, onScanClick, currentScans) }
    val stats = uiState.todayStats

    // Item order is fixed: note card, insight, error, stats, lots, then scans. Items added
    // conditionally shift the positions of everything after them.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        // The bottom padding keeps the last rows clear of the floating dock.
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 140.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // When there is no session, the refresh sends a null token, and the view model has to deal
        // with that case.
        item {
            DailyNoteCard(
                letter = uiState.dailyNote?.note,
                count = stats.count,
                isLoading = uiState.isLoading,
                onRefresh = { viewModel.refreshDailyNote(session?.accessToken) }
            )
        }

        // An empty or whitespace-only message adds no item at all, not an empty line.
        if (uiState.insightMessage.isNotBlank()) {
            item {
                Text(
                    text = uiState.insightMessage,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }

        // The error appears above the statistics and does not hide them, so stale data stays
        // visible under the message.
        uiState.error?.let { error ->
            item {
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }

        item { StatsCard(stats) }

        // The title and the lot rows are left out together, so an empty day shows no orphan "Lots
        // du jour" heading.
        if (uiState.todayLots.isNotEmpty()) {
            item {
                SectionTitle("Lots du jour")
            }
            // Lot rows have no key, so their identity follows their position in todayLots.
            items(uiState.todayLots.size) { index ->
                LotRow(uiState.todayLots[index])
            }
        }

        // Unlike the lots section, this heading is always shown, and the placeholder text below it
        // covers the empty case.
        item {
            SectionTitle("Scans du jour")
        }
        if (scans.isEmpty()) {
            item {
                Text(
                    text = "Aucun scan pour le moment.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Each key comes from record.id. LazyColumn requires keys to be unique, so two records
        // must never share an id. The slot lambda passes its item scope and the index on to the
        // remembered content.
        items(
            scans.size,
            key = HomeItemKey({ _, record -> record.id }, scans),
            contentType = HomeItemContentType(scans)
        ) { index ->
            itemContent.invoke(this, index)
        }
    }

    // The title joins the day letter and index: letter "B" with index 12 gives "Colis B12". Both
    // the outside tap and the Fermer button clear selectedScan, which removes the dialog.
    selectedScan?.let { record ->
        AlertDialog(
            onDismissRequest = { selectedScan = null },
            title = { Text(text = "Colis ${record.dayLetter}${record.dayIndex}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A null tracking number, receiver or phone shows as a dash instead of "null".
                    Text(text = "Suivi : ${record.trackingNumber ?: "—"}")
                    Text(text = "Destinataire : ${record.receiverName ?: "—"}")
                    Text(text = "Téléphone : ${record.phoneNumber ?: "—"}")
                    // The status here is longer than the "En attente" label used in the list rows.
                    Text(text = if (record.isSubmitted) "Envoyé" else "En attente d'envoi")
                }
            },
            confirmButton = {
                TextButton(onClick = { selectedScan = null }) { Text(text = "Fermer") }
            }
        )
    }
}

/**
 * Shows the day's letter and parcel count. While loading, a spinner takes the place of the refresh
 * button, so no second refresh can be started until the flag drops.
 */
@Composable
private fun DailyNoteCard(letter: String?, count: Int, isLoading: Boolean, onRefresh: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Lettre du jour",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
                // A null, empty or blank letter all show as a dash.
                Text(
                    text = letter?.takeIf { it.isNotBlank() } ?: "—",
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Text(
                    text = "$count colis aujourd'hui",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
            // Exactly one of spinner or button occupies the slot, so the row keeps its layout in
            // both states.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                IconButton(onClick = onRefresh) {
                    Icon(
                        imageVector = FeatherIcons.RefreshCw,
                        contentDescription = "Actualiser",
                        tint = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
            }
        }
    }
}

/**
 * Lays out five numeric rows, five radar bars, then one row per milestone. Every part reads from
 * the same TodayStats value.
 */
@Composable
private fun StatsCard(stats: TodayStats) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SectionTitle("Statistiques")
            StatRow("Colis", stats.count.toString())
            StatRow("Envoyés", stats.submittedCount.toString())
            StatRow("Lots", stats.lotCount.toString())
            // totalWorkSeconds goes through formatDuration: 3725 seconds shows as "62 min 5 s",
            // since no hour unit is used.
            StatRow("Temps de travail", formatDuration(stats.totalWorkSeconds))
            // The average is printed as stored, with no rounding or unit conversion here.
            StatRow("Moyenne", "${stats.averageSecondsPerParcel} s / colis")

            // Each radar value is drawn as a progress fraction, so the view model has to scale it
            // to the range 0 to 1 for the bar to mean anything.
            RadarBar("Volume", stats.radar.volume)
            RadarBar("Vitesse", stats.radar.speed)
            RadarBar("Régularité", stats.radar.regularity)
            RadarBar("Matinal", stats.radar.earlyBird)
            RadarBar("Intensité", stats.radar.intensity)

            // An empty milestone list adds nothing, and the card ends after the bars. Color()
            // reads milestone.color as a packed ARGB value.
            stats.milestones.forEach { milestone ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = milestone.icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(milestone.color)
                    )
                    Text(
                        text = milestone.label,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * The label takes all the spare width through its weight, which pushes the value to the right
 * edge.
 */
@Composable
private fun StatRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The fixed 88 dp label width makes every bar start at the same x position, whatever the label's
 * length.
 */
@Composable
private fun RadarBar(label: String, value: Float) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = label,
            modifier = Modifier.width(88.dp),
            style = MaterialTheme.typography.labelSmall
        )
        // The lambda form lets the indicator read the value when it draws, instead of at
        // composition time.
        LinearProgressIndicator(
            progress = { value },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * One summary card per lot: its id and start time as given, the number of scans it holds, its
 * duration through formatDuration, and its average seconds per parcel.
 */
@Composable
private fun LotRow(lot: ParcelLot) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Lot ${lot.id} · ${lot.startTime}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "${lot.scans.size} colis · ${formatDuration(lot.durationSeconds)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = "${lot.avgSpeedSeconds} s / colis",
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * A tappable scan row with a circular badge holding the day letter and index, the tracking number
 * or a waiting label, and the creation time. The time is formatted as HH:mm in the device's
 * default time zone and is remembered per record id, so it is recomputed only when the record
 * changes.
 */
@Composable
fun ActivityItem(record: ParcelScanRecord, onClick: () -> Unit) {
    // record.id is the creation time in milliseconds.
    val time = remember(record.id) { SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(record.id)) }

    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "${record.dayLetter}${record.dayIndex}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = record.trackingNumber ?: "Numéro en attente",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = time,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Green marks submitted scans, and all other scans use the muted surface colour.
            Text(
                text = if (record.isSubmitted) "Envoyé" else "En attente",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = if (record.isSubmitted) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// 75 s gives "1 min 15 s"; under a minute only seconds are shown.
private fun formatDuration(seconds: Long): String =
    if (seconds >= 60) "${seconds / 60} min ${seconds % 60} s" else "$seconds s"
