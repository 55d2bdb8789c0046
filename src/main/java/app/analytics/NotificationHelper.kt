/*
 * Fetches the notification service; the safe cast yields null rather than throwing if it is absent
 * or of another type.
 */
package app.analytics

import android.app.NotificationManager
import android.content.Context

object NotificationHelper {
    fun notificationManager(context: Context): NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
}
