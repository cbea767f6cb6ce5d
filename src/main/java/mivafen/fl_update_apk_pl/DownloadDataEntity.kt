/*
 * Carries the download fields sent from Dart; forcesUpdate "1" enables the forced-update listener.
 */
package mivafen.fl_update_apk_pl

data class DownloadDataEntity(val requestUrl: String? = "",
                              val title: String? = "",
                              val content: String? = "",
                              val forcesUpdate: String? = "0")
