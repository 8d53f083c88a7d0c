package app.zenveto.studio.ui

/** The area a drag on empty canvas selects with: a box, or a free lasso. */
enum class SelectShape { Box, Lasso }
