/*
 * Three health states, with UNTESTED declared first so its ordinal is zero.
 */
package com.meldator.anan.ui.model

enum class ModelConnectionHealth {
    UNTESTED,
    SUCCESS,
    FAILURE
}
