/*
 * Robolectric UI tests that run MainActivity against a local ProviderServer stub serving a fixed
 * catalog. They check the home, live, movies and profile screens through semantics queries. setUp
 * forces phone mode, launches the activity, waits for restore, connects the account and waits for
 * the catalog, so every test starts on a loaded home. The helpers wait for text to appear or
 * vanish and click only nodes shown whole.
 */
package com.symerex.app

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.symerex.stubs.ProviderServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Native graphics and a fixed screen size keep stable the bounds that click and the pinned-channel
 * check compare.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class BrowserTest {
    /**
     * An empty rule, because ActivityScenario launches the activity in setUp.
     */
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * Clears the static view model factory and the Firebase state, which would otherwise carry
     * over between tests.
     */
    @get:Rule val fresh = FreshApp()
    @get:Rule val files = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: ProviderServer
    private lateinit var model: OceanModel
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Four live channels in two categories (one with a programme), twelve movies in "Cine" and one
    // in "Drama", one series.
    private val movies = (1..12).joinToString(",") {
        """{"stream_id": ${100 + it}, "name": "Película $it", "category_id": "2", "container_extension": "mp4", "added": "${1_700_000_000 + it}"}"""
    }
    /**
     * The account ana/clave matches the connect in setUp, and the guide entry for stream 11 gives
     * Canal Norte the programme Informativo. The movies are added 1_700_000_001 to 1_700_000_012,
     * so Película 1 is the oldest in Cine and Tormenta is older still.
     */
    private val data = """{"users": [{"username": "ana", "password": "clave", "status": "Active"}],
        "categories": {"live": [{"category_id": "1", "category_name": "Noticias"}, {"category_id": "4", "category_name": "Deportes"}],
          "vod": [{"category_id": "2", "category_name": "Cine"}, {"category_id": "5", "category_name": "Drama"}],
          "series": [{"category_id": "3", "category_name": "Series TV"}]},
        "live": [{"stream_id": 11, "name": "Canal Norte", "category_id": "1"}, {"stream_id": 12, "name": "Canal Sur", "category_id": "1"},
          {"stream_id": 41, "name": "ESPN", "category_id": "4"}, {"stream_id": 42, "name": "Fox Sports", "category_id": "4"}],
        "vod": [$movies, {"stream_id": 201, "name": "Tormenta", "category_id": "5", "container_extension": "mp4", "added": "1600000000"}],
        "series": [{"series_id": 31, "name": "Faro", "category_id": "3"}],
        "epg": {"11": [{"title": "Informativo", "from": -600, "to": 1200}]}}"""

    @Before fun setUp() {
        // commit writes synchronously, so the activity launched next already reads PHONE.
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", "PHONE").commit()
        server = ProviderServer(files.newFile().apply { writeText(data) }).start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The activity's own ViewModelProvider, so model is the instance its screens use.
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        // Idles the main looper on each check, so posted work runs before the state is read.
        ui.waitUntil(10_000) { ShadowLooper.idleMainLooper(); model.state.value.restored && !model.state.value.loading }
        // null as the second argument connects a new source, not an edit.
        model.connect(Source(address = server.address, username = "ana", password = "clave"), null)
        ui.waitUntil(10_000) { ShadowLooper.idleMainLooper(); model.state.value.catalog.items.isNotEmpty() && !model.state.value.loading }
    }

    @After fun tearDown() {
        scenario.close()
        server.stop()
    }

    /**
     * The unmerged tree also counts text inside merged clickable nodes, and content descriptions
     * count as text.
     */
    private fun count(text: String) = ui.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().size
    /**
     * Both wait up to five seconds, and waitUntil throws when time runs out, failing the test.
     */
    private fun shows(text: String) = ui.waitUntil(5_000) { count(text) > 0 }
    private fun gone(text: String) = ui.waitUntil(5_000) { count(text) == 0 }
    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    /**
     * Tabs are matched by their Tab role and click(text) excludes them, so a tab and a card with
     * the same label don't clash.
     */
    private fun tab(title: String) = ui.onNode(hasText(title) and isTab).performClick()
    /**
     * The first vertically scrollable node that can scroll to a child: the screen's main list, not
     * a horizontal row.
     */
    private fun list(): SemanticsNodeInteraction =
        ui.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()

    // Clicks the first match shown whole (carousels show a part of their side cards).
    private fun click(matcher: SemanticsMatcher) {
        val nodes = ui.onAllNodes(matcher and hasClickAction())
        // A node whose root bounds are at least its own width minus one pixel isn't clipped by its
        // parent, so a carousel's half-shown side card is skipped.
        nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.size.width > 0 && it.boundsInRoot.width >= it.size.width - 1 }].performClick()
    }
    private fun click(text: String) = click((hasText(text) or hasContentDescription(text)) and !isTab)

    @Test fun homeShelfShowsShortcutsRowsAndSearch() {
        shows("Canal Norte")
        // Shortcuts, home channels and the rows of every kind.
        listOf("Estrenos", "Series", "ESPN", "Informativo").forEach(::shows)
        // Typing torm filters the rows down to Tormenta, and clearing the field brings everything
        // back.
        ui.onNode(hasSetTextAction()).performTextReplacement("torm")
        gone("Película 3")
        shows("Tormenta")
        ui.onNode(hasSetTextAction()).performTextReplacement("")
        list().performScrollToNode(hasText("Faro"))
        // A shortcut narrows the rows to its kind.
        list().performScrollToNode(hasText("Estrenos"))
        // Series narrows the rows, so movies such as Película 12 leave.
        click("Series")
        gone("Película 12")
        shows("Faro")
        // A second tap on the active shortcut lists the live channels again.
        click("Estrenos")
        gone("Informativo")
        click("Estrenos")
        shows("Informativo")
    }

    @Test fun liveShelfShowsCarouselGuideAndFilters() {
        tab("LIVE")
        listOf("Te puede gustar", "Informativo", "Canal Sur").forEach(::shows)
        click("Categorías")
        click("Deportes")
        gone("Canal Sur")
        shows("Fox Sports")
        click("Buscar")
        ui.onNode(hasSetTextAction()).performTextReplacement("fox")
        // Waits on the merged tree only, until no ESPN node is left.
        ui.waitUntil(5_000) { ui.onAllNodes(hasText("ESPN")).fetchSemanticsNodes().isEmpty() }
        // A guide row opens the player with the channels shown.
        click("Fox Sports")
        // The page is awaited before its title is read.
        ui.waitUntil(5_000) { model.state.value.page is Page.Player }
        assertEquals("Fox Sports", (model.state.value.page as Page.Player).title)
    }

    @Test fun verTodoOpensTheWholeCategoryAndAMovieOpensItsDetails() {
        tab("Películas")
        shows("Cine")
        list().performScrollToNode(hasText("Ver todo"))
        click("Ver todo")
        // The whole category is listed, down to its oldest movie, and nothing of another one.
        list().performScrollToNode(hasText("Película 1"))
        assertEquals(0, count("Tormenta"))
        click("Película 1")
        shows("Reproducir")
        // The page is cast to Details, so any other page fails the test.
        assertEquals("Película 1", (model.state.value.page as Page.Details).item.title)
    }

    @Test fun aFavouriteIsListedOnMiPerfil() {
        tab("Mi perfil")
        shows("Toca la estrella de un título para guardarlo aquí.")
        tab("Películas")
        // The first Añadir a favoritos shown whole is tapped, so the test doesn't fix which title
        // gets starred.
        click("Añadir a favoritos")
        shows("Quitar de favoritos")
        val state = model.state.value
        // favorites holds the sha256 of each mediaKey, so the one item whose hash is there is the
        // title just starred.
        val favourite = state.catalog.items.single { sha256(state.mediaKey(it)) in state.favorites }.title
        tab("Mi perfil")
        shows(favourite)
        gone("Toca la estrella de un título para guardarlo aquí.")
    }

    @Test fun aPinnedChannelStaysFirstInItsCategoryAndThePreviewMutes() {
        tab("LIVE")
        click("Categorías")
        click("Deportes")
        // The second channel of the category is brought forward in the carousel and pinned there.
        shows("Fijar canal")
        val fox = ui.onAllNodes(hasContentDescription("Fox Sports") and hasClickAction())
        // The rightmost Fox Sports node is the half-shown side card, and the tap lands four pixels
        // inside its left edge, on the part that shows.
        fox[fox.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.left }.index].performTouchInput { click(centerLeft + Offset(4f, 0f)) }
        ui.waitForIdle()
        click("Fijar canal")
        shows("Reanudar rotación")
        // A pin maps a category name to live: plus the stream id, 42 being Fox Sports.
        assertEquals(mapOf("Deportes" to "live:42"), model.state.value.pinnedChannels)
        // The playing preview toggles its sound.
        click("Silenciar")
        shows("Activar sonido")
        assertTrue(model.state.value.livePreviewMuted)
        // Back on the category later, the pinned channel is the carousel's current card.
        tab("Inicio")
        tab("LIVE")
        click("Categorías")
        click("Deportes")
        shows("Reanudar rotación")
        val shown = ui.onAllNodes(hasContentDescription("Fox Sports") or hasContentDescription("ESPN"), useUnmergedTree = true)
            .fetchSemanticsNodes().filter { it.size.width > 0 && it.boundsInRoot.width >= it.size.width - 1 }
        // ContentDescription is a list of strings, hence a list of lists; only Fox Sports may be
        // shown whole.
        assertEquals(listOf(listOf("Fox Sports")), shown.map { it.config[SemanticsProperties.ContentDescription] })
    }
}
