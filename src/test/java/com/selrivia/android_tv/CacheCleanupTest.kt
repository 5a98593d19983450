/*
 * Seeds two unused media files before the app starts, one dated six days back and one fresh. The
 * test then downloads a clip from the dashboard and checks when the old file is removed. It also
 * checks that the clip and the fresh file stay.
 */
package com.selrivia.android_tv

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Media left from earlier content: one unused for six days, one unused since just now. */
class OldMediaApp : TestApp() {
    override fun seed(profile: File, files: File) {
        val media = File(files, "media").apply { mkdirs() }
        // setLastModified applies to the file that apply returns, after its text has been written.
        File(media, "901-stale.mp4").apply { writeText("stale") }
            .setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6))
        File(media, "902-fresh.mp4").writeText("fresh")
    }
}

@Config(application = OldMediaApp::class)
class CacheCleanupTest : AppTest() {

    @Test
    fun unusedMediaOlderThanFiveDaysIsDeletedTenSecondsAfterTheDownloadsEnd() {
        launch()
        clickFirstCard()
        val clip = File(files, "media/111-clip-a.mp4")
        val size = File(cms.folder, "media/clip-a.mp4").length()
        // The download is complete once the local copy is as long as the CMS file.
        waitUntil { clip.length() == size }
        val downloaded = System.currentTimeMillis()
        val stale = File(files, "media/901-stale.mp4")
        assertTrue(stale.exists())

        waitUntil(30) { !stale.exists() }
        val after = System.currentTimeMillis() - downloaded
        // The range is wide because waitUntil advances in 100 ms looper steps with thread sleeps
        // in between.
        assertTrue("deleted after $after ms", after in 8_000..25_000)
        assertTrue(clip.exists())
        assertTrue(File(files, "media/902-fresh.mp4").exists())
    }
}
