/*
 * Lists three price kinds as constants: FREE, ACTION and PAID.
 */
package com.welrovik.ultralabtools.models

enum class Price {
    FREE,
    ACTION,
    PAID
}
