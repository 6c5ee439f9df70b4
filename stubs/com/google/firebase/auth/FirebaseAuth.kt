// Stand-in for Firebase Authentication (firebase-auth is served by no registry here): only the members the app
// calls. Signing in with a Google credential reads the account ("uid|name|photo") from the ID token that the
// account chooser stand-in (stubs/accountchooser) issued; the user is kept in memory for the process.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val parts = credential.idToken?.substringAfter('#', "")?.split('|').orEmpty()
        val uid = parts.firstOrNull()?.takeIf { it.isNotBlank() }
            ?: return Tasks.forException(FirebaseAuthException("The supplied auth credential is malformed."))
        val user = FirebaseUser(uid, parts.getOrNull(1), parts.getOrNull(2)?.takeIf { it.isNotBlank() }?.let(Uri::parse))
        setUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() = setUser(null)

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { l -> main.post { if (l in listeners) l.onAuthStateChanged(this) } }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        private val main by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

class FirebaseUser internal constructor(val uid: String, val displayName: String?, val photoUrl: Uri?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String?)

class FirebaseAuthException(message: String) : Exception(message)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
