package com.elmerio.app.data.repository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val TAG = "DailyNoteRepository"

/**
 * Locale.US keeps the digits ASCII whatever the device locale; the date follows the device time
 * zone.
 */
private fun getTodayDateString(): String {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    return dateFormat.format(Date())
}
