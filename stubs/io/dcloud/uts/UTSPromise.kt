// Stand-in for the host runtime's promise: the executor runs at once, reactions run when it settles.
package io.dcloud.uts

/**
 * Unlike a script promise, which queues reactions as later jobs, this one runs them synchronously:
 * inside settle when still pending, or at once within then or catch when already settled.
 */
class UTSPromise<T>(executor: (resolve: (T?) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var result: Any? = null
    private val reactions = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(true, it) }, { settle(false, it) })
        } catch (e: Throwable) {
            settle(false, e)
        }
    }

    private fun settle(ok: Boolean, value: Any?) {
        val pending = synchronized(this) {
            if (settled) return
            settled = true
            fulfilled = ok
            result = value
            ArrayList(reactions).also { reactions.clear() }
        }
        pending.forEach { it() }
    }

    private fun whenSettled(reaction: () -> Unit) {
        synchronized(this) {
            if (!settled) {
                reactions.add(reaction)
                return
            }
        }
        reaction()
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled {
            if (!fulfilled) reject(result)
            else try {
                resolve(onFulfilled(result as T))
            } catch (e: Throwable) {
                reject(e)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun `catch`(onRejected: () -> Unit): UTSPromise<T> = UTSPromise { resolve, reject ->
        whenSettled {
            if (fulfilled) resolve(result as T)
            else try {
                onRejected()
                resolve(null)
            } catch (e: Throwable) {
                reject(e)
            }
        }
    }
}
