/*
 * Declares the startup config: branch, profile and statsManager, which RootConfigImpl fills in
 * during load.
 */
package com.selrivia.common.repository.config

/**
 * Root wrapper to init default config
 */
interface RootConfig {
    val branch: Branch
    val profile: ProfileConfig
    val statsManager: StatsManager
    suspend fun load()
}

const val SMB_BRANCH_NAME = "SMB"
const val NEXT_BRANCH_NAME = "NEXT"
const val ROOT_CONFIG_NAME = "config.json"
