/*
 * Runtime-visible parameter annotation carrying a field name, by default "countryCode".
 */
package com.heytap.nearx.tangramconfig.annotation

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class CountryCode(val fieldName: String = "countryCode")
