/*
 * A request's timeout in milliseconds; timeoutSeconds multiplies its argument by 1000.
 */
package network

class RequestConfig(val timeoutMillis: Int) {
    companion object {
        fun timeoutSeconds(seconds: Int) = RequestConfig(seconds * 1000)
    }
}
