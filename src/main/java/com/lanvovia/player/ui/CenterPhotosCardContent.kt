/*
 * Shows one photo in a column: a header row with a title and, when there is more than one photo, a
 * position counter, then the given photo with an optional caption or a placeholder message. The
 * caller passes in the photo and the index state; this code only reads the index.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.player.data.model.CenterPhotoRow
import com.lanvovia.player.data.model.IdleDashboardData

@Composable
internal fun ColumnScope.CenterPhotosCardContent(
    currentPhoto: CenterPhotoRow?,
    data: IdleDashboardData,
    photoIdx: MutableIntState,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("EL CENTRO", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
        // The index is zero-based, so photoIdx 0 with 3 photos shows "1/3"; with zero or one photo
        // no counter appears.
        if (data.photos.size > 1) Text("${photoIdx.intValue + 1}/${data.photos.size}", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp)
    }
    if (currentPhoto != null) {
        // weight(1f) gives the image area whatever height the column leaves after the header row.
        Box(
            Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            SafeAsyncImage(
                url = currentPhoto.sourceUrl,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            val caption = currentPhoto.caption
            if (!caption.isNullOrBlank()) {
                // The caption is drawn after the image so it sits on top, over a gradient that
                // darkens toward the bottom behind the text; a null or blank caption skips it.
                Text(caption, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)))).padding(12.dp), color = Color.White, fontSize = 13.sp)
            }
        }
    } else {
        Text("Sin fotos del centro todavía.", modifier = Modifier.padding(top = 16.dp), color = Color.White.copy(alpha = 0.4f))
    }
}
