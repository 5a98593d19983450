/*
 * Picks the active server branch and builds its profile. load reads config.json from configPath on
 * the IO dispatcher, or uses the default JSON when the file is absent, then parses it with Gson
 * and looks up the named branch in branches. The match yields that branch with any given addresses
 * overridden, plus a profile stored under the branch's name. The profile then loads with a legacy
 * id read from cacheDir, and that id's file is deleted afterwards.
 */
package com.selrivia.common.repository.config

import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RootConfigImpl(
    private val cacheDir: String,
    private val configPath: String,
    private val mediaPath: String,
    private val codeMap: Map<String, String>

) : RootConfig {
    /**
     * These stay unset until load finds the branch named in the config; reading branch, profile or
     * statsManager before then, or when no name matches, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _branch: Branch
    private lateinit var _profile: ProfileConfig

    private val branches = listOf(
        Branch(
            baseServPath = "https://live.app.example/",
            name = SMB_BRANCH_NAME,
            apiUrl = "https://api-demo.app.example/api/",
            wsUrl = "wss://api-demo.app.example/ws",
            sentryUrl = "https://<SENTRY_KEY>@sentry.app.example/4"
        ),
        Branch(
            baseServPath = "https://next.dev.example/",
            name = NEXT_BRANCH_NAME,
            apiUrl = "https://api.dev.example/api/",
            wsUrl = "wss://api.dev.example/ws",
            sentryUrl = "https://<SENTRY_KEY>@sentry.app.example/5"
        )
    )

    override val branch: Branch
        get() = _branch

    override val profile: ProfileConfig
        get() = _profile

    override val statsManager: StatsManager
        get() = _profile as StatsManager

    override suspend fun load() {
        withContext(Dispatchers.IO) {
            val rootConfigPath = "$configPath/$ROOT_CONFIG_NAME"
            val defConfig = initRootConfig()
            val content = File(rootConfigPath).let {
                if (it.exists()) { it.readText() } else { defConfig }
            }.let { Gson().fromJson(it, RootConfigContent::class.java) }
            branches.forEach { branch ->
                if (branch.name == content.branch) {
                    // Example: {"branch": "NEXT", "api_url": X} gives the NEXT branch with apiUrl
                    // X, while its web and socket addresses stay as listed.
                    _branch = branch.copy(
                        baseServPath = content.webUrl ?: branch.baseServPath,
                        apiUrl = content.apiUrl ?: branch.apiUrl,
                        wsUrl = content.wsUrl ?: branch.wsUrl
                    )
                    // Profile files go to configPath/<name> and cache to mediaPath/<name>, so each
                    // branch keeps its own data.
                    _profile = ProfileConfigImpl(
                        name = branch.name,
                        profilePath = "$configPath/${branch.name}",
                        cachePath = "$mediaPath/${branch.name}",
                        codeMap
                    )
                    // custom uuid for v1 fix
                    val v1uuid = getV1UUID()
                    _profile.load(v1uuid)
                    // Deleting only after load succeeds leaves the file in place for the next
                    // start if load throws.
                    deleteV1UUID()
                }
            }
        }
    }

    // default branch chosen by build type
    private fun initRootConfig(): String =
        if ("PROD" == "PROD") {
            """{ "branch": "${SMB_BRANCH_NAME}"}"""
        } else if ("PROD" == "DEV") {
            """{ "branch": "${NEXT_BRANCH_NAME}"}"""
        } else {
            """{ "branch": "${SMB_BRANCH_NAME}"}"""
        }

    private fun getV1UUID(): String {
        val file = File("${cacheDir}/$V1_FILE_UUID_NAME")
        if (!file.exists()) return ""
        return file.readText()
    }

    private fun deleteV1UUID() {
        val file = File("${cacheDir}/$V1_FILE_UUID_NAME")
        if (!file.exists()) return
        file.delete()
    }

    companion object {
        private const val V1_FILE_UUID_NAME = "uuid.txt"
    }

}
