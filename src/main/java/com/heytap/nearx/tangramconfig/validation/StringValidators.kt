package com.heytap.nearx.tangramconfig.validation

object StringValidators {
    fun interface Validator {
        fun isValid(value: String): Boolean
    }

    /**
     * Only the scheme prefix is checked, and case-sensitively.
     */
    private val urlValidator = Validator { it.startsWith("http://") || it.startsWith("https://") }

    /** Accepts a non-empty http(s) URL. */
    fun validator(): Validator = urlValidator
}
