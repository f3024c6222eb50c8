/*
 * The app's general logger, writing under the AppLog tag.
 */
package logging

object AppLog : Logger("AppLog")
