package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Feeds one listener from several queries (the messages sent to a user and those sent by them): [part] gives the
 * listener to register on each query. Once every part has its first snapshot, each change is handed on, and
 * [children] joins the latest children of all parts, each message once.
 */
internal class JoinedQueries(private val target: ValueEventListener) {
    private val parts = LinkedHashMap<ValueEventListener, List<DataSnapshot>?>()

    val children: List<DataSnapshot> get() = parts.values.flatMap { it.orEmpty() }.distinctBy { it.key }

    fun part(): ValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            parts[this] = snapshot.children.toList()
            if (parts.values.all { it != null }) target.onDataChange(snapshot)
        }

        override fun onCancelled(error: DatabaseError) = target.onCancelled(error)
    }.also { parts[it] = null }
}
