package app.zenveto.studio.ui

import androidx.compose.runtime.MutableState

// Small helpers for the outliner's search, query, expanded and hidden-only state,
// and for its visibility toggle.
private fun outlinerSearch(search: MutableState<Boolean>): Boolean = search.value
/**
 * Writing the MutableState recomposes composables that read it.
 */
private fun setOutlinerSearch(search: MutableState<Boolean>, value: Boolean) { search.value = value }
private fun outlinerQuery(query: MutableState<String>): String = query.value
private fun setOutlinerQuery(query: MutableState<String>, value: String) { query.value = value }
private fun outlinerExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value
private fun setOutlinerExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }
private fun outlinerHiddenOnly(hiddenOnly: MutableState<Boolean>): Boolean = hiddenOnly.value
private fun setOutlinerHiddenOnly(hiddenOnly: MutableState<Boolean>, value: Boolean) { hiddenOnly.value = value }

/**
 * Hands the callback the inverse of the given visibility and keeps no state, so a stale visible
 * value toggles the wrong way.
 */
private fun toggleOutlinerVisible(onVisible: (Boolean) -> Unit, visible: Boolean) =
    onVisible(!visible)
