// Stand-in for the Firebase Realtime Database (firebase-database is served by no registry here): an in-memory
// JSON tree with only the members the app calls. As in Firebase, whole numbers read back as Long, a list is kept
// as children "0", "1", ... and read back as a List, ServerValue.TIMESTAMP is resolved on write, ServerValue.increment
// written to a location adds to the number stored there, push keys sort
// in time order, and value listeners get the current value at once (on the main thread) and again on every
// change at or under their path. Task-returning writes are done before their Task is handed back.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap
import kotlin.random.Random

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    private class Registration(val query: Query, val listener: ValueEventListener, var last: Any?)

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    internal fun read(path: List<String>): Any? = synchronized(this) { copy(nodeAt(root, path)) }

    internal fun write(path: List<String>, value: Any?) {
        synchronized(this) {
            val v = if (value is ServerValue.Increment) ((nodeAt(root, path) as? Number)?.toLong() ?: 0L) + value.delta else value
            root = put(root, path, normalize(v))
            registrations.forEach { r ->
                if (related(r.query.path, path)) deliver(r, r.query.compute())
            }
        }
    }

    internal fun addListener(query: Query, listener: ValueEventListener) = synchronized(this) {
        val r = Registration(query, listener, null)
        registrations.add(r)
        deliver(r, query.compute(), force = true)
    }

    internal fun removeListener(query: Query, listener: ValueEventListener) = synchronized(this) {
        registrations.removeAll { it.listener === listener && it.query.path == query.path }
    }

    private fun deliver(r: Registration, value: Any?, force: Boolean = false) {
        if (!force && value == r.last) return
        r.last = value
        val snapshot = DataSnapshot(DatabaseReference(this, r.query.path), value)
        main.post { if (synchronized(this) { r in registrations }) r.listener.onDataChange(snapshot) }
    }

    /**
     * doTransaction runs once, synchronously under the lock, and onComplete is called on the
     * calling thread before runTransaction returns. Firebase may run doTransaction more than once
     * and reports onComplete asynchronously.
     */
    internal fun transaction(path: List<String>, handler: Transaction.Handler) {
        val committed = synchronized(this) {
            val result = handler.doTransaction(MutableData(copy(nodeAt(root, path))))
            if (result.success) write(path, result.data?.value)
            result.success
        }
        handler.onComplete(null, committed, DataSnapshot(DatabaseReference(this, path), read(path)))
    }

    companion object {
        private val shared by lazy { FirebaseDatabase() }
        private val main by lazy { Handler(Looper.getMainLooper()) }
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private var lastPushTime = 0L
        private val lastRandom = IntArray(12)

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        private fun related(a: List<String>, b: List<String>): Boolean {
            val n = minOf(a.size, b.size)
            return a.subList(0, n) == b.subList(0, n)
        }

        /** Firebase's key order: keys that read as integers first, by value, then the rest as strings. */
        internal val keyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        /** Firebase's value order for orderByChild: null, false, true, numbers, strings, objects. */
        internal fun valueOrder(a: Any?, b: Any?): Int {
            fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
            val ra = rank(a)
            val rb = rank(b)
            if (ra != rb) return ra.compareTo(rb)
            return when (a) {
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is String -> a.compareTo(b as String)
                else -> 0
            }
        }

        @Synchronized
        internal fun pushKey(): String {
            var now = System.currentTimeMillis()
            val sameTime = now == lastPushTime
            lastPushTime = now
            val sb = StringBuilder()
            repeat(8) { sb.insert(0, PUSH_CHARS[(now % 64).toInt()]); now /= 64 }
            if (!sameTime) {
                for (i in 0 until 12) lastRandom[i] = Random.nextInt(64)
            } else {
                var i = 11
                while (i >= 0 && lastRandom[i] == 63) { lastRandom[i] = 0; i-- }
                if (i >= 0) lastRandom[i]++
            }
            lastRandom.forEach { sb.append(PUSH_CHARS[it]) }
            return sb.toString()
        }

        internal fun nodeAt(node: Any?, path: List<String>): Any? =
            path.fold(node) { n, k -> (n as? Map<*, *>)?.get(k) }

        private fun put(node: Any?, path: List<String>, value: Any?): Any? {
            if (path.isEmpty()) return value
            @Suppress("UNCHECKED_CAST")
            val map = (node as? TreeMap<String, Any>) ?: TreeMap(keyOrder)
            val child = put(map[path[0]], path.subList(1, path.size), value)
            if (child == null) map.remove(path[0]) else map[path[0]] = child
            return map.ifEmpty { null }
        }

        /** Stored form: sorted maps of Long, Double, Boolean and String leaves, with no empty maps. */
        internal fun normalize(value: Any?): Any? = when (value) {
            null -> null
            ServerValue.TIMESTAMP -> System.currentTimeMillis()
            is Map<*, *> -> TreeMap<String, Any>(keyOrder).apply {
                value.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } }
            }.ifEmpty { null }
            is List<*> -> normalize(value.withIndex().associate { (i, v) -> i.toString() to v })
            is Array<*> -> normalize(value.toList())
            is Float, is Double -> (value as Number).toDouble().let { if (it % 1.0 == 0.0) it.toLong() else it }
            is Number -> value.toLong()
            is Boolean, is String -> value
            else -> throw DatabaseException("Unsupported value type: ${value.javaClass.name}")
        }

        private fun copy(node: Any?): Any? = when (node) {
            is Map<*, *> -> node.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to copy(v) }
            else -> node
        }

        /** The value as Firebase gives it: maps whose keys are 0..n (mostly filled) become lists. */
        internal fun present(node: Any?): Any? {
            if (node !is Map<*, *>) return node
            val ints = node.keys.map { it.toString().toIntOrNull() }
            if (ints.all { it != null && it >= 0 }) {
                val max = ints.maxOf { it!! }
                if (max < 2 * node.size) return (0..max).map { present(node[it.toString()]) }
            }
            return node.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to present(v) }
        }

        @Suppress("UNCHECKED_CAST")
        internal fun <T> convert(value: Any?, cls: Class<T>): T? = when (cls) {
            // A stored value of a different type gives null here, from this line through the
            // Boolean case, while Firebase's getValue throws a DatabaseException for it.
            String::class.java -> value as? String
            java.lang.Long::class.java, java.lang.Long.TYPE -> (value as? Number)?.toLong()
            java.lang.Integer::class.java, Integer.TYPE -> (value as? Number)?.toInt()
            java.lang.Double::class.java, java.lang.Double.TYPE -> (value as? Number)?.toDouble()
            java.lang.Boolean::class.java, java.lang.Boolean.TYPE -> value as? Boolean
            else -> if (cls.isInstance(present(value))) present(value) else null
        } as T?
    }
}

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val equal: Any? = null,
    private val last: Int? = null,
) {
    fun orderByChild(child: String) = Query(db, path, child, equal, last)
    /**
     * Only a String overload exists here, while Firebase also offers equalTo for numbers and
     * booleans.
     */
    fun equalTo(value: String?) = Query(db, path, orderBy, value, last)
    fun limitToLast(limit: Int) = Query(db, path, orderBy, equal, limit)

    /**
     * The Task is already complete, computed from the in-memory tree, while Firebase's get()
     * contacts the server and completes later.
     */
    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(DatabaseReference(db, path), compute()))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.addListener(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = db.removeListener(this, listener)

    /** The children of this location that the query keeps, in its order. */
    internal fun compute(): Any? {
        val node = db.read(path)
        if (orderBy == null && last == null || node !is Map<*, *>) return node
        val field = orderBy?.let { FirebaseDatabase.split(it) }
        fun fieldOf(v: Any?) = field?.let { FirebaseDatabase.nodeAt(v, it) }
        val kept = node.entries
            .filter { equal == null || fieldOf(it.value) == equal }
            .sortedWith { a, b ->
                FirebaseDatabase.valueOrder(fieldOf(a.value), fieldOf(b.value)).takeIf { it != 0 }
                    ?: FirebaseDatabase.keyOrder.compare(a.key.toString(), b.key.toString())
            }
            .let { if (last != null) it.takeLast(last) else it }
        return kept.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to it.value }.ifEmpty { null }
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(db, path + FirebaseDatabase.split(pathString))

    fun push() = child(FirebaseDatabase.pushKey())

    fun setValue(value: Any?): Task<Void> {
        db.write(path, value)
        return Tasks.forResult(null)
    }

    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        update.forEach { (k, v) -> db.write(path + FirebaseDatabase.split(k), v) }
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    /** Writes queued for when the connection drops; this in-process database never disconnects. */
    fun onDisconnect() = OnDisconnect()

    fun runTransaction(handler: Transaction.Handler) = db.transaction(path, handler)
}

class OnDisconnect internal constructor() {
    fun setValue(value: Any?): Task<Void> = Tasks.forResult(null)
    fun removeValue(): Task<Void> = Tasks.forResult(null)
}

class DataSnapshot internal constructor(private val reference: DatabaseReference, private val node: Any?) {
    val key: String? get() = reference.key
    val ref: DatabaseReference get() = reference
    val value: Any? get() = FirebaseDatabase.present(node)
    val childrenCount: Long get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L
    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(reference.child(k.toString()), v) }.orEmpty()

    fun exists() = node != null
    fun <T> getValue(cls: Class<T>): T? = FirebaseDatabase.convert(node, cls)
    fun child(path: String) = DataSnapshot(reference.child(path), FirebaseDatabase.nodeAt(node, FirebaseDatabase.split(path)))
    fun hasChild(path: String) = child(path).exists()
}

class MutableData internal constructor(private var node: Any?) {
    var value: Any?
        get() = FirebaseDatabase.present(node)
        set(v) { node = v }

    fun <T> getValue(cls: Class<T>): T? = FirebaseDatabase.convert(FirebaseDatabase.normalize(node), cls)
}

class Transaction private constructor() {
    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(internal val success: Boolean, internal val data: MutableData?)

    companion object {
        fun success(data: MutableData) = Result(true, data)
        fun abort() = Result(false, null)
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val message: String) {
    fun toException() = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")

    @JvmStatic
    fun increment(delta: Long): Any = Increment(delta)

    internal class Increment(val delta: Long)
}
