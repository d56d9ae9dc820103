package com.heytap.nearx.tangramconfig.reactive

/** The stream a config service method returns; subscribe() gives back a function that unsubscribes. */
abstract class Observable<T> {
    abstract fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit): () -> Unit

    fun subscribe(onNext: (T) -> Unit): () -> Unit = subscribe(onNext) {}

    fun observeOn(scheduler: Scheduler): Observable<T> = from { next, error ->
        subscribe({ value -> scheduler.schedule { next(value) } }, { e -> scheduler.schedule { error(e) } })
    }

    /** Null results are dropped. */
    fun <R> map(transform: (T) -> R?): Observable<R> = from { next, error ->
        subscribe({ value ->
            val result = try {
                transform(value)
            } catch (e: Exception) {
                error(e)
                null
            }
            if (result != null) next(result)
        }, error)
    }

    private fun <R> from(block: ((R) -> Unit, (Throwable) -> Unit) -> () -> Unit) = object : Observable<R>() {
        override fun subscribe(onNext: (R) -> Unit, onError: (Throwable) -> Unit) = block(onNext, onError)
    }
}

fun interface Scheduler {
    fun schedule(block: () -> Unit)
}

interface ConfigObserver {
    fun onError(e: Throwable)
}

/** Called on every subscription; may push values with the given callback. */
abstract class ConfigSource<T> {
    abstract fun subscribe(callback: (T) -> Unit)
}
