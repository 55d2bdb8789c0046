// Stands for Adjust's signature library (com.adjust.signature:adjust-android-signature, which the
// registry does not serve; without it Adjust 5 refuses to start). The SDK finds it by reflection;
// it signs each package's parameters (SHA-256 of the sorted pairs) into the Authorization header,
// which the stand-in Adjust server (Hosts.adjust) checks.
package com.adjust.sdk.sig

import android.content.Context
import java.security.MessageDigest

class Signer {
    fun onResume() {}

    fun sign(context: Context, params: Map<String, String>, extra: Map<String, String>, output: MutableMap<String, String>) {
        output["authorization"] = "Signature signature=\"${digest(params)}\",algorithm=\"sha256\""
    }

    companion object {
        fun digest(params: Map<String, String>) = MessageDigest.getInstance("SHA-256")
            .digest(params.toSortedMap().entries.joinToString("&").toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
