/*
 * Groups a scope and title with an ordered list of command strings.
 */
package app.zenveto.core.doc

data class Suite3DToolGroup(val scope: String, val title: String, val commands: List<String>)
