/*
 * Delegates to ClientIdProvider, so ClientIdProvider.init must have run first.
 */
package device

import identity.ClientIdProvider

/** The app's client id under the name JSAndroid and GlobalApplication use. */
object ClientId {
    fun get(): String = ClientIdProvider.getClientId()
}
