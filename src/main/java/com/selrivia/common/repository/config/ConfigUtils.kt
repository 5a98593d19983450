/*
 * Parses a JSON config file with Gson into a reified type.
 */
package com.selrivia.common.repository.config

import com.google.gson.Gson

import java.io.File

class ConfigUtils {
    companion object{
        /**
         * Reads the file if it exists and otherwise parses defaultContent, so a missing file still
         * gives a parsed T.
         */
        inline fun <reified T: Any> readProfileConfigFile(path: String, defaultContent: String) : T {
            val configFile = File(path)
            val configAsStr: String = if (configFile.exists()) {
                configFile.readText()
            }
            else defaultContent

            val gson = Gson()
            return gson.fromJson(configAsStr, T::class.java)
        }
        /**
         * Returns null when the file is missing instead of falling back to default content.
         */
        inline fun <reified T: Any> readProfileConfigFile(path: String) : T? {
            val configFile = File(path)
            if (configFile.exists()) {
                val configAsStr: String = configFile.readText()
                val gson = Gson()
                return gson.fromJson(configAsStr, T::class.java)
            }
            else return null
        }
    }

}
