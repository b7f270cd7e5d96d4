/*
 * Compares files by lastModified with the arguments swapped, so larger timestamps sort first.
 */
package com.zennevo.negocioslocales.cliente

import java.io.File

// Orders files newest first.
class FileLastModifiedComparator: Comparator<File> {
    override fun compare(o1: File?, o2: File?): Int {
        // Either argument being null throws from the non-null assertion.
        return compareValues(o2!!.lastModified(), o1!!.lastModified())
    }
}
