/*
 * Backend in use after a model loads, parsed from the native layer's string.
 */
package com.meldator.anan.model

/** Active llama.cpp backend after load. */
enum class ActiveInferenceBackend {
    NONE,
    CPU,
    GPU;

    companion object {
        /**
         * Only the exact lowercase "gpu" or "cpu" match; anything else maps to NONE.
         */
        fun fromNative(value: String): ActiveInferenceBackend = when (value) {
            "gpu" -> GPU
            "cpu" -> CPU
            else -> NONE
        }
    }
}
