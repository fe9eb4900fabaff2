/*
 * Renders the body of a weather card from an IdleDashboardData value, as an extension on
 * ColumnScope so its rows stack inside the caller's Column. A header row always renders first,
 * followed by either the current readings or a loading line, depending on whether data.weather is
 * present.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvovia.player.data.model.IdleDashboardData

/**
 * The class lays out nothing by itself; Content can only be called from inside a Column's scope.
 */
internal class WeatherCardContent(private val data: IdleDashboardData) {
    @Composable
    fun ColumnScope.Content() {
        // Top row: TIEMPO left, sun icon right
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(
                    text = "TIEMPO",
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.4f)
                )
                Text(
                    text = "A Coruña",
                    fontSize = 14.sp,
                    color = Color.White.copy(alpha = 0.8f)
                )
            }
            // A null contentDescription lets accessibility services skip the icon, and the sun is
            // fixed whatever the readings say.
            Icon(
                imageVector = Icons.Default.WbSunny,
                contentDescription = null,
                tint = Color(0xFF7DD3FC),
                modifier = Modifier.size(32.dp)
            )
        }

        // Copying to a local lets the null check smart-cast w to non-null for every field read in
        // the branch.
        val w = data.weather
        if (w != null) {
            // The temperature is interpolated as-is with a degree sign, so temp 18 shows "18°";
            // monospace keeps digit widths equal.
            Text(
                text = "${w.temp}°",
                fontSize = 40.sp,
                fontFamily = FontFamily.Monospace,
                color = Color.White
            )
            Text(
                text = w.desc,
                fontSize = 13.sp,
                color = Color.White.copy(alpha = 0.7f)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                // Each stat gets its unit appended here, for example wind 12 becomes "12 km/h".
                WeatherStat("Sensación", "${w.feels}°")
                WeatherStat("Humedad", "${w.humidity}%")
                WeatherStat("Viento", "${w.wind} km/h")
            }
        } else {
            // Shown whenever data.weather is null, beneath the header row.
            Text(
                text = "Cargando tiempo…",
                color = Color.White.copy(alpha = 0.4f),
                modifier = Modifier.padding(top = 16.dp)
            )
        }
    }
}
