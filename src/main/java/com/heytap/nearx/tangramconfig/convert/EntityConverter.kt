/*
 * Converts a ConfigBean, whose values sit in string columns data1 to data100, into a value of the
 * requested Type. Scalar types (String, Short, Int, Long, Float, Double, Boolean) are parsed from
 * data1 alone. Any other class is built by reflection: a no-arg instance is created and each
 * FieldIndex-annotated field is filled from the column with that index. The companion factory
 * hands out this converter only when the input type is ConfigBean. Query maps keyed by entity
 * field names are rewritten to dataN keys through transformParams, and parse or reflection
 * failures become null or the unchanged map rather than exceptions.
 */
package com.heytap.nearx.tangramconfig.convert

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.Convertible
import com.heytap.nearx.tangramconfig.api.Converter
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.bean.ConfigBean
import com.heytap.nearx.tangramconfig.util.LogUtils
import java.lang.annotation.Annotation
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * type is cast to Class<*> in convertToObject and convertQuery, so a parameterized Type there
 * throws ClassCastException; both methods catch and log it.
 */
class EntityConverter<T>(private val type: Type, private val annotations: Array<Annotation>, private val options: CloudConfigCtrl) : Converter<ConfigBean, T>, Convertible {

    companion object {
        val typeToken = object : Converter.TypeToken() {

        }
        val factory = object : Converter.ConverterFactory() {

            // Claims only the ConfigBean input; for example (ConfigBean::class.java,
            // Int::class.java) yields an EntityConverter<Int> with empty annotations, while every
            // other input type defers to the base factory.
            override fun <In : Any?, Out : Any?> createConverter(ctrl: CloudConfigCtrl, type: Type, valueType: Type): Converter<In, Out>? {
                if (type == ConfigBean::class.java) {
                    return EntityConverter<Out>(valueType, arrayOf(), ctrl) as Converter<In, Out>
                }
                return super.createConverter(ctrl, type, valueType)
            }
        }
    }

    /**
     * Parses one column into a field's type. An unparseable number gives null, so the caller
     * leaves that field untouched. Boolean is true only for "true" in any letter case, so "1"
     * gives false.
     */
    private fun parseValue(value: String, type: Type): Any? {
        var result: Any? = null
        with(value) {
            return when (type) {
                String::class.java -> this
                Short::class.javaObjectType, Short::class.javaPrimitiveType -> {
                    this.toShortOrNull()
                }
                Int::class.javaObjectType, Int::class.javaPrimitiveType -> {
                    this.toIntOrNull()
                }
                Long::class.javaObjectType, Long::class.javaPrimitiveType -> {
                    this.toLongOrNull()
                }
                Float::class.javaObjectType, Float::class.javaPrimitiveType -> {
                    this.toFloatOrNull()
                }
                Double::class.javaObjectType, Double::class.javaPrimitiveType -> {
                    this.toDoubleOrNull()
                }
                Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> {
                    this.toBoolean()
                }
                else -> {
                    // result is never assigned, so fields of any type not listed above are never
                    // set from the config.
                    result
                }
            }
        }

    }

    /**
     * Builds the entity reflectively. newInstance needs an accessible no-arg constructor,
     * otherwise it throws and the method logs and returns null.
     */
    private fun convertToObject(config: ConfigBean): T? {
        try {
            val result: Any = (this.type as Class<*>).newInstance() ?: return null
            (this.type as Class<*>).declaredFields.forEach {
                val annotation = it.getAnnotation(FieldIndex::class.java)
                if (annotation != null) {
                    // Example: a field with FieldIndex(3) of type Int and data3 = "8080" gets
                    // 8080. If data3 is "abc", parsing yields null and the field is skipped. An
                    // index outside 1..100 also maps to null.
                    val field = when (annotation.index) {
                        1 -> config.data1
                        2 -> config.data2
                        3 -> config.data3
                        4 -> config.data4
                        5 -> config.data5
                        6 -> config.data6
                        7 -> config.data7
                        8 -> config.data8
                        9 -> config.data9
                        10 -> config.data10
                        11 -> config.data11
                        12 -> config.data12
                        13 -> config.data13
                        14 -> config.data14
                        15 -> config.data15
                        16 -> config.data16
                        17 -> config.data17
                        18 -> config.data18
                        19 -> config.data19
                        20 -> config.data20
                        21 -> config.data21
                        22 -> config.data22
                        23 -> config.data23
                        24 -> config.data24
                        25 -> config.data25
                        26 -> config.data26
                        27 -> config.data27
                        28 -> config.data28
                        29 -> config.data29
                        30 -> config.data30
                        31 -> config.data31
                        32 -> config.data32
                        33 -> config.data33
                        34 -> config.data34
                        35 -> config.data35
                        36 -> config.data36
                        37 -> config.data37
                        38 -> config.data38
                        39 -> config.data39
                        40 -> config.data40
                        41 -> config.data41
                        42 -> config.data42
                        43 -> config.data43
                        44 -> config.data44
                        45 -> config.data45
                        46 -> config.data46
                        47 -> config.data47
                        48 -> config.data48
                        49 -> config.data49
                        50 -> config.data50
                        51 -> config.data51
                        52 -> config.data52
                        53 -> config.data53
                        54 -> config.data54
                        55 -> config.data55
                        56 -> config.data56
                        57 -> config.data57
                        58 -> config.data58
                        59 -> config.data59
                        60 -> config.data60
                        61 -> config.data61
                        62 -> config.data62
                        63 -> config.data63
                        64 -> config.data64
                        65 -> config.data65
                        66 -> config.data66
                        67 -> config.data67
                        68 -> config.data68
                        69 -> config.data69
                        70 -> config.data70
                        71 -> config.data71
                        72 -> config.data72
                        73 -> config.data73
                        74 -> config.data74
                        75 -> config.data75
                        76 -> config.data76
                        77 -> config.data77
                        78 -> config.data78
                        79 -> config.data79
                        80 -> config.data80
                        81 -> config.data81
                        82 -> config.data82
                        83 -> config.data83
                        84 -> config.data84
                        85 -> config.data85
                        86 -> config.data86
                        87 -> config.data87
                        88 -> config.data88
                        89 -> config.data89
                        90 -> config.data90
                        91 -> config.data91
                        92 -> config.data92
                        93 -> config.data93
                        94 -> config.data94
                        95 -> config.data95
                        96 -> config.data96
                        97 -> config.data97
                        98 -> config.data98
                        99 -> config.data99
                        100 -> config.data100
                        else -> null
                    }?.let { value -> parseValue(value, it.type) }
                    // The null check keeps a missing or unparseable value from overwriting the
                    // field's default.
                    if (null != field) {
                        // Lifts access checks so private fields can be set.
                        it.isAccessible = true
                        it.set(result, field)
                    }
                }
            }

            // T is erased, so this cast does not check the instance against type at runtime.
            return result as? T
        } catch (e: Exception) {
            // Any reflection failure lands here and falls through to the null return.
            LogUtils.debug("EntityConverterImpl", e.message ?: "convertToObjError", e)
        }
        return null
    }

    /**
     * Scalars read data1 only. For example, type Long with data1 "42" gives 42L, while "4.2" gives
     * null. Every other type goes through field-by-field mapping.
     */
    override fun convert(config: ConfigBean): T? {
        val result: Any? = when (type) {
            String::class.java -> {
                config.data1
            }
            Short::class.javaObjectType, Short::class.javaPrimitiveType -> {
                config.data1.toShortOrNull()
            }
            Int::class.javaObjectType, Int::class.javaPrimitiveType -> {
                config.data1.toIntOrNull()
            }
            Long::class.javaObjectType, Long::class.javaPrimitiveType -> {
                config.data1.toLongOrNull()
            }
            Float::class.javaObjectType, Float::class.javaPrimitiveType -> {
                config.data1.toFloatOrNull()
            }
            Double::class.javaObjectType, Double::class.javaPrimitiveType -> {
                config.data1.toDoubleOrNull()
            }
            Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> {
                // Same rule as parseValue: anything other than "true" in any letter case yields
                // false.
                config.data1.toBoolean()
            }
            else -> {
                convertToObject(config)
            }
        }
        return result as? T

    }

    // Maps entity field names to their "dataN" column keys using FieldIndex.
    fun convertQuery(map: Map<String, String>): Map<String, String> {
        return try {
            // Primitives, Number subclasses (boxed Integer included), boxed Boolean and String
            // pass through unchanged, since convert reads them from data1 regardless of the query
            // keys.
            if (!(this.type as Class<*>).isPrimitive && !Number::class.java.isAssignableFrom(this.type) &&
                this.type != Boolean::class.javaObjectType && this.type != String::class.java) {
                val result = ConcurrentHashMap<String, String>()
                // Keys that match no declared field, or match a field without FieldIndex, are
                // dropped. Example: {"port" to "8080", "x" to "y"}, with port annotated
                // FieldIndex(3), becomes {"data3" to "8080"}.
                this.type.declaredFields.filter {
                    map.containsKey(it.name)
                }.forEach {
                    val queryItem = it.getAnnotation(FieldIndex::class.java)
                    if (queryItem != null) {
                        // If two fields share an index, the one processed last overwrites the
                        // other. The order of declaredFields is not specified by reflection.
                        result["data${queryItem.index}"] = map[it.name].toString()

                    }
                }
                result
            } else {
                map
            }
        } catch (e: Exception) {
            LogUtils.debug("EntityConverterImpl", e.message ?: "convertQueryError", e)
            // On failure, such as a non-Class type, the caller gets the original map back
            // untranslated.
            map
        }
    }

    /**
     * Delegates to convertQuery. params itself is not modified. In the pass-through cases the same
     * map instance is returned, otherwise a new map.
     */
    override fun transformParams(params: MutableMap<String, String>): Map<String, String> {
        return convertQuery(params)
    }
}
