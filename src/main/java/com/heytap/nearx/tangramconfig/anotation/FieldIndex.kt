package com.heytap.nearx.tangramconfig.anotation

/** Maps an entity field to the column "data<index>" of a type-1 config row. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldIndex(val index: Int)
