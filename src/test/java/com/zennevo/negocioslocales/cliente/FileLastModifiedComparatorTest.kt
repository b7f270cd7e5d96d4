/*
 * Checks that FileLastModifiedComparator sorts newest first: files stamped 1000, 3000 and 2000 ms
 * come out as 3000, 2000, 1000.
 */
package com.zennevo.negocioslocales.cliente

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class FileLastModifiedComparatorTest {
    @Test
    fun sortsNewestFirst() {
        val files = listOf(1_000L, 3_000L, 2_000L).map { time ->
            File.createTempFile("nl_cache", ".json").apply { deleteOnExit(); setLastModified(time) }
        }
        assertEquals(listOf(3_000L, 2_000L, 1_000L), files.sortedWith(FileLastModifiedComparator()).map { it.lastModified() })
    }
}
