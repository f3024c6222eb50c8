package network

/** Bodies of the page's HTTP requests. */
object RequestBodyFactory {
    class Body(val bytes: ByteArray, val contentType: String)

    fun create(bytes: ByteArray) = Body(bytes, "application/json; charset=utf-8")
}
