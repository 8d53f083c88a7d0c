/*
 * Five panel values, None among them, carrying no data of their own.
 */
package app.zenveto.studio.ui

enum class Panel { None, Tool, Layers, Menu, Tools }
