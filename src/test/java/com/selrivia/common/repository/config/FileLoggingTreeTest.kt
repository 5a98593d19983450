/*
 * Tests the file logging helpers of the config package. FileLoggingTree writes each line to an
 * hourly file under the folder it is given. Lines are tagged with a code from a message-to-code
 * map, and Httplog lines go to separate http files. The free functions cover file naming, deletion
 * of old logs by age, and MD5 of a file. An hour or day can roll over between writing and
 * checking, so expected names accept the value taken before and after the write.
 */
package com.selrivia.common.repository.config

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileLoggingTreeTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Same pattern the file names are expected to carry; Locale.US keeps the digits ASCII whatever
     * the default locale is.
     */
    private fun hour() = SimpleDateFormat("yyyy-MM-dd-HH", Locale.US).format(Date())

    /** The one file of the folder whose name starts with prefix, named for the current hour. */
    private fun logFile(dir: File, prefix: String, hours: Set<String>): File {
        // Fails unless exactly one file starts with prefix, so a line that went to the wrong file
        // family or two hourly files shows up here.
        val files = dir.listFiles()!!.filter { it.name.startsWith(prefix) }
        assertEquals(files.toString(), 1, files.size)
        assertTrue(files[0].name, hours.any { files[0].name == "${prefix}_$it.log" })
        return files[0]
    }

    @Test
    fun linesGoToHourlyFilesWithTheirCode() {
        val dir = File(tmp.root, "logs")
        // an exact key wins over a shorter key the message starts with
        val codes = linkedMapOf("app is" to "X1", "socket failure" to "E100", "app is loaded - demo" to "I200")
        val tree = FileLoggingTree(dir.path, codes)
        // Taken before the writes and compared with hour() after them, so a test that crosses the
        // top of an hour still finds its file.
        val before = hour()
        // Matches no key exactly but starts with "socket failure", so the prefix key gives E100.
        tree.e("socket failure: reset")
        tree.i("app is loaded - demo")
        tree.d("no code here")
        val lines = logFile(dir, "log", setOf(before, hour())).readLines()
        assertEquals(3, lines.size)
        assertTrue(lines[0], lines[0].endsWith(" ERROR E100   : socket failure: reset"))
        assertTrue(lines[1], lines[1].endsWith(" INFO I200   : app is loaded - demo"))
        // A message matching no key still gets a line, with the code field left blank between
        // level and colon.
        assertTrue(lines[2], lines[2].endsWith(" DEBUG        : no code here"))
    }

    @Test
    fun httpLogsGoToHttpFiles() {
        val dir = File(tmp.root, "logs")
        val before = hour()
        FileLoggingTree(dir.path, emptyMap()).w("Httplog GET /api/x 200")
        val line = logFile(dir, "http", setOf(before, hour())).readText()
        assertTrue(line, line.trimEnd().endsWith(" WARNING        : Httplog GET /api/x 200"))
        // No log_ file at all, so an Httplog line is written only to the http file, not to both.
        assertEquals(listOf<File>(), dir.listFiles()!!.filter { it.name.startsWith("log") })
    }

    @Test
    fun fileNameIsPrefixNowInFormAndExtension() {
        val before = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val name = generateFileName("all", "zip", "yyyy-MM-dd")
        // Two formats are accepted in case midnight passes between the reference date and the
        // call.
        assertTrue(name, name == "all_$before.zip" ||
            name == "all_${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.zip")
    }

    @Test
    fun oldLogsAreDeletedAfterFourteenDaysHttpLogsAfterSeven() {
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        fun file(name: String, days: Double) =
            tmp.newFile(name).apply { setLastModified(now - (days * day).toLong()) }
        // Ages of 13 and 15 days sit one day either side of the 14-day limit for log files, and 6
        // and 8 days either side of the 7-day limit for http files.
        val log13 = file("log_a.log", 13.0)
        val log15 = file("log_b.log", 15.0)
        val http6 = file("http_a.log", 6.0)
        val http8 = file("http_b.log", 8.0)
        deleteOldLogsFiles(tmp.root.path)
        assertEquals(listOf(true, false, true, false), listOf(log13, log15, http6, http8).map { it.exists() })
    }

    @Test
    fun md5IsTheLowercaseHexOfAllBytes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", calculateMD5(tmp.newFile().apply { writeText("abc") }))
        // The expected value is the digest of the whole 20,000-byte array in one call, so the
        // result must cover every byte of the file.
        val big = ByteArray(20_000) { (it * 31).toByte() }
        val expected = MessageDigest.getInstance("MD5").digest(big).joinToString("") { "%02x".format(it) }
        assertEquals(expected, calculateMD5(tmp.newFile().apply { writeBytes(big) }))
    }
}
