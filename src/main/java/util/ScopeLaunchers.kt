package util

/** Converts list values to the text form the entities store. */
object ScopeLaunchers {
    /** The tags joined with commas; null gives "". */
    fun convert(tags: List<String>?): String = tags.orEmpty().joinToString(",")
}
