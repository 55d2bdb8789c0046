/*
 * Holds four tracking parameter names as a read-only set.
 */
package app.analytics

object TrackingParamKeys {
    val identifierKeys =
        setOf(
            "ad_app_token",
            "gps_adid",
            "idfa",
            "adid",
        )
}
