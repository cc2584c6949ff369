package com.elmerio.app.data.repository

/**
 * Log tag for every message written from this file.
 */
private const val TAG = "ParcelArchiveRepo"
private const val OCR_BATCH_URL = "https://parcels.example/api/ocr/batch"
private const val SAVE_OCR_URL = "https://parcels.example/api/packages/save-ocr"
/** Sous-dossier des photos de colis. */
private const val PARCEL_IMAGES_DIR = "parcel_images"
