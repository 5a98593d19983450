package com.selrivia.common.repository.config

/**
 * Root wrapper to init default config
 */
interface RootConfig {
    val branch: Branch
    val profile: ProfileConfig
    val statsManager: StatsManager
    /**
     * Must finish before branch, profile or statsManager is read.
     */
    suspend fun load()
}
