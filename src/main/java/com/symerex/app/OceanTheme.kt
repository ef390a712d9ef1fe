/*
 * Defines the app's dark palette and applies it: OceanTheme puts the colours into a Material 3
 * dark scheme and provides white content colour and a television flag to everything composed
 * inside it. oceanBackground paints the same base colour with three soft corner glows behind a
 * composable. ActionIcon wraps a circular button around IconShape, which draws each Symbol from
 * lines, outlined rounded boxes, circles, arcs and polygons on a 24-unit grid scaled to the
 * canvas. No bitmap or vector resources are involved, so a new glyph means adding a branch of grid
 * coordinates.
 */
package com.symerex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Dark palette shared by the Material scheme in OceanTheme and by screens that read the colours
 * directly.
 */
internal val Background = Color(0xFF0E0F1C)
internal val Panel = Color(0xFF212239)
internal val Navigation = Color(0xFF1E1E35)
internal val Accent = Color(0xFF64E5E3)
internal val Muted = Color(0xFFB5B9CF)
internal val LiveRed = Color(0xFFFF5C65)
internal val Violet = Color(0xFFB190F7)
/**
 * Border is derived from Violet, so changing Violet also changes outlines and the bottom-right
 * glow of oceanBackground.
 */
internal val Border = Violet.copy(alpha = .22f)
internal val Warning = Color(0xFFFFC287)
/**
 * With no start or end given, the linear gradient runs from the top-left corner to the
 * bottom-right of whatever it fills.
 */
internal val AccentFill = Brush.linearGradient(listOf(Accent, Color(0xFF2BBBC6)))

/**
 * Light palette; within this file only the lower-case aliases below read these values.
 */
internal val HomeInk = Color(0xFF101A30)
internal val HomeMuted = Color(0xFF49576C)
internal val HomeSurface = Color(0xFFEDEFF3)
internal val HomeLine = Color(0xFFD9DEE7)
internal val ActiveTab = Color(0xFF005858)
internal val LiveBadgeRed = Color(0xFFC90A24)

// The screens read the theme colours under lower-case names as well (own JVM names, as
// the getters would clash with the capitalised ones).
@get:JvmName("backgroundColor") internal val background = Background
@get:JvmName("panelColor") internal val panel = Panel
@get:JvmName("navigationColor") internal val navigation = Navigation
@get:JvmName("accentColor") internal val accent = Accent
@get:JvmName("mutedColor") internal val muted = Muted
@get:JvmName("liveRedColor") internal val liveRed = LiveRed
@get:JvmName("violetColor") internal val violet = Violet
@get:JvmName("borderColor") internal val border = Border
@get:JvmName("warningColor") internal val warning = Warning
@get:JvmName("accentFillColor") internal val accentFill = AccentFill
@get:JvmName("homeInkColor") internal val homeInk = HomeInk
@get:JvmName("homeMutedColor") internal val homeMuted = HomeMuted
@get:JvmName("homeSurfaceColor") internal val homeSurface = HomeSurface
@get:JvmName("homeLineColor") internal val homeLine = HomeLine
@get:JvmName("activeTabColor") internal val activeTab = ActiveTab
@get:JvmName("liveBadgeRedColor") internal val liveBadgeRed = LiveBadgeRed
// Text colour of titles drawn on the ocean background.
internal val OceanText = Color.White

/**
 * Defaults to false, so code composed outside OceanTheme sees no television mode; being static, a
 * changed value recomposes the whole provided subtree rather than tracking individual readers.
 */
internal val LocalTelevision = staticCompositionLocalOf { false }

@Composable
internal fun OceanTheme(television: Boolean = false, content: @Composable () -> Unit) {
    // Roles not set here keep darkColorScheme's defaults, so surface variants such as
    // surfaceVariant are not from this palette.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Background,
            background = Background,
            onBackground = Color.White,
            surface = Panel,
            onSurface = Color.White,
            onSurfaceVariant = Muted,
            error = Warning,
            outline = Border,
            surfaceContainer = Panel,
        ),
    ) {
        // Content colour is forced to white inside MaterialTheme, so text and icons without an
        // explicit colour render white regardless of the scheme's defaults.
        CompositionLocalProvider(LocalContentColor provides Color.White, LocalTelevision provides television, content = content)
    }
}

/**
 * Draws the flat Background first, then three radial glows, each fading to transparent at its
 * radius. These are anchored at the top-left, top-right and bottom-right corners, with radii of
 * 390, 320 and 340 dp converted to pixels. Later glows paint over earlier ones where they overlap.
 */
internal fun Modifier.oceanBackground(): Modifier =
    background(Background).drawBehind {
        drawRect(Brush.radialGradient(listOf(Color(0xFF2B4069), Color.Transparent), Offset.Zero, 390.dp.toPx()))
        drawRect(Brush.radialGradient(listOf(Color(0xFF572B52).copy(alpha = .84f), Color.Transparent), Offset(size.width, 0f), 320.dp.toPx()))
        drawRect(Brush.radialGradient(listOf(Violet.copy(alpha = .21f), Color.Transparent), Offset(size.width, size.height), 340.dp.toPx()))
    }

/**
 * Nested sizes give a 46 dp touch target, a 40 dp filled circle and a 20 dp glyph; label becomes
 * the accessibility description because the glyph itself carries none.
 */
@Composable
internal fun ActionIcon(
    label: String,
    symbol: Symbol,
    onClick: () -> Unit,
    tint: Color = Color.White,
    background: Color = Panel,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(46.dp).tvFocusBorder().semantics { contentDescription = label },
        enabled = enabled,
    ) {
        Box(Modifier.size(40.dp).background(background, CircleShape), contentAlignment = Alignment.Center) {
            // A disabled button keeps its shape but dims the glyph to 38% alpha; IconButton's
            // enabled flag also stops clicks.
            IconShape(symbol, color = tint.copy(alpha = if (enabled) 1f else .38f), modifier = Modifier.size(20.dp))
        }
    }
}

// ActionIcon under the argument names of the live banner's controls.
@Composable
internal fun ActionIcon(contentDescription: String, symbol: Symbol, tone: Color, onClick: () -> Unit) =
    ActionIcon(contentDescription, symbol, onClick, background = tone)

// IconShape with its colour named tint.
@Composable
internal fun IconShape(tint: Color, symbol: Symbol, modifier: Modifier = Modifier) = IconShape(symbol, tint, modifier)

/**
 * The caller's modifier comes before size(24.dp) in the chain, so a size it sets wins; for example
 * ActionIcon's 20 dp gives a 20 dp canvas and 24 dp applies only when none is given.
 */
@Composable
internal fun IconShape(symbol: Symbol, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(24.dp)) {
        // Icons are drawn on a 24x24 grid scaled to the canvas size.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f

        // All helpers take grid units, since they are called inside the scaling transform below.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(
                color = color,
                start = Offset(x1, y1),
                end = Offset(x2, y2),
                strokeWidth = 1.75f,
                cap = StrokeCap.Round,
            )
        }

        // The third and fourth arguments are width and height, not a far corner: box(5f, 10f, 14f,
        // 11f) spans x 5 to 19 and y 10 to 21.
        fun box(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawRoundRect(
                color = color,
                topLeft = Offset(x1, y1),
                size = Size(x2, y2),
                cornerRadius = CornerRadius(2.3f, 2.3f),
                style = Stroke(1.75f, cap = StrokeCap.Round),
            )
        }

        fun circle(cx: Float, cy: Float, r: Float) {
            drawCircle(color, radius = r, center = Offset(cx, cy), style = Stroke(1.75f, cap = StrokeCap.Round))
        }

        // Angles are in degrees, with 0 at three o'clock and positive sweeps turning clockwise
        // because y grows downward; the oval is bounded by the box at x, y sized w by h.
        fun arc(start: Float, sweep: Float, x: Float, y: Float, w: Float, h: Float) {
            drawArc(
                color = color,
                startAngle = start,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(x, y),
                size = Size(w, h),
                style = Stroke(1.75f, cap = StrokeCap.Round),
            )
        }

        // Points must not be empty, since first() throws on an empty list; close() joins the last
        // point back to the first, so callers don't repeat the start.
        fun shape(points: List<Pair<Float, Float>>, fill: Boolean = false) {
            val path = Path().apply {
                moveTo(points.first().first, points.first().second)
                points.drop(1).forEach { lineTo(it.first, it.second) }
                close()
            }
            drawPath(path, color, style = if (fill) Fill else Stroke(1.75f, cap = StrokeCap.Round))
        }

        // Scaling about the origin maps grid (0, 0) to the canvas top-left; stroke widths scale
        // too, so 1.75 units on a 20 dp canvas come out near 1.46 dp. Separate x and y factors
        // stretch glyphs on non-square canvases.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            when (symbol) {
                Symbol.LOCK -> {
                    box(5f, 10f, 14f, 11f)
                    // The half-oval spans x 8 to 16 from the left through the top, and the
                    // vertical lines at 8 and 16 extend it down to the body's top edge at y 10.
                    arc(180f, 180f, 8f, 3f, 8f, 9f)
                    line(8f, 7f, 8f, 10f); line(16f, 7f, 16f, 10f); line(12f, 14f, 12f, 17f)
                }
                Symbol.SIGN_OUT -> {
                    line(11f, 4f, 4f, 4f); line(4f, 4f, 4f, 20f); line(4f, 20f, 11f, 20f)
                    line(9f, 12f, 21f, 12f); line(16f, 7f, 21f, 12f); line(21f, 12f, 16f, 17f)
                }
                Symbol.HOME -> {
                    shape(listOf(3f to 11f, 12f to 3f, 21f to 11f, 19f to 11f, 19f to 21f, 15f to 21f, 15f to 15f, 9f to 15f, 9f to 21f, 5f to 21f, 5f to 11f))
                }
                Symbol.PROFILE -> {
                    circle(12f, 12f, 10f)
                    circle(12f, 9f, 2.8f)
                    arc(195f, 150f, 6.5f, 14f, 11f, 7f)
                }
                Symbol.FIT_VIDEO -> { box(2.5f, 4.5f, 19f, 15f); box(6f, 8f, 12f, 8f) }
                Symbol.FILL_VIDEO -> {
                    box(2.5f, 4.5f, 19f, 15f)
                    line(5.5f, 16.5f, 18.5f, 7.5f)
                    line(14f, 7.5f, 18.5f, 7.5f)
                    line(18.5f, 7.5f, 18.5f, 11.5f)
                }
                Symbol.TV -> { box(2.5f, 3.5f, 19f, 14f); line(8f, 21f, 16f, 21f) }
                Symbol.MENU -> listOf(6f, 12f, 18f).forEach { line(4f, it, 20f, it) }
                Symbol.FILTER -> {
                    line(3f, 6f, 7f, 6f); circle(9f, 6f, 2f); line(11f, 6f, 21f, 6f)
                    line(3f, 12f, 13f, 12f); circle(15f, 12f, 2f); line(17f, 12f, 21f, 12f)
                    line(3f, 18f, 7f, 18f); circle(9f, 18f, 2f); line(11f, 18f, 21f, 18f)
                }
                Symbol.DEVICES -> {
                    line(3f, 8f, 3f, 5f); line(3f, 5f, 21f, 5f); line(21f, 5f, 21f, 17f); line(21f, 17f, 11f, 17f)
                    box(2.5f, 9.5f, 8.5f, 11.5f); line(6f, 18.5f, 7.5f, 18.5f)
                }
                Symbol.FILM -> {
                    box(3f, 3f, 18f, 18f); line(8f, 3f, 8f, 21f); line(16f, 3f, 16f, 21f)
                    listOf(8f, 12f, 16f).forEach { line(3f, it, 8f, it); line(16f, it, 21f, it) }
                }
                Symbol.SERIES -> { box(4f, 8f, 16f, 13f); line(6f, 5f, 18f, 5f); line(8f, 2.5f, 16f, 2.5f) }
                Symbol.STAR, Symbol.STAR_FILL -> {
                    // Ten points step 36 degrees starting at -90 degrees, so point 0 is the top
                    // tip at (12, 2); even indices sit at radius 10 and odd ones at 4.6, giving
                    // five tips and five notches.
                    val points = (0..9).map { i ->
                        val angle = i * PI / 5 - PI / 2
                        val radius = if (i % 2 == 0) 10f else 4.6f
                        (12f + cos(angle).toFloat() * radius) to (12f + sin(angle).toFloat() * radius)
                    }
                    shape(points, fill = symbol == Symbol.STAR_FILL)
                }
                Symbol.SEARCH -> { circle(10f, 10f, 5.5f); line(14f, 14f, 20f, 20f) }
                Symbol.SETTINGS -> {
                    // Thirty-two points step 11.25 degrees; indices with remainder 1 or 2 modulo 4
                    // lie at radius 9.5 and the rest at 7.6, so each group of four yields one
                    // flat-topped tooth, eight teeth in all.
                    val points = (0..31).map { i ->
                        val angle = i * PI / 16
                        val radius = if (i % 4 == 1 || i % 4 == 2) 9.5f else 7.6f
                        (12f + cos(angle).toFloat() * radius) to (12f + sin(angle).toFloat() * radius)
                    }
                    shape(points)
                    circle(12f, 12f, 3.3f)
                }
                Symbol.CLOSE -> { line(6f, 6f, 18f, 18f); line(18f, 6f, 6f, 18f) }
                Symbol.EYE, Symbol.EYE_OFF -> {
                    val eye = Path().apply {
                        moveTo(2.5f, 12f); cubicTo(8f, 4.5f, 16f, 4.5f, 21.5f, 12f); cubicTo(16f, 19.5f, 8f, 19.5f, 2.5f, 12f); close()
                    }
                    drawPath(eye, color, style = Stroke(1.75f, cap = StrokeCap.Round))
                    circle(12f, 12f, 2.45f)
                    // The slash runs from lower left to upper right across the already drawn eye.
                    if (symbol == Symbol.EYE_OFF) line(4f, 20f, 20f, 4f)
                }
                Symbol.PLAY -> shape(listOf(8f to 4.5f, 19f to 12f, 8f to 19.5f), fill = true)
                Symbol.PAUSE -> { line(9f, 5f, 9f, 19f); line(15f, 5f, 15f, 19f) }
                Symbol.PIN -> {
                    shape(listOf(8f to 3f, 16f to 3f, 15f to 10f, 18f to 14f, 18f to 16f, 6f to 16f, 6f to 14f, 9f to 10f))
                    line(12f, 16f, 12f, 22f)
                }
                Symbol.LIST -> { line(4f, 6f, 20f, 6f); line(4f, 12f, 20f, 12f); line(4f, 18f, 15f, 18f) }
                Symbol.SOUND, Symbol.MUTE -> {
                    shape(listOf(3f to 9f, 7f to 9f, 12f to 5f, 12f to 19f, 7f to 15f, 3f to 15f))
                    // MUTE draws a cross to the right of the speaker; SOUND instead draws a
                    // 116-degree arc centred on three o'clock of an oval centred at (14.5, 12).
                    if (symbol == Symbol.MUTE) { line(16f, 9f, 21f, 15f); line(21f, 9f, 16f, 15f) }
                    else arc(-58f, 116f, 9f, 6f, 11f, 12f)
                }
                Symbol.EXPAND -> { line(4f, 9f, 4f, 4f); line(4f, 4f, 9f, 4f); line(4f, 4f, 10f, 10f); line(20f, 15f, 20f, 20f); line(20f, 20f, 15f, 20f); line(20f, 20f, 14f, 14f) }
                Symbol.SHRINK -> { line(9f, 4f, 9f, 9f); line(4f, 9f, 9f, 9f); line(4f, 4f, 9f, 9f); line(15f, 20f, 15f, 15f); line(20f, 15f, 15f, 15f); line(20f, 20f, 15f, 15f) }
                Symbol.PLUS -> { line(6f, 12f, 18f, 12f); line(12f, 6f, 12f, 18f) }
                Symbol.BACK -> { line(19f, 12f, 5f, 12f); line(5f, 12f, 11f, 6f); line(5f, 12f, 11f, 18f) }
                Symbol.EDIT -> shape(listOf(4f to 20f, 5f to 15f, 16f to 4f, 20f to 8f, 9f to 19f))
                Symbol.CHECK -> { line(5f, 12f, 10f, 17f); line(10f, 17f, 19f, 7f) }
                // The 295-degree arc on a radius-8 circle leaves a gap at the upper right, where
                // the two lines form the arrowhead ending at (15, 10).
                Symbol.RELOAD -> { arc(-43f, 295f, 4f, 4f, 16f, 16f); line(20f, 4f, 20f, 10f); line(20f, 10f, 15f, 10f) }
            }
        }
    }
}

/**
 * Used as an expression with no else branch, this when must cover every MediaKind, so a new kind
 * fails to compile until it is given a symbol.
 */
internal fun MediaKind.symbol() = when (this) { MediaKind.LIVE -> Symbol.TV; MediaKind.MOVIE -> Symbol.FILM; MediaKind.SERIES -> Symbol.SERIES }
