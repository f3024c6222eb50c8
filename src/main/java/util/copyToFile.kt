package util

import java.io.File

/** Copies this file to target (made with its folders); false on failure. */
fun File.copyToFile(target: File): Boolean = runCatching { copyTo(target, overwrite = true) }.isSuccess
