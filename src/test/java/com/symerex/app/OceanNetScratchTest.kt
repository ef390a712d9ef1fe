package com.symerex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.symerex.stubs.OceanNetServer
import com.symerex.stubs.ProviderServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OceanNetScratchTest {
    @Test fun scratch() {
        val app: Context = ApplicationProvider.getApplicationContext()
        fun prov(u: String, pw: String, c: String) = ProviderServer(File.createTempFile("prov", ".json").apply { writeText("""{
        "users": [{"username": "$u", "password": "$pw", "status": "Active"}],
        "categories": {"live": [{"category_id": "1", "category_name": "Noticias"}]},
        "live": [{"stream_id": 1, "name": "$c", "category_id": "1"}]}""") }).start()
        val n = prov("eva", "norte", "Canal Norte"); val s = prov("ana", "sur", "Canal Sur")
        val o2 = OceanNetServer(File.createTempFile("oceannet", ".json").apply { writeText("""{"servers": [{"name": "Norte", "address": "${n.address}"}, {"name": "Sur", "address": "${s.address}"}]}""") }).start()
        app.getSharedPreferences("ocean_settings", Context.MODE_PRIVATE).edit().putString("oceannet_url", o2.address).commit()
        OceanNet.init(app)
        runBlocking {
            var t = System.currentTimeMillis()
            System.err.println("DEBUG bad2 " + result { connectManaged(Source(username = "ana", password = "mala", managed = true), null) } + " " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()
            System.err.println("DEBUG good2 " + result { connectManaged(Source(username = "ana", password = "sur", managed = true), null) }.map { it.first to it.second.items.size } + " " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()
        }
        val p = ProviderServer(File("stubs/provider-sample.json")).start()
        val f = File.createTempFile("oceannet", ".json").apply { writeText(File("stubs/oceannet-sample.json").readText().replace("http://127.0.0.1:8081", p.address)) }
        val o = OceanNetServer(f).start()
        app.getSharedPreferences("ocean_settings", Context.MODE_PRIVATE).edit().putString("oceannet_url", o.address).commit()
        OceanNet.init(app)
        runBlocking {
            var t = System.currentTimeMillis()
            System.err.println("DEBUG dir " + featuredDirectory(Source()) + " " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()
            System.err.println("DEBUG upd " + result { fetchAndroidUpdate() } + " " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()
            System.err.println("DEBUG bad " + result { connectManaged(Source(username = "demo", password = "x", managed = true), null) } + " " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()
            System.err.println("DEBUG good " + result { connectManaged(Source(username = "demo", password = "oceano", managed = true), null) }.map { it.first to it.second.items.size to it.second.featured } + " " + (System.currentTimeMillis() - t))
        }
    }
}
