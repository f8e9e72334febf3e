// Stand-in for the host runtime's object model, JSON and console: only the members the plug-ins call.
package io.dcloud.uts

import com.google.gson.Gson

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of the typed option and result classes. */
open class UTSObject

/** Base of the script's plain objects; _uO makes one holding the given pairs. */
open class UTSJSONObject {
    internal val values = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = values[key]
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val result = UTSJSONObject()
    result.values.putAll(pairs)
    return result
}

/** What the host hands in for a script function; fnJS is a slot for a cached Kotlin function. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?): Any?
}

object JSON {
    fun stringify(value: Any?): String? = Gson().toJson(value)
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
