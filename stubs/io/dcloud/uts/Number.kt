// Stand-in for the host runtime's number rules, Math, Date and timers, as in the script language.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

/** Whole operands stay whole (Int while it fits), any other mix is computed as Double. */
private inline fun arithmetic(a: Number, b: Number, whole: (Long, Long) -> Long, real: (Double, Double) -> Double): Number {
    if (!a.isWhole() || !b.isWhole()) return real(a.toDouble(), b.toDouble())
    val value = whole(a.toLong(), b.toLong())
    return if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
}

operator fun Number.plus(other: Number): Number = arithmetic(this, other, { x, y -> x + y }, { x, y -> x + y })

operator fun Number.minus(other: Number): Number = arithmetic(this, other, { x, y -> x - y }, { x, y -> x - y })

operator fun Number.times(other: Number): Number = arithmetic(this, other, { x, y -> x * y }, { x, y -> x * y })

/** Real division: 5 / 2 is 2.5. */
operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.rem(other: Number): Number =
    if (numberEquals(other, 0)) Double.NaN else arithmetic(this, other, { x, y -> x % y }, { x, y -> x % y })

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = this + 1

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

/** A whole number is written without a fraction. */
fun Number.toString(radix: Number): String {
    val value = toDouble()
    return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix.toInt()) else value.toString()
}

/** Cuts an end past the length to the length. */
fun String.substring(start: Number, end: Number): String {
    val from = start.toInt().coerceIn(0, length)
    val to = end.toInt().coerceIn(0, length)
    return subSequence(minOf(from, to), maxOf(from, to)).toString()
}

object Math {
    fun min(a: Number, b: Number): Number = if (b < a) b else a

    fun abs(x: Number): Number = if (x < 0) 0 - x else x

    fun floor(x: Number): Number = if (x.isWhole()) x else kotlin.math.floor(x.toDouble())

    fun random(): Number = kotlin.random.Random.nextDouble()
}

class Date {
    private val time = System.currentTimeMillis()

    fun getTime(): Number = time

    companion object {
        fun now(): Number = System.currentTimeMillis()
    }
}

private val timers = ConcurrentHashMap<Number, Pair<Handler, Runnable>>()
private val nextTimer = AtomicInteger()

/** Runs callback on the main thread's looper after timeout ms; the id cancels it. */
fun setTimeout(callback: () -> Unit, timeout: Number = 0): Number {
    val id = nextTimer.incrementAndGet()
    val task = Runnable {
        timers.remove(id)
        callback()
    }
    val handler = Handler(Looper.getMainLooper())
    timers[id] = handler to task
    handler.postDelayed(task, timeout.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id)?.let { (handler, task) -> handler.removeCallbacks(task) }
}
