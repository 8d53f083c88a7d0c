/*
 * Tiling modes; the perspective renderer clips Inner and Horizon, not Full.
 */
package app.zenveto.studio.ui

enum class PerspectiveRepeat { Off, Inner, Horizon, Full }
