/*
 * Chooses whether a path cut trims a tapped piece or extends an endpoint.
 */
package app.zenveto.studio.ui

enum class PathCutMode { Trim, Extend }
