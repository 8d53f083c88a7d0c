/*
 * Two-valued selector telling an incoming handle from an outgoing one.
 */
package app.zenveto.core.path

enum class HandleSide { In, Out }
