/*
 * Tests that RootConfigImpl.load takes the server addresses from config.json when given and
 * otherwise keeps the built-in addresses of the SMB branch.
 */
package com.selrivia.common.repository.config

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class RootConfigImplTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds an app folder holding config.json and an SMB profile folder with its .uuid. It runs
     * load() to completion, removes the Timber trees it planted, and returns the resulting branch.
     */
    private fun load(configJson: String): Branch {
        val app = tmp.newFolder("app")
        File(app, "SMB").mkdirs()
        File(app, "SMB/.uuid").writeText("device-1")
        File(app, "config.json").writeText(configJson)
        val config = RootConfigImpl(tmp.newFolder("cache").path, app.path, tmp.newFolder("media").path, emptyMap())
        runBlocking { config.load() }
        Timber.uprootAll()
        return config.branch
    }

    @Test
    fun configAddressesReplaceTheBranchOnes() {
        val branch = load("""{"branch":"SMB","web_url":"http://127.0.0.1:1/","api_url":"http://127.0.0.1:1/api/","ws_url":"ws://127.0.0.1:1/ws"}""")
        assertEquals(listOf("SMB", "http://127.0.0.1:1/", "http://127.0.0.1:1/api/", "ws://127.0.0.1:1/ws"),
            listOf(branch.name, branch.baseServPath, branch.apiUrl, branch.wsUrl))
    }

    @Test
    fun withoutAddressesTheBuiltInOnesStay() {
        val branch = load("""{"branch":"SMB"}""")
        // These are the built-in SMB addresses as the test fixes them; changing the defaults means
        // changing this expectation.
        assertEquals(listOf("SMB", "https://live.app.example/", "https://api-demo.app.example/api/", "wss://api-demo.app.example/ws"),
            listOf(branch.name, branch.baseServPath, branch.apiUrl, branch.wsUrl))
    }
}
