/*
 * Hosts the app's Compose UI in an activity Hilt can inject: on creation it sets ColiscanApp,
 * wrapped in the Material theme, as the whole screen content.
 */
package com.elmerio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.elmerio.app.core.navigation.ColiscanApp
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { ColiscanApp() } }
    }
}
