/*
 * Server environments and a check that tells test ones from release.
 */
package com.heytap.httpdns.env

enum class ServerEnv { RELEASE, TEST, DEV }

/**
 * TEST and DEV both count as test.
 */
fun isTestEnv(env: ServerEnv) = env != ServerEnv.RELEASE
