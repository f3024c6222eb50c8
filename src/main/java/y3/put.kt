/*
 * Lets a logEvent params block put values by Param; each value is stored under the Param's key.
 */
package y3

fun MutableMap<String, Any?>.put(param: LogEvents.Param, value: Any?) {
    put(param.key, value)
}
