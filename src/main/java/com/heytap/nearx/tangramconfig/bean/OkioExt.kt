/*
 * Kotlin-style names for Okio's File source and sink and buffering extensions.
 */
package com.heytap.nearx.tangramconfig.bean

import okio.buffer
import okio.sink
import okio.source
import java.io.File

fun File.toSource(): okio.Source = source()

/**
 * Okio's sink overwrites an existing file.
 */
fun File.toSink(): okio.Sink = sink()

fun okio.Source.toBuffered(): okio.BufferedSource = buffer()

fun okio.Sink.toBuffered(): okio.BufferedSink = buffer()
