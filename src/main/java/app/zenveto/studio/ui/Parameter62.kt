/*
 * Declares a private enum of sixteen parameter categories, from Colour to Sound.
 */
package app.zenveto.studio.ui

/**
 * Ordinals follow declaration order, so reordering entries changes each ordinal.
 */
private enum class Parameter62 { Colour, Move, Size, Rotate, Center, Shear, Point, Handles, Construction, Motion, Physics, Routes, Weather, Keys, Frames, Sound }
