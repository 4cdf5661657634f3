// Stand-in (stubs/host) for the phone's Google Play services, as Robolectric shadows (registered in
// src/test/resources/robolectric.properties): the Google account the user signed in with when he
// granted access (Phone.google), and the OAuth token Play services give for it, one that the Drive
// stand-in accepts, or the request for the user's consent again once a test says the access was
// revoked. Everything else of Google sign-in is the real library.
package com.ru.autoins.stubs.host

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.ru.autoins.stubs.server.StubServer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoogleSignIn::class)
class ShadowGoogleSignIn {
    companion object {
        /** The account that granted access and the scopes it granted; none until then and on a fresh phone. */
        var account: GoogleSignInAccount? = null
        var granted: Set<Scope> = emptySet()

        @JvmStatic
        @Implementation
        fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = account

        @JvmStatic
        @Implementation
        fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
            account != null && account == this.account && granted.containsAll(scopes.asList())

        @JvmStatic
        @Resetter
        fun reset() {
            account = null
            granted = emptySet()
        }
    }
}

@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        /** The user revoked the app's access: Play services want his consent again. */
        var accessRevoked = false

        @JvmStatic
        @Implementation
        fun getToken(context: Context, accountName: String, scope: String): String =
            if (accessRevoked) throw UserRecoverableAuthException("NeedPermission", Intent()) else StubServer.start().driveToken
    }
}
