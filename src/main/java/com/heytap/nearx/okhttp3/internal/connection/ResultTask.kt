/*
 * Defines a connection step run with a connection spec selector, a ping interval and a call, plus
 * two ready-made steps: one that does nothing and one that throws a given exception.
 */
package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.nearx.okhttp3.Call

import java.io.IOException

internal interface ResultTask {
  @Throws(IOException::class)
  fun execute(connectionSpecSelector: ConnectionSpecSelector, pingIntervalMillis: Int, call: Call)

  companion object {
    val EMPTY = object : ResultTask {
      override fun execute(connectionSpecSelector: ConnectionSpecSelector, pingIntervalMillis: Int, call: Call) {
        // do nothing
      }
    }

    fun withException(ex: Exception): ResultTask {
      return object : ResultTask {
        override fun execute(
            connectionSpecSelector: ConnectionSpecSelector,
            pingIntervalMillis: Int, call: Call
        ) {
          // Every execute call rethrows the same stored instance, and Kotlin lets a checked
          // exception pass without declaring it.
          throw ex
        }
      }
    }
  }
}
