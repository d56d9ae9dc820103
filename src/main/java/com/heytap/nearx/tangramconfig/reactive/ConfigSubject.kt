/*
 * Fans values and errors out to every subscriber pair it holds. Each subscription also hands its
 * value callback to the source. The returned function removes that pair and calls onDispose once
 * no subscriber is left.
 */
package com.heytap.nearx.tangramconfig.reactive

import java.util.concurrent.CopyOnWriteArrayList

/** Pushes values and errors to its subscribers; [onDispose] runs when the last one unsubscribes. */
class ConfigSubject<T> private constructor(
    private val source: ConfigSource<T>,
    private val onDispose: () -> Unit
) : Observable<T>() {
    private val subscribers = CopyOnWriteArrayList<Pair<(T) -> Unit, (Throwable) -> Unit>>()

    override fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit): () -> Unit {
        val subscriber = onNext to onError
        subscribers.add(subscriber)
        // The source gets only onNext, so the values it pushes bypass emit and go to this
        // subscriber alone.
        source.subscribe(onNext)
        return {
            // onDispose runs only when this call actually removed the pair, so calling the same
            // unsubscribe twice cannot dispose twice.
            if (subscribers.remove(subscriber) && subscribers.isEmpty()) onDispose()
        }
    }

    fun emit(value: T) = subscribers.forEach { it.first(value) }

    fun onError(e: Throwable) = subscribers.forEach { it.second(e) }

    companion object {
        fun <T> create(source: ConfigSource<T>, onDispose: () -> Unit) = ConfigSubject(source, onDispose)
    }
}
