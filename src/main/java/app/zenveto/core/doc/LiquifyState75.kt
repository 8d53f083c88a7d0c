package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/** Asset ids of the Liquify source snapshot and of its offset field. */
@Serializable
data class LiquifyState75(val sourceAssetId: String, val fieldAssetId: String)
