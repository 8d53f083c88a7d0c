/*
 * Declares three selection options, Colour, Resize and Clear, visible only inside this module.
 */
package app.zenveto.studio.ui

internal enum class SelectionOptions { Colour, Resize, Clear }
