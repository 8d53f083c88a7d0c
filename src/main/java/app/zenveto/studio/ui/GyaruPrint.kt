/*
 * The two patterns the trim modifier can paint.
 */
package app.zenveto.studio.ui

enum class GyaruPrint {
    Zebra,
    Leopard,
}
