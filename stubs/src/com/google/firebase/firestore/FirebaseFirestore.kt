// Stand-in for Firebase Firestore: documents kept in memory by path, seeded from firestore-seed.json, results on the main looper later.
// A get() of a path in deniedReads fails, as one the security rules deny does.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, Map<String, Any?>>()
    internal val listeners = HashMap<String, MutableList<(DocumentSnapshot?, Exception?) -> Unit>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    @Suppress("UNCHECKED_CAST")
    internal fun snapshot(path: String) = DocumentSnapshot(docs[path] as Map<String, Any>?)

    internal fun write(path: String, update: Boolean, data: Map<String, Any?>) {
        val fields = HashMap(if (update) docs[path] ?: throw IllegalStateException("No document to update: $path") else emptyMap())
        // Unlike Firestore, which refuses FieldValue.delete() in a set() without merge and reads
        // dotted keys in update() as nested field paths, this stub drops deleted keys in both and
        // stores every key as given.
        for ((k, v) in data) if (v === FieldValue.delete()) fields.remove(k) else fields[k] = value(v)
        if (docs.put(path, fields) == fields) return
        val snapshot = snapshot(path)
        for (listener in listeners[path].orEmpty().toList()) post { if (listener in listeners[path].orEmpty()) listener(snapshot, null) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        val seed = JSONObject(FirebaseFirestore::class.java.getResource("/firestore-seed.json")!!.readText())
        for (path in seed.keys()) docs[path] = value(seed.get(path)) as Map<String, Any?>
    }

    companion object {
        internal val instance = FirebaseFirestore().apply { load() }

        /** Paths whose reads the security rules deny. */
        val deniedReads = HashSet<String>()

        /** Drops every document and listener and reloads the seed. */
        fun reset() {
            instance.docs.clear()
            instance.listeners.clear()
            deniedReads.clear()
            instance.load()
        }
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun get(): Task<DocumentSnapshot> = later {
        // Denied reads and updates of missing documents fail here with IllegalStateException,
        // where Firestore fails with FirebaseFirestoreException (PERMISSION_DENIED, NOT_FOUND).
        if (path in FirebaseFirestore.deniedReads) throw IllegalStateException("PERMISSION_DENIED: $path")
        db.snapshot(path)
    }

    fun set(data: Map<String, Any?>): Task<Void> = later { db.write(path, false, data); null }

    fun update(data: Map<String, Any?>): Task<Void> = later { db.write(path, true, data); null }

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun addSnapshotListener(listener: (DocumentSnapshot?, Exception?) -> Unit): ListenerRegistration {
        val registered = db.listeners.getOrPut(path) { ArrayList() }.apply { add(listener) }
        val snapshot = db.snapshot(path)
        post { if (listener in registered) listener(snapshot, null) }
        return ListenerRegistration { registered.remove(listener) }
    }
}

/** A listener's hold on its document; remove() ends its snapshots, those already on their way too. */
fun interface ListenerRegistration {
    fun remove()
}

class DocumentSnapshot internal constructor(private val fields: Map<String, Any>?) {
    @get:JvmName("dataProperty")
    val data: Map<String, Any>? get() = fields

    fun getData() = fields

    fun exists() = fields != null

    /**
     * The field name is a plain map key here; Firestore's get reads a dotted name as a path into
     * nested maps.
     */
    operator fun get(field: String): Any? = fields?.get(field)
}

class FieldValue private constructor() {
    companion object {
        private val DELETE = FieldValue()

        @JvmStatic
        fun delete() = DELETE
    }
}

private fun post(work: () -> Unit) = Handler(Looper.getMainLooper()).post(work)

private fun <T> later(work: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    post {
        try {
            source.setResult(work())
        } catch (e: Exception) {
            source.setException(e)
        }
    }
    return source.task
}

// Stored values as Firestore hands them back: whole numbers as Long, lists as ArrayList, maps as HashMap.
private fun value(v: Any?): Any? = when (v) {
    is Int -> v.toLong()
    is JSONObject -> HashMap<String, Any?>().also { m -> for (k in v.keys()) m[k] = value(v.get(k)) }
    is JSONArray -> ArrayList((0 until v.length()).map { value(v.get(it)) })
    is Map<*, *> -> HashMap<Any?, Any?>().also { m -> for ((k, x) in v) m[k] = value(x) }
    is List<*> -> ArrayList(v.map(::value))
    JSONObject.NULL -> null
    else -> v
}
