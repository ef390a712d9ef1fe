package com.symerex.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.symerex.stubs.OceanNetServer
import com.symerex.stubs.ProviderServer
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OceanNetTest {
    @get:Rule val ui = createEmptyComposeRule()
    @get:Rule val files = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val stops = mutableListOf<() -> Unit>()

    @Before fun setUp() {
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", "PHONE").commit(); System.setProperty("noloop", "1")
        OceanNet.init(app) // TEMP until OceanApplication calls it
    }

    @After fun tearDown() {
        stops.forEach { it() }
        FirebaseApp.clearInstancesForTest()
    }

    private fun file(json: String) = files.newFile().apply { writeText(json) }

    // A provider with one account and one live channel per server.
    private fun provider(user: String, password: String, vararg channels: String) = ProviderServer(file("""{
        "users": [{"username": "$user", "password": "$password", "status": "Active"}],
        "categories": {"live": [{"category_id": "1", "category_name": "Noticias"}]},
        "live": ${JSONArray(channels.mapIndexed { i, name -> JSONObject().put("stream_id", i + 1).put("name", name).put("category_id", "1") })}}""")).start()
        .also { stops += it::stop }

    // The OceanNet service with [servers] (name to address and featured json) and an offered [version].
    private fun oceanNet(servers: List<Triple<String, String, String?>>, version: String = "1.0.0"): OceanNetServer {
        val entries = servers.map { (name, address, featured) -> JSONObject().put("name", name).put("address", address).put("featured", featured?.let(::JSONObject)) }
        val server = OceanNetServer(file(JSONObject().put("servers", JSONArray(entries))
            .put("update", JSONObject().put("version", version).put("package", "ocean.apk").put("size", 5000)).toString())).start()
        stops += server::stop
        setAddress(server.address)
        return server
    }

    private fun setAddress(address: String) =
        app.getSharedPreferences("ocean_settings", Context.MODE_PRIVATE).edit().putString("oceannet_url", address).commit()

    private fun launch(): Pair<ActivityScenario<MainActivity>, OceanModel> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var model: OceanModel
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        ui.waitUntil(5_000) { model.state.value.restored }
        return scenario to model
    }

    private fun shows(text: String, timeout: Long = 5_000) = try {
        ui.waitUntil(timeout) { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { dump(); throw e }

    private fun dump() {
        ui.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text] }.forEach { System.err.println("DEBUG text: " + it.text) }
    }

    private fun click(text: String) = ui.onNodeWithText(text).performClick()

    private fun signIn(model: OceanModel, user: String, password: String) {
        ui.onNodeWithText("Email").performTextReplacement(user)
        ui.onNodeWithText("Contraseña").performTextReplacement(password)
        click("Iniciar sesión")
        try { ui.waitUntil(10_000) { !model.state.value.loading } } catch (e: Throwable) { System.err.println("DEBUG " + model.state.value.copy(catalog = Catalog())); Thread.getAllStackTraces().forEach { (t, st) -> if (st.any { it.className.contains("symerex") || it.className.contains("Http") || it.className.contains("Socket") }) System.err.println("DEBUG thread " + t.name + "\n  " + st.take(25).joinToString("\n  ")) }; dump(); throw e }
    }

    // The account is tried on the directory's servers; the second one accepts it and its catalog shows.
    @Test fun accountSignsInOnTheServerThatAcceptsIt() {
        val north = provider("eva", "norte", "Canal Norte")
        val south = provider("ana", "sur", "Canal Sur")
        oceanNet(listOf(Triple("Norte", north.address, null), Triple("Sur", south.address, null)))
        val (_, model) = launch()
        signIn(model, "ana", "mala")
        shows("El usuario o la contraseña no son válidos, o la cuenta está inactiva.")
        signIn(model, "ana", "sur")
        shows("Canal Sur", 10_000)
        val active = model.state.value.saved.active!!
        assertEquals("Sur" to true, active.iromanName to active.managed)
        assertEquals(south.address, active.url().toString())
    }

    // The directory's featured selection for the account's server reaches the home screen.
    @Test fun featuredSelectionShowsOnHome() {
        val south = provider("ana", "sur", "Canal Uno", "Canal Dos", "Canal Tres")
        oceanNet(listOf(Triple("Sur", south.address, """{"home_live": ["Canal Tres"], "live_category": "Noticias"}""")))
        val (_, model) = launch()
        signIn(model, "ana", "sur")
        shows("Canal Tres", 10_000)
        assertEquals(listOf("Canal Tres"), model.state.value.catalog.featured?.homeLive)
    }

    // A newer version is offered; accepting downloads it and hands its content URI to the installer.
    @Test fun newerVersionDownloadsAndOpensTheInstaller() {
        oceanNet(emptyList(), version = "1.0.10")
        val (scenario, _) = launch()
        shows("Nueva versión 1.0.10 disponible.")
        click("Actualizar")
        lateinit var started: () -> Intent?
        scenario.onActivity { activity -> started = { shadowOf(activity).peekNextStartedActivity() } }
        ui.waitUntil(10_000) { started() != null }
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.symerex.app.updates/updates/ocean-tv-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(5000L, File(app.cacheDir, "updates/ocean-tv-update.apk").length())
    }

    // The same version shows as current; once the service is gone the next check fails.
    @Test fun equalVersionIsCurrentAndUnreachableServiceFails() {
        oceanNet(emptyList(), version = "1.0")
        launch()
        click("Revisar actualizaciones")
        shows("Ocean TV está actualizada.")
        setAddress("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        click("Revisar actualizaciones")
        shows("No se pudo comprobar si hay actualizaciones.")
    }
}
