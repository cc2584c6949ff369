package com.elmerio.app.data.model

import com.elmerio.app.domain.model.Package
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

fun PackageDto.toDomain(): Package {
    return Package(
        id = this.id ?: 0L,
        trackingNumber = this.trackingNumber ?: "N/A",
        customerName = this.customerName ?: this.name ?: "Client inconnu",
        // On utilise receivedDate pour l'affichage
        received = formatDaysAgo(this.receivedDate),
        status = this.status ?: "Inconnu",
        createdAt = this.createdAt ?: "",
        updatedAt = this.updatedAt
    )
}

/**
 * Calcule "il y a X jours" à partir d’une date.
 * Accepte:
 *  - "yyyy-MM-dd" (rapide)
 *  - "yyyy-MM-ddTHH:mm:ss..." (on ne prend que la partie date)
 */
private fun formatDaysAgo(dateString: String?): String {
    if (dateString.isNullOrBlank()) return "Date inconnue"
    return try {
        // Formatters are built on each call because SimpleDateFormat is not thread-safe.
        val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE)
        // Si la chaîne contient un T, on n'extrait que la date
        val trimmed = dateString.substringBefore("T")
        val parsed: Date = inFmt.parse(trimmed) ?: return trimmed
        val outFmt = SimpleDateFormat("dd MMM", Locale.FRANCE)
        val formattedDate = outFmt.format(parsed)

        // Both sides sit at local midnight, but a summer-time change in between adds or removes
        // an hour, so the difference is rounded to whole days.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val todayMs = cal.time.time
        val diff = todayMs - parsed.time
        val days = Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1))

        val suffix = when {
            days == 0L -> "aujourd'hui"
            days == 1L -> "hier"
            else -> "il y a $days jours"
        }
        "$formattedDate ($suffix)"
    } catch (_: Exception) {
        // Any parsing failure shows the raw input instead of failing the whole mapping.
        dateString
    }
}
