/*
 * Holds the Firebase Cloud Messaging topic name used when subscribing.
 */
package app.analytics

object FcmTopics {
    // The push topic every install subscribes to.
    const val DEFAULT = "all"
}
