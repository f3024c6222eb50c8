package resource

/** Folders of the resource kinds inside the resource store. */
object ResourcePaths {
    const val animFolder = "/animation"
    const val effectFolder = "/effect"
}
