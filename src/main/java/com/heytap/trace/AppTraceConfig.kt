package com.heytap.trace

/**
 * The app's trace options: on/off, the cloud config code of the sampling setting, and where spans go.
 */
class AppTraceConfig(
    private val enable: Boolean = false,
    private val configCode: String? = "AppTraceConfig",
    val uploader: ((TraceSpan) -> Unit)? = null
) {
    fun isTraceEnabled(): Boolean = enable

    fun getConfigCode(): String? = configCode

    override fun toString() = "AppTraceConfig(enable=$enable, configCode=$configCode)"
}
