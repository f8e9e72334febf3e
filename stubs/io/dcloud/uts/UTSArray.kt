// Stand-in for the host runtime's script array: a growable list with the script's members.
package io.dcloud.uts

/**
 * Growable list whose slice clamps negative bounds to 0, whereas a script array's slice counts
 * them back from the end.
 */
open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)

    val length: Number
        get() = size

    operator fun get(index: Number): E = get(index.toInt())

    operator fun set(index: Number, element: E) {
        set(index.toInt(), element)
    }

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun includes(element: E): Boolean = contains(element)

    fun <R> map(transform: (E) -> R): UTSArray<R> = UTSArray(mapTo(ArrayList(), transform))

    fun slice(start: Number, end: Number): UTSArray<E> {
        val from = start.toInt().coerceIn(0, size)
        return UTSArray(subList(from, end.toInt().coerceIn(from, size)))
    }

    fun toKotlinList(): List<E> = ArrayList(this)

    companion object {
        fun isArray(value: Any?): Boolean = value is UTSArray<*>
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray(items.asList())
