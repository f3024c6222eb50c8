package api

object UrlUtils {
    /** Set by the API server stand-in (apiserver.ApiServer.BASE_URL_PROPERTY) or the launcher. */
    private const val BASE_URL_PROPERTY = "hero.api.base"

    fun getOptimisedUrl(url: HeroUrlEnum): String {
        val base = System.getProperty(BASE_URL_PROPERTY) ?: error("API base url $BASE_URL_PROPERTY is not set")
        return base.trimEnd('/') + url.path
    }
}
