/*
 * Renders the news section of an idle dashboard directly into the caller's column: a header row
 * with a label and, when there are several posts, a position counter, then either the given post
 * or a placeholder line. The caller supplies the post to show, the dashboard data and the index
 * state. This code only reads newsIdx and never writes it, so moving between posts and keeping
 * currentNews in step with newsIdx must happen in the caller. Being a ColumnScope extension, its
 * rows stack in the caller's column without a wrapper of their own.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.NewsPostRow

// Content of the news card on the idle dashboard: header with position, then the current post or an empty notice.
@Composable
internal fun ColumnScope.IdleDashboardNewsCard(currentNews: NewsPostRow?, data: IdleDashboardData, newsIdx: MutableIntState) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "NOTICIAS",
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 12.sp
                )
                // The counter appears only with two or more posts; with zero or one post the
                // header shows just the label.
                if (data.news.size > 1) {
                    // The index is zero-based, so one is added for display: newsIdx 0 with 3 posts
                    // shows "1/3".
                    Text(
                        "${newsIdx.intValue + 1}/${data.news.size}",
                        color = Color.White.copy(alpha = 0.4f),
                        fontSize = 11.sp
                    )
                }
            }
            // The Row inside let yields Unit, never null, so the elvis branch with the placeholder
            // text runs only when currentNews itself is null.
            currentNews?.let { n ->
                Row(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The image and its spacer are added only for a non-null, non-blank URL;
                    // otherwise the text column starts at the row's left edge.
                    if (!n.imageUrl.isNullOrBlank()) {
                        // A fixed 140dp square; Crop fills the square and cuts off the excess
                        // before the corners are rounded by the clip.
                        SafeAsyncImage(
                            n.imageUrl,
                            Modifier
                                .size(140.dp)
                                .clip(RoundedCornerShape(12.dp)),
                            ContentScale.Crop
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    // weight(1f) gives this column the width left after the image and spacer, so
                    // long text wraps rather than pushing the row wider.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        if (n.pinned) {
                            // A corner radius of 999dp exceeds the badge's height, so both ends of
                            // the pill come out fully rounded.
                            Text(
                                "DESTACADO",
                                modifier = Modifier
                                    .clip(
                                        RoundedCornerShape(999.dp)
                                    )
                                    .background(Color(0xFFF59E0B).copy(alpha = 0.2f))
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                color = Color(0xFFFCD34D),
                                fontSize = 10.sp
                            )
                        }
                        // The title is capped at two lines and the body below at six, both ending
                        // in an ellipsis, which keeps the card's height bounded for long posts.
                        Text(
                            text = n.title,
                            color = Color.White,
                            fontSize = 22.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = n.body,
                            modifier = Modifier.padding(top = 8.dp),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 14.sp,
                            maxLines = 6,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            } ?: Text(
                "A\u00fan no hay noticias publicadas.",
                modifier = Modifier.padding(top = 16.dp),
                color = Color.White.copy(alpha = 0.4f)
            )
}
