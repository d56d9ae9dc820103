/*
 * Wraps each call's request and response bodies in speed-limiting bodies when the client has speed
 * limiting enabled, and otherwise passes the request straight through. Both wrappers take their
 * detector and manager from the client's speed dispatcher.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.nearx.okhttp.extension.speed.SpeedLimitRequestBody
import com.heytap.nearx.okhttp.extension.speed.SpeedLimitResponseBody
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Response

class SpecialLimitStub(private val client: OkHttpClient) : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    // The flag is read on every call, so changing it on the client affects later requests without
    // rebuilding this interceptor.
    if (!client.enableSpeedLimit()) {
      return chain.proceed(chain.request())
    }

    var request = chain.request()
    // Only requests that carry a body are wrapped. A bodiless GET goes out unchanged, but its
    // response body is still wrapped below.
    request.body()?.let {
      request = request.newBuilder().method(
          request.method(),
          SpeedLimitRequestBody(
              requestBody = it,
              speedDetector = client.getSpeedDispatcher().speedDetector,
              speedManager = client.getSpeedDispatcher().speedManager
          )
      ).build() ?: request
    }

    var response = chain.proceed(request)
    // Wrapping after proceed means limiting applies while the caller reads the response body.
    response.body?.let {
      response = response.newBuilder()
          .body(
              SpeedLimitResponseBody(
                  responseBody = it,
                  speedDetector = client.getSpeedDispatcher().speedDetector,
                  speedManager = client.getSpeedDispatcher().speedManager
              )
          )
          .build() ?: response
    }

    return response
  }
}
