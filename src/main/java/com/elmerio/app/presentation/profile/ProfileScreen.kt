/*
 * Shows the user's profile and subscription, with a logout button. A LaunchedEffect asks
 * ProfileViewModel to load the data for the current access token. While that is pending, the
 * profile and subscription passed in from sign-in fill the screen, and the view model's values
 * replace them once its state holds them. The header takes its avatar from the session, and
 * ProfileSection and ProfileRow lay out each labelled group with a dash for missing values.
 */
package com.elmerio.app.presentation.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.elmerio.app.data.model.ProfileData
import com.elmerio.app.data.model.SubscriptionResponse
import com.elmerio.app.domain.model.UserSession
import compose.icons.FeatherIcons
import compose.icons.feathericons.User

/**
 * The view model defaults to Hilt's instance, and callers can pass their own.
 */
@Composable
fun ProfileScreen(
    session: UserSession?,
    profile: ProfileData?,
    subscription: SubscriptionResponse?,
    onLogout: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The load runs once on entry and again each time the token changes, including to or from
    // null. A change of profile or subscription parameter does not restart it.
    LaunchedEffect(session?.accessToken) {
        viewModel.loadProfile(session?.accessToken)
    }

    // The view model's data wins; the values loaded at sign-in cover the time before it arrives.
    val currentProfile = uiState.profile ?: profile
    // The fallback picks a whole response before unwrapping it. If the view model returns a
    // response whose inner subscription is null, the sign-in subscription is not used, and every
    // Abonnement row shows a dash.
    val currentSubscription = (uiState.subscription ?: subscription)?.subscription

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            // The bottom padding keeps the logout button clear of the floating dock.
            .padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 140.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // The Box clips to a circle, so the cropped photo fills a round avatar. With no
                // photo URL, a generic user icon takes its place.
                if (session?.photoUrl != null) {
                    AsyncImage(
                        model = session.photoUrl,
                        contentDescription = "Photo de profil",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = FeatherIcons.User,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Column {
                // Each field falls back on its own: if the loaded profile has no full name, the
                // session's display name is shown, and an empty string if that is also absent.
                Text(
                    text = currentProfile?.fullName ?: session?.displayName.orEmpty(),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = currentProfile?.email ?: session?.email.orEmpty(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // The bar shows only while loading, while the fallback data stays on screen under it.
        if (uiState.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // An error is shown above the sections without clearing them, so the fallback values stay
        // readable.
        uiState.error?.let { error ->
            Text(
                text = error,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }

        // Each company row shows a dash when the value, or the whole profile, is null.
        ProfileSection(title = "Entreprise") {
            ProfileRow(label = "Société", value = currentProfile?.companyName)
            ProfileRow(label = "SIRET", value = currentProfile?.siret)
            ProfileRow(label = "Téléphone", value = currentProfile?.phone)
            ProfileRow(label = "Adresse", value = currentProfile?.address)
        }

        ProfileSection(title = "Abonnement") {
            ProfileRow(label = "Plan", value = currentSubscription?.planName)
            ProfileRow(label = "Statut", value = currentSubscription?.status)
            // Period dates are shown as the exact strings received, with no parsing or formatting.
            ProfileRow(label = "Début de période", value = currentSubscription?.currentPeriodStart)
            ProfileRow(label = "Fin de période", value = currentSubscription?.currentPeriodEnd)
        }

        // Logout runs at once on tap, with no confirmation step on this screen.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text(text = "Se déconnecter")
        }
    }
}

/**
 * The content is placed inside the Column, so every row it emits gets the 8 dp spacing under the
 * title.
 */
@Composable
private fun ProfileSection(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            content()
        }
    }
}

/**
 * Only null turns into a dash. An empty string is shown as it is, which leaves a blank value.
 */
@Composable
private fun ProfileRow(label: String, value: String?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = value ?: "—",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium
        )
    }
}
