/*
 * Checks that `LogWriter` appends strings, bytes and time-stamped lines to a file it creates along
 * with its parent directory. It also checks that the writer starts the file over once the size
 * limit is reached. Writes land after `save` returns, so each step polls the file with `await`.
 */
package com.ralnelio.slamgo

import com.ralnelio.slamgo.utils.LogWriter
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogWriterTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun appendsMessagesBytesAndTimestampedLines() {
        val file = File(folder.root, "logs/slam.log")
        val writer = LogWriter(file)
        writer.save("first\n")
        await { file.exists() && file.readText() == "first\n" }
        writer.save("second\n".toByteArray())
        await { file.readText() == "first\nsecond\n" }
        writer.saveFormatted("third")
        await { file.readLines().size == 3 }
        assertTrue(file.readLines()[2].matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} third""")))
    }

    @Test
    fun startsTheFileOverAtItsSizeLimit() {
        val file = folder.newFile("limit.log")
        file.writeText("x".repeat(1023))
        // With `limitKB = 1` the limit is 1024 bytes: 1023 bytes plus "y" reach it exactly, so the
        // next save starts the file over.
        val writer = LogWriter(file, limitKB = 1)
        writer.save("y")
        await { file.length() == 1024L }
        writer.save("fresh\n")
        // The writer deletes, then creates the file: a read may fall between the two.
        await { runCatching { file.readText() }.getOrNull() == "fresh\n" }
    }
}
