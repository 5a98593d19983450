/*
 * Helpers that check and delete single files, zip files with zip4j and wrap a file as a multipart
 * form part for upload. packZipWithDateName builds an hourly name and hands off to packZip, which
 * first removes any earlier archive at that path.
 */
package com.selrivia.common.repository.config

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.progress.ProgressMonitor

import timber.log.Timber

object FileUtils {

    /**
     * True only for an existing regular file; a directory path gives false.
     */
    fun isExistFile(dirPath: String): Boolean {
        val dir = File(dirPath)
        return dir.exists() && dir.isFile
    }

    fun deleteFile(filePath: String): Boolean {
        return if (isExistFile(filePath)) {
            // Reached only for a regular file, so this deletes just that file.
            File(filePath).deleteRecursively()
        } else false // nothing to delete if the file does not exist
    }

    @Throws(ZipException::class)
    suspend fun packZip(zipFilePath: String, filesToAdd: List<File>): String? {
        // Removing the old archive stops addFiles from adding to a zip left at the same path.
        deleteFile(zipFilePath)
         val zipFile = ZipFile(zipFilePath)
         val progressMonitor: ProgressMonitor = zipFile.progressMonitor

        zipFile.addFiles(filesToAdd)

        // The result is the archive's string form on SUCCESS, the exception message on ERROR, and
        // null for any other result.
        return if (progressMonitor.result == ProgressMonitor.Result.SUCCESS) {
            zipFile.toString()
        } else if (progressMonitor.result == ProgressMonitor.Result.ERROR) {
            val error = progressMonitor.exception.message
            Timber.d("packZip: error")
            error
        } else {
            null
        }

    }

    @Throws(ZipException::class)
    suspend fun packZipWithDateName(zipFileDir: String, filesToAdd: List<File>): String? {
        // The name is all_ plus the hour stamp, so two calls within one hour target the same path
        // and the second replaces the first archive.
        val zipFileName = generateFileName("all", "zip", SAVE_FILE_FORM)
        val zipFilePath = "$zipFileDir/$zipFileName"
        return packZip(zipFilePath, filesToAdd)
    }

    suspend fun createRequestBodyFile(pathToFile: String, name: String, mimeType: String):   MultipartBody.Part{
        val file = File(pathToFile)
        val requestFile =
                file.asRequestBody(
                        mimeType.toMediaTypeOrNull()
                )

        // The part's filename is the file's own name; a mimeType that can't be parsed gives a null
        // media type.
        return MultipartBody.Part.createFormData(name, file.name, requestFile)
    }

}
