/*
 * Shows a dark, scrollable onboarding screen that walks the user through four device settings and
 * lets them leave at any point. TouchOnboardingScreen reads three permission states through
 * TouchPermissions, caches them against a refresh counter, and passes each to OnboardingStep,
 * which draws one card with a status badge and an action button. Every card's button leads to a
 * refresh bump, either at once or from the permission launcher's result, so the badges re-read
 * their state. Both bottom buttons call the same onComplete callback, so leaving the screen never
 * depends on any permission being granted.
 */
package com.lanvovia.player.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.lanvovia.player.util.TouchPermissions

@Composable
fun TouchOnboardingScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    val scroll = rememberScrollState()
    // Bumped to re-run the permission checks below.
    var refresh by remember { mutableStateOf(0) }
    // The callback ignores the granted flag it receives and only bumps refresh, so the card shows
    // the state TouchPermissions reports rather than the dialog's answer.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        refresh++
    }

    // Each check is cached and reruns only when refresh changes. Coming back from Settings or a
    // permission screen resumes the activity, which bumps it, so a change made there shows up.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }
    // Keyed on refresh, so TouchPermissions is queried once per refresh value instead of on every
    // recomposition of this screen.
    val notificationsOk = remember(refresh) { TouchPermissions.canPostNotifications(context) }
    val overlayOk = remember(refresh) { TouchPermissions.canDrawOverlays(context) }
    val batteryOk = remember(refresh) { TouchPermissions.isIgnoringBatteryOptimizations(context) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A))
            .verticalScroll(scroll)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Player GVT Touch",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Activa estos permisos para recibir avisos, listas y mensajes aunque la app esté en segundo plano.",
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 12.dp),
        )

        Spacer(Modifier.height(28.dp))

        OnboardingStep(
            title = "1. Notificaciones",
            body = "Permite que Android avise y abra la app cuando llegue contenido nuevo.",
            granted = notificationsOk,
            onOpenSettings = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    refresh++
                }
            },
        )

        Spacer(Modifier.height(16.dp))

        OnboardingStep(
            title = "2. Mostrar sobre otras apps",
            body = "En Ajustes, activa el permiso para Player GVT Touch. Si no aparece, reinstala la APK actualizada.",
            granted = overlayOk,
            onOpenSettings = {
                TouchPermissions.openOverlaySettings(context)
                refresh++
            },
        )

        Spacer(Modifier.height(16.dp))

        OnboardingStep(
            title = "3. Desactivar optimización de batería",
            body = "Evita que Android cierre la app cuando la pantalla lleva un rato apagada.",
            granted = batteryOk,
            onOpenSettings = {
                TouchPermissions.openBatterySettings(context)
                refresh++
            },
        )

        Spacer(Modifier.height(16.dp))

        OnboardingStep(
            title = "4. Inicio automático (opcional)",
            body = "En Xiaomi, Huawei, Samsung, etc., permite el inicio automático en Ajustes > Apps.",
            granted = null,
            onOpenSettings = {
                TouchPermissions.openAppDetails(context)
                refresh++
            },
        )

        Spacer(Modifier.height(28.dp))

        // Both this button and the outlined one call onComplete; neither looks at notificationsOk,
        // overlayOk or batteryOk, so the user can continue with steps still pending.
        Button(
            onClick = onComplete,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Continuar al Player")
        }
        OutlinedButton(
            onClick = onComplete,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Text("Continuar más tarde")
        }
    }
}

/**
 * One step card: the title and status badge share a row, the explanation sits below, and the
 * action button comes last. granted is tri-state, with null meaning the step has no state that can
 * be checked.
 */
@Composable
private fun OnboardingStep(
    title: String,
    body: String,
    granted: Boolean?,
    onOpenSettings: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.05f))
            .padding(20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // true shows a green check and false an amber "Pendiente"; null draws nothing.
            // SpaceBetween keeps any badge at the right edge, opposite the title.
            when (granted) {
                true -> Text("✓", color = Color(0xFF6EE7B7), fontSize = 18.sp)
                false -> Text("Pendiente", color = Color(0xFFFBBF24), fontSize = 12.sp)
                null -> {}
            }
        }
        Text(
            text = body,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        Button(onClick = onOpenSettings, modifier = Modifier.padding(top = 12.dp)) {
            // Only a confirmed grant switches the label to "Revisar"; false and null both ask for
            // the permission. The button stays enabled in every state, so a granted setting can
            // still be opened and reviewed.
            Text(if (granted == true) "Revisar" else "Conceder permiso")
        }
    }
}
