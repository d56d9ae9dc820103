// Stand-in for the test-environment artifact (com.heytap.env.TestEnv, not available): the URL and signature key of the
// test cloud-config server, which the server replacement (CloudConfigServer, on 127.0.0.1) sets when it starts.
package com.heytap.env

import java.io.FileNotFoundException
import java.io.InputStream

object TestEnv {
    @Volatile
    private var url = ""

    @Volatile
    private var key = ""

    fun setCloudConfig(url: String, signatureKey: String) {
        this.url = url
        key = signatureKey
    }

    @JvmStatic
    fun cloudConfigUrl() = url

    @JvmStatic
    fun cloudConfigSignatureKey() = key

    @JvmStatic
    fun cloudConfigResource(name: String): InputStream =
        TestEnv::class.java.classLoader?.getResourceAsStream(name) ?: throw FileNotFoundException(name)
}
