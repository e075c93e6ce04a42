package com.meldator.anan.model

/** Preferred inference backend. */
enum class InferenceBackendPreference {
    /**
     * The backend actually used after load is reported by ActiveInferenceBackend.
     */
    AUTO,
    /** Force CPU only */
    CPU,
    /** Force GPU */
    GPU
}
