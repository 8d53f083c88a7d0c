/*
 * Ordered steps of the first-run tutorial, stored by name.
 */
package app.zenveto.studio.ui

enum class FirstRunStage { Welcome, Appearance, Drawing, Complete }
