/*
 * Holds five float scores, one per named axis; no range is enforced here.
 */
package com.elmerio.app.presentation.home

data class PerformanceRadar(
    val volume: Float,
    val speed: Float,
    val regularity: Float,
    val earlyBird: Float,
    val intensity: Float
)
