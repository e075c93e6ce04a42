/*
 * Every preset maps to null, so all provider items share one content type.
 */
package com.meldator.anan.ui.model

// Default content type for provider items: none.
object ProviderPickerNullContentType : (ExternalModelProviderPreset) -> Nothing? {
    override fun invoke(
        item: ExternalModelProviderPreset
    ) =
        null
}
