/*
 * Small helpers for the config SDK: thread and network checks, reflection checks on service
 * interfaces and their types, error construction naming the offending method, error reporting that
 * depends on the environment, and an MD5 hex digest. The reflection helpers work together:
 * validateServiceInterface accepts only non-generic interfaces, hasUnresolvableType walks a type,
 * and methodError and parameterError build IllegalArgumentExceptions that name the declaring class
 * and method.
 */
package com.heytap.nearx.tangramconfig.util

import android.content.Context
import android.os.Looper
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.ApiEnv
import com.heytap.nearx.tangramconfig.network.NetworkUtil
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.MessageDigest

object ContextUtils {
    fun applicationContext(context: Context): Context? = context.applicationContext

    /**
     * A thread without a looper gets null from myLooper and so returns false.
     */
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun isNetworkAvailable(context: Context): Boolean = try {
        // Any exception while querying connectivity counts as no network.
        NetworkUtil.networkType(context) != "UNKNOWN"
    } catch (e: Exception) {
        false
    }

    /**
     * Example: the message "bad %s" with the argument "x" on Api.get becomes "bad x", followed by
     * a new line "    for method Api.get".
     */
    fun methodError(method: Method, cause: Throwable?, msg: String, vararg args: Any?): RuntimeException =
        IllegalArgumentException(
            String.format(msg, *args) + "\n    for method " + method.declaringClass.simpleName + "." + method.name, cause
        )

    /**
     * A plain class resolves, and a parameterized type resolves only if every type argument does.
     * Type variables, wildcards and any other Type count as unresolvable. For example,
     * List<String> passes, while List<T> and List<?> do not.
     */
    fun hasUnresolvableType(type: Type?): Boolean = when (type) {
        is Class<*> -> false
        is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
        is GenericArrayType -> hasUnresolvableType(type.genericComponentType)
        else -> true
    }

    fun validateServiceInterface(service: Class<*>) {
        require(service.isInterface) { "API declarations must be interfaces." }
        require(service.typeParameters.isEmpty()) { "Type parameters are unsupported on ${service.name}" }
    }

    /** A wrong set-up fails fast in a debug environment and is only logged in release. */
    fun reportError(msg: String, env: ApiEnv, logger: Logger) {
        if (env.isDebug()) throw IllegalArgumentException(msg)
        logger.error("CloudConfig", msg)
    }

    /**
     * Produces two lowercase hex digits per byte, 32 characters in all, from the string's UTF-8
     * bytes.
     */
    fun hash(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}

fun Type.hasUnresolvableType(): Boolean = ContextUtils.hasUnresolvableType(this)

/**
 * The index is zero-based but the message shows it one-based, so index 0 reads "parameter #1".
 */
fun parameterError(method: Method, index: Int, msg: String, vararg args: Any?): RuntimeException =
    ContextUtils.methodError(method, null, "$msg (parameter #${index + 1})", *args)
