/*
 * Fills a request's country-code parameter from a method argument annotated with @CountryCode. The
 * factory makes one handler per annotated parameter and rejects parameter types that contain type
 * variables or wildcards. When the handler is applied, it takes the argument's string form. If
 * that is null or empty, it uses a default worked out once: the controller's region code, or else
 * the first non-empty value from a fixed chain of system properties and finally the locale
 * country. The result is uppercased, "OC" is rewritten to "CN", and it goes into the query map and
 * the params.
 */
package com.heytap.nearx.tangramconfig.convert

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.SystemRegionHost
import com.heytap.nearx.tangramconfig.annotation.CountryCode
import com.heytap.nearx.tangramconfig.anotation.HandlerFactory
import com.heytap.nearx.tangramconfig.bean.QueryParams
import com.heytap.nearx.tangramconfig.env.SystemProperties
import com.heytap.nearx.tangramconfig.handler.ParameterHandler
import com.heytap.nearx.tangramconfig.util.hasUnresolvableType
import com.heytap.nearx.tangramconfig.util.parameterError
import java.lang.reflect.Method
import java.lang.reflect.Type

internal class CountryCodeHandler<T>(
    private val config: CloudConfigCtrl,
    private val method: Method, private val parameterIndex: Int, private val fieldName: String
) : ParameterHandler<T>() {

    /**
     * Lazy, so the property lookups run only on the first apply that needs a default, and the
     * result is cached for this handler's lifetime.
     */
    private val defaultCountryCode by lazy {
        config.regionCode.takeIf { it.isNotEmpty() } ?: resolveCountryCode(
            config.context,
            config.logger
        )
    }

    override fun apply(params: QueryParams, value: T?) {
        // E.g. argument "oc" gives "CN"; argument null with default "in" gives "IN"; if every
        // source is empty the empty string is written.
        val countryCode = (value?.toString()?.takeIf { it.isNotEmpty() } ?: defaultCountryCode)
            .uppercase().run {
            if (this == "OC") "CN" else this
        }
        // Stored under the field name taken from the annotation, and also put in params under the
        // fixed key "countryCode".
        params.queryMap[fieldName] = countryCode
        params.putParam("countryCode", countryCode)
        // Copies the params' own areaHost into its param map, next to the country code.
        params.putParam("areaHost", params.areaHost)
    }

    companion object CountryCodeResolver {

        val factory: HandlerFactory = object : HandlerFactory {
            // Claims only @CountryCode annotations; parseParameter is reached for those.
            override fun supports(annotation: Annotation): Boolean = annotation is CountryCode
            override fun <T> parseParameter(
                config: CloudConfigCtrl,
                method: Method,
                index: Int,
                type: Type,
                annotations: Array<out Annotation>,
                annotation: Annotation
            ): ParameterHandler<T>? {
                // Type check runs before the annotation check, so an unresolvable type fails even
                // when the annotation matches.
                if (type.hasUnresolvableType()) {
                    throw parameterError(
                        method, index,
                        "Parameter type must not include a type variable or wildcard: %s", type
                    )
                }
                if (annotation is CountryCode) {
                    return CountryCodeHandler<T>(config, method, index, annotation.fieldName)
                }
                // Reached only if the annotation is not a CountryCode, in which case the parameter
                // is rejected with an error.
                throw parameterError(
                    method, index,
                    "Parameter <areaHost> must not be null or empty", type
                )
            }
        }

        @JvmStatic
        fun resolveCountryCode(context: Context, logger: Logger?): String {
            try {
                // Both region properties share one try, so an exception on the first skips the
                // second.
                SystemProperties.get("persist.sys.oplus.region", "").let {
                    if (it.isNotEmpty()) {
                        logger?.verbose("DynamicAreaHost", "==== getOplusCountryCode【$it】 from UserRegionCode")
                        return it
                    }
                }

                SystemProperties.get("persist.sys.oppo.region", "").let {
                    if (it.isNotEmpty()) {
                        logger?.verbose("DynamicAreaHost", "==== getOplusCountryCode【$it】 from UserRegionCode")
                        return it
                    }
                }
            } catch (e: Exception) {
                logger?.error("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }

            try {
                // Property name comes from SystemRegionHost rather than a literal.
                SystemProperties.get(SystemRegionHost.regionProperty, "").let {
                    if (!it.isNullOrEmpty()) {
                        logger?.verbose("DynamicAreaHost", "==== getCountryCode【$it】 from UserRegionCode")
                        return it
                    }
                }
            } catch (e: Exception) {
                logger?.error("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }

            try {
                // Fallbacks from here on log under the track-region message instead of the
                // user-region one.
                SystemProperties.get("ro.oplus.pipeline.region", "").let {
                    if (it.isNotEmpty()) {
                        logger?.verbose("DynamicAreaHost", "==== getPICountryCode【$it】 from TrackRegionCode")
                        return it
                    }
                }
            } catch (e: Exception) {
                logger?.error("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
            }

            try {
                SystemProperties.get(SystemRegionHost.regionMarkProperty, "").let {
                    if (!it.isNullOrEmpty()) {
                        logger?.verbose("DynamicAreaHost", "==== getCountryCode【$it】 from TrackRegionCode")
                        return it
                    }
                }
            } catch (e: Exception) {
                logger?.error("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
            }

            try {
                // Two region-mark properties share one try; an exception on the first skips the
                // second.
                SystemProperties.get("ro.vendor.oplus.regionmark", "").let {
                    if (!it.isNullOrEmpty()) {
                        logger?.verbose("DynamicAreaHost", "==== getCountryCode【$it】 from TrackRegionCode")
                        return it
                    }
                }

                SystemProperties.get("ro.boot.regionmark", "").let {
                    if (!it.isNullOrEmpty()) {
                        logger?.verbose("DynamicAreaHost", "==== getCountryCode【$it】 from TrackRegionCode")
                        return it
                    }
                }
            } catch (e: Exception) {
                logger?.error("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
            }

            try {
                // Last source: the country of the context's current configuration locale.
                context.resources.configuration.locale.country.let {
                    if (!it.isNullOrEmpty()) {
                        logger?.verbose("DynamicAreaHost", "==== getCountryCode【$it】 from SettingRegionCode")
                        return it
                    }
                }
            } catch (e: Exception) {
                logger?.error("DynamicAreaHost", e.message ?: "getSettingRegionError", e)
            }
            return ""
        }
    }
}
