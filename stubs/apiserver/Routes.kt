/* Part of the API server stand-in (ApiServer.kt): the list of each area's routes. */
package apiserver

internal fun installRoutes() {
    installDataRoutes()
    installSheetRoutes()
    installAiqaRoutes()
    installRoomRoutes()
    installPageRoutes()
}
