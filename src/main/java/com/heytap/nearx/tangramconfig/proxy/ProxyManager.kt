/*
 * Builds dynamic proxies for service interfaces and routes each interface call through the
 * invocation handler to a cached ServiceMethod, passing the configCode captured at create time.
 * nextAdapter asks the registered interceptors, in insertion order, to build parameter handlers.
 * registerParsers and registerConfig fill the maps that configInfo reads, and configInfo stores
 * what it computes, so a parser registered after the first lookup for a class is no longer
 * consulted for it.
 */
package com.heytap.nearx.tangramconfig.proxy

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.ApiEnv
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.ConfigInfoProvider
import com.heytap.nearx.tangramconfig.api.ProxyMarker
import com.heytap.nearx.tangramconfig.anotation.HandlerFactory
import com.heytap.nearx.tangramconfig.convert.ProxyService
import com.heytap.nearx.tangramconfig.handler.ParameterHandler
import com.heytap.nearx.tangramconfig.util.ContextUtils

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal class ProxyManager(private val config: CloudConfigCtrl) :
        ConfigInfoProvider {

    private val serviceMethodCache = ConcurrentHashMap<Method, ServiceMethod<Any?>>()
    private val interceptors = CopyOnWriteArrayList<HandlerFactory>()
    private val parsers = ConcurrentHashMap<Class<*>, ConfigInfoProvider>()
    //存放了一些业务配置
    private val configInfos = ConcurrentHashMap<Class<*>, Pair<String, Int>>()
    /**
     * Built on first read of service, so ProxyService is only created once a marker interface is
     * requested or service is accessed.
     */
    private val lazyService = lazy { ProxyService(config, config.logger) }

    val service: ProxyService
        get() = lazyService.value


    fun <H> nextAdapter(
            method: Method,
            index: Int,
            type: Type,
            annotations: Array<Annotation>,
            annotation: Annotation
    ): ParameterHandler<H>? {
        // The first factory whose supports accepts the annotation wins, and null means no
        // interceptor handles it.
        val filter = interceptors.firstOrNull { it.supports(annotation) }
                ?: return null
        return filter.parseParameter(config, method, index, type, annotations, annotation)
    }

    fun <T> create(service: Class<T>, configCode: String? = null, version: Int = 1): T {
        ContextUtils.validateServiceInterface(service)
        // Interfaces extending ProxyMarker get no new proxy; the one shared ProxyService is
        // returned and cast to T.
        if (ProxyMarker::class.java.isAssignableFrom(service)) {
            @Suppress("UNCHECKED_CAST")
            return this.service as T
        }

        @Suppress("UNCHECKED_CAST")
        return Proxy.newProxyInstance(
                service.classLoader,
                arrayOf<Class<*>>(service),
                object : InvocationHandler {
                    private val emptyArgs: Array<Any?> = emptyArray()

                    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
                        // If the method is a method from Object then defer to normal invocation.
                        if (method.declaringClass == Any::class.java) {
                            // equals, hashCode and toString run against the handler object itself
                            // instead of going through a ServiceMethod.
                            return method.invoke(this, *(args ?: arrayOf()))
                        }
                        return loadServiceMethod(method).invoke(configCode, args ?: emptyArgs)
                    }
                }) as T
    }

    /**
     * Synchronized so that two threads hitting the same uncached method build and store only one
     * ServiceMethod; if FACTORY.create throws, nothing is cached and the next call tries again.
     */
    @Synchronized
    private fun loadServiceMethod(method: Method): ServiceMethod<*> {
        var result = serviceMethodCache[method]
        if (result == null) {
            result = ServiceMethod.FACTORY.create<Any?>(config, method)
            serviceMethodCache[method] = result
        }
        return result
    }

    fun registerParsers(
            parser: ConfigInfoProvider?,
            env: ApiEnv,
            logger: Logger,
            vararg targetClass: Class<*>
    ) {
        parser?.apply {
            targetClass.forEach {
                // 校验自定义解析器的 configCode
                val info = configInfo(it)
                if (info.first.isNullOrEmpty()) ContextUtils.reportError(
                        "custom configParser ${it.name} configCode must not be null or empty !!!",
                        env,
                        logger
                )
            }
        }
        // Only classes without a parser yet are collected, so the first registration per class
        // wins; a null parser is stored as NO_OP, which still blocks later parsers for that class.
        val list: MutableList<Class<*>> = mutableListOf()
        targetClass.forEach {
            if (parsers[it] == null) list.add(it)
        }
        list.forEach {
            parsers[it] = parser ?: ConfigInfoProvider.NO_OP
        }
    }

    fun addInterceptor(interceptor: HandlerFactory) {
        // Interceptors equal to one already in the list are skipped.
        if (!interceptors.contains(interceptor))
            interceptors.add(interceptor)
    }

    fun registerConfig(service: Class<*>, configCode: String, version: Int) {
        // The first registration wins, e.g. registering Foo with ("a", 1) and then ("b", 2) keeps
        // ("a", 1) and only logs.
        if (configInfos[service] == null) {
            configInfos[service] = Pair(configCode, version)
        } else {
            config.logger.debug("ProxyManager", "you have already registered $service, ${configInfos[service]}")
        }
    }
    //根据Class元数据信息
    override fun configInfo(target: Class<*>): Pair<String, Int> {
        return if (configInfos.containsKey(target)) configInfos[target]!!
        else {
            val parser = parsers[target] ?: ConfigInfoProvider.NO_OP
            // A null code becomes an empty string, and the pair is stored so that later calls read
            // it from configInfos.
            val result = parser.configInfo(target).let { Pair(it.first ?: "", it.second) }
            configInfos[target] = result
            result
        }
    }
}
