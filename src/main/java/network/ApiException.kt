/*
 * An API error that carries the reply's code, typed as an IOException.
 */
package network

import java.io.IOException

class ApiException(val code: Int, message: String?) : IOException(message)
