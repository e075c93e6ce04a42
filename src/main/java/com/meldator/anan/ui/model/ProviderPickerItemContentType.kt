/*
 * Maps a lazy-list index to the content type the supplied function returns for that preset.
 */
package com.meldator.anan.ui.model

class ProviderPickerItemContentType(
    private val contentType: (ExternalModelProviderPreset) -> Any?,
    private val items: List<ExternalModelProviderPreset>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
