@file:JvmName("RootConfigKt")

package com.selrivia.common.repository.config

/**
 * Branch names also serve as subdirectory names under the config and media paths.
 */
const val SMB_BRANCH_NAME = "SMB"
const val NEXT_BRANCH_NAME = "NEXT"
const val ROOT_CONFIG_NAME = "config.json"
