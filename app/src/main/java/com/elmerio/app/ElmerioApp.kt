/*
 * Makes this Application the root of the app's Hilt dependency graph.
 */
package com.elmerio.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class ElmerioApp : Hilt_ElmerioApp()
