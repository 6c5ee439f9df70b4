// Stand-in for Firebase Storage (firebase-storage is served by no registry here): only the members the app calls.
// Uploaded bytes are kept in memory and handed back as a data: URL.
package com.google.firebase.storage

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseStorage private constructor() {
    internal val blobs = HashMap<String, ByteArray>()

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val shared by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    fun child(name: String) = StorageReference(storage, listOf(path, name).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): Task<StorageReference> {
        synchronized(storage) { storage.blobs[path] = bytes.copyOf() }
        return Tasks.forResult(this)
    }

    val downloadUrl: Task<Uri>
        get() {
            val bytes = synchronized(storage) { storage.blobs[path] }
                ?: return Tasks.forException(StorageException("Object does not exist at location."))
            val type = when (path.substringAfterLast('.')) { "mp4" -> "video/mp4"; "jpg" -> "image/jpeg"; else -> "application/octet-stream" }
            return Tasks.forResult(Uri.parse("data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)))
        }
}

class StorageException(message: String) : Exception(message)
