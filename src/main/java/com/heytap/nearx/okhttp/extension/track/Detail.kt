package com.heytap.nearx.okhttp.extension.track

/** "Class:message", plus " cause Class:message" when there is a cause. */
fun Throwable.detail(): String {
    val cause = cause ?: return "${javaClass.name}:$message"
    return "${javaClass.name}:$message cause ${cause.javaClass.name}:${cause.message}"
}
