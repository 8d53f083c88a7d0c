package app.zenveto.core.construct

/**
 * The width modes, each producing the complete width-related part of the
 * construction config (stations, fades, caps and join).
 * - Ribbon: uniform width, square caps, miter joins.
 * - Limb: full width at the start, thinner toward the end, rounded ends,
 *   rounded joins.
 * - Hair: swells early, then a long thin taper, fading in and out; pointed
 *   caps, rounded joins.
 * - Leaf: widest just before the centre, pinched to points at both ends;
 *   pointed caps.
 * - Tube: constant width through corners (round joins) + round caps.
 * - Flame: fairly wide at the start, widest early on (1.4), tapering to a
 *   point at the end (0.05) with a pointed end cap.
 */
enum class WidthPreset {
  Ribbon, Limb, Hair, Leaf, Tube, Flame;

  /**
   * Every branch sets all five width fields, so switching presets leaves nothing of the previous
   * one. Fields outside them are kept from spec.
   */
  fun apply(spec: ConstructionSpec): ConstructionSpec = when (this) {
    // No stations means uniform width. Ribbon differs from Tube only in its square caps and miter
    // join.
    Ribbon -> spec.copy(
      stations = emptyList(),
      taperStart = 0.0, taperEnd = 0.0,
      startCap = Cap.Square, endCap = Cap.Square,
      join = Join.Miter,
    )
    Limb -> spec.copy(
      stations = listOf(
        WidthStation(0.0, 1.0), WidthStation(0.65, 0.80), WidthStation(1.0, 0.50)),
      taperStart = 0.0, taperEnd = 0.10,
      startCap = Cap.Round, endCap = Cap.Round,
      join = Join.Round,
    )
    // The peak is at 0.30, and the fade at the end (0.45) is longer than the fade at the start
    // (0.12).
    Hair -> spec.copy(
      stations = listOf(
        WidthStation(0.0, 0.55), WidthStation(0.30, 1.0), WidthStation(1.0, 0.12)),
      taperStart = 0.12, taperEnd = 0.45,
      startCap = Cap.Point, endCap = Cap.Point,
      join = Join.Round,
    )
    // Widest at 0.45, tapering to 0 at both ends (pinched points).
    Leaf -> spec.copy(
      stations = listOf(
        WidthStation(0.0, 0.0), WidthStation(0.45, 1.4), WidthStation(1.0, 0.0)),
      taperStart = 0.0, taperEnd = 0.0,
      startCap = Cap.Point, endCap = Cap.Point,
      join = Join.Round,
    )
    Tube -> spec.copy(
      stations = emptyList(),
      taperStart = 0.0, taperEnd = 0.0,
      startCap = Cap.Round, endCap = Cap.Round,
      join = Join.Round,
    )
    // Station positions rise from 0 to 1. The 1.4 peak sits at 0.22, and only the end cap is
    // pointed.
    Flame -> spec.copy(
      stations = listOf(
        WidthStation(0.0, 0.75),
        WidthStation(0.22, 1.4),
        WidthStation(0.65, 0.6),
        WidthStation(1.0, 0.05)),
      taperStart = 0.0, taperEnd = 0.3,
      startCap = Cap.Round, endCap = Cap.Point,
      join = Join.Round,
    )
  }
}
