/*
 * Maps a lazy-list index to the caller's key for the preset at that position.
 */
package com.meldator.anan.ui.model

class ProviderPickerItemKey(
    private val key: (ExternalModelProviderPreset) -> Any,
    private val items: List<ExternalModelProviderPreset>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
