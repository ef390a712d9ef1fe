package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val homeTileFill = Color(0xFF112939)
/**
 * Top-level so every shortcut shares one gradient instead of building a new Brush on each
 * recomposition.
 */
private val shortcutRing = Brush.linearGradient(listOf(accent, violet))
/**
 * With no media, or media lacking artwork, the shortcut icon is drawn instead. The 4dp padding
 * after the border leaves a content area of 43dp compact or 60dp regular.
 */
@Composable private fun TvHomeShortcut(shortcut: TvShortcut, media: Media?, compact: Boolean, modifier: Modifier, action: () -> Unit) { Column(modifier = modifier.tvHomeTarget(action = action).padding(vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) { Box(modifier = Modifier.size(if (compact) 51.dp else 68.dp).clip(CircleShape).background(homeTileFill).border(2.dp, shortcutRing, CircleShape).padding(4.dp), contentAlignment = Alignment.Center) { if (media?.artwork != null) Artwork(media, Modifier.fillMaxSize().clip(CircleShape), media.kind != MediaKind.LIVE) else IconShape(shortcut.icon, accent, Modifier.size(26.dp)) }; Text(shortcut.title, fontWeight = FontWeight.SemiBold, fontSize = if (compact) 14.sp else 16.sp, maxLines = 1) } }
/**
 * Padding follows tvHomeTarget, so the 9dp inset sits inside the target's bounds. Titles wrap to
 * two lines at most, then ellipsize.
 */
@Composable internal fun TvHomeChannel(media: Media, modifier: Modifier, compact: Boolean, action: () -> Unit) { Row(modifier = modifier.height(if (compact) 55.dp else 67.dp).tvHomeTarget(fill = homeTileFill, action = action).padding(horizontal = 9.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Artwork(media, Modifier.size(if (compact) 38.dp else 47.dp).clip(RoundedCornerShape(7.dp)), false); Text(media.displayTitle, fontWeight = FontWeight.SemiBold, fontSize = if (compact) 14.sp else 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) } }
