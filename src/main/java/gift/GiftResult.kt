package gift

/** Told how sending a gift ended: null error on success. */
fun interface GiftResult {
    fun onResult(error: Throwable?)
}
