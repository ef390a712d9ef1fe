package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

@Composable
fun OceanPanel(close: () -> Unit, content: @Composable () -> Unit) {
    // Skipping the half-open state makes the sheet open fully in one step.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close, sheetState = state,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        containerColor = navigation
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .swipeToGoBack(onBack = close)
        ) { content() }
    }
}

@Composable
private fun OceanWelcomeScreen(changeDisplayMode: () -> Unit, finish: () -> Unit) {
    val slides = remember {
        listOf(
            Triple("Ingresa con tu cuenta", "Usa el usuario y la contraseña que recibiste para acceder al catálogo.", Symbol.LIST),
            Triple("Reproduce a tu ritmo", "Toca la imagen para pausar. Las películas pueden continuar donde las dejaste.", Symbol.PLAY),
            Triple("Configura el control parental", "Crea un PIN en Opciones para desbloquear el contenido identificado como adulto.", Symbol.CHECK)
        )
    }
    val pager = rememberPagerState { slides.size }
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .oceanBackground()
            .systemBarsPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OceanNetLogo()
            Spacer(Modifier.weight(1f))
            TextButton(onClick = changeDisplayMode, modifier = Modifier.tvFocusBorder()) { Text("Cambiar vista") }
            TextButton(onClick = finish, modifier = Modifier.tvFocusBorder()) { Text("Salir") }
        }
        // weight(1f) lets the pager fill the space between the header row and the footer.
        HorizontalPager(pager, modifier = Modifier.weight(1f)) { page ->
            val (title, body, symbol) = slides[page]
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically)
            ) {
                Box(Modifier.size(112.dp).background(panel, RoundedCornerShape(28.dp)), contentAlignment = Alignment.Center) {
                    IconShape(symbol, accent, Modifier.size(46.dp))
                }
                Text(title, fontSize = 29.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(body, color = muted, fontSize = 16.sp, lineHeight = 23.sp, textAlign = TextAlign.Center)
            }
        }
        Row(Modifier.align(Alignment.CenterHorizontally).padding(bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            repeat(slides.size) { index ->
                Box(Modifier.size(if (index == pager.currentPage) 9.dp else 7.dp).background(if (index == pager.currentPage) accent else muted.copy(alpha = .37f), CircleShape))
            }
        }
        // On the last slide the button finishes instead of advancing, so currentPage + 1 never
        // goes past lastIndex.
        val last = pager.currentPage == slides.lastIndex
        PrimaryAction(if (last) "Empezar" else "Siguiente", Symbol.PLAY) {
            if (last) finish() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
        }
    }
}

/**
 * Calls [onBack] when a touch that starts within [edgeWidth] of the left or right
 * edge is swiped inward and released. Touches are observed at the Final pass
 * without being consumed, so scrolling, buttons and dragging inside keep working.
 */
@Composable
fun Modifier.swipeToGoBack(enabled: Boolean = true, edgeWidth: Dp = 64.dp, onBack: () -> Unit): Modifier {
    // Stores the latest onBack so the handler, which is remembered and only rebuilt when edgeWidth
    // changes, calls the newest callback without restarting gesture tracking.
    val currentBack = rememberUpdatedState(onBack)
    if (!enabled) return this
    val handler = remember(edgeWidth, currentBack) {
        PointerInputEventHandler {
            awaitEachGesture {
                // Down events already consumed by children, such as buttons, still count, so an
                // edge swipe can start on top of them.
                val down = awaitFirstDown(requireUnconsumed = false)
                val edge = edgeWidth.toPx()
                val fromStart = down.position.x <= edge
                val fromEnd = down.position.x >= size.width - edge
                // Touches that start away from both edges are ignored for the whole gesture. On a
                // layout narrower than twice edgeWidth, a touch can count as both.
                if (!fromStart && !fromEnd) return@awaitEachGesture
                while (true) {
                    // Events are read at the Final pass, after children have handled them, and
                    // nothing is consumed.
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // If the tracked pointer drops out of the event, the gesture is abandoned.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    // Only the release position matters. The path taken while the finger is
                    // pressed is never checked.
                    if (change.pressed) continue
                    // An unpressed change that is not a Release, such as a cancel, ends the
                    // gesture without calling back.
                    if (event.type != PointerEventType.Release) break
                    val dx = change.position.x - down.position.x
                    val dy = (change.position.y - down.position.y).absoluteValue
                    val backward = (fromStart && dx > 0f) || (fromEnd && dx < 0f)
                    // The swipe must cover at least 65dp inward, and its vertical drift must stay
                    // under 60% of that distance. For example, a 100dp swipe passes only with less
                    // than 60dp of vertical drift.
                    if (backward && dx.absoluteValue >= 65.dp.toPx() && dy < dx.absoluteValue * 0.6f) currentBack.value()
                    break
                }
            }
        }
    }
    return pointerInput(edgeWidth, handler)
}
