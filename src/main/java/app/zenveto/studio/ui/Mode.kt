/*
 * Three values with no fields; ordinal order is Create, Edit, Animate.
 */
package app.zenveto.studio.ui

enum class Mode { Create, Edit, Animate }
