package app.zenveto.core.learn

import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Blend
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.Keyframe
import app.zenveto.core.anim.KeyframeTrack
import app.zenveto.core.path.IdGen

/** Builds the keyframe tracks unlocked at each motion lab stage. */
object MotionLabTracks {
    /**
     * A track appears only if its target name is mapped and the stage has reached its gate, so
     * later stages keep every earlier track. Every track ends at 8_000_000.
     */
    fun build(ids: IdGen, targets: Map<String, String>, stage: Int): List<KeyframeTrack> = buildList {
        // Stage 6: the rig opens with an authored anticipation, settle and hold.
        add(targets, stage, ids, 6, "rig", AnimProperty.Rotation, Blend.Add,
            0L to 0.0, 600_000L to -0.1, 1_000_000L to 0.06, 1_600_000L to 0.0, 8_000_000L to 0.0)

        // Stage 7: the wings swing and come to rest at identity.
        add(targets, stage, ids, 7, "leftWing", AnimProperty.Rotation, Blend.Add,
            0L to 0.0, 1_500_000L to -0.30, 2_300_000L to 0.20, 3_100_000L to -0.18,
            5_000_000L to 0.0, 8_000_000L to 0.0)
        // The opposite body shares the peak but uses a different waveform.
        add(targets, stage, ids, 7, "rightWing", AnimProperty.Rotation, Blend.Add,
            0L to 0.0, 200_000L to 0.0, 1_700_000L to 0.30, 2_500_000L to -0.20,
            3_300_000L to 0.18, 5_200_000L to 0.0, 8_000_000L to 0.0)

        // Stage 8: layers use contrasting distances and the same cycle length.
        add(targets, stage, ids, 8, "farPlanet", AnimProperty.PositionX, Blend.Add,
            0L to 0.0, 4_000_000L to -18.0, 8_000_000L to -36.0)
        // Over the same span the near layer moves -96 and the far layer -36, about 2.7 times as
        // far.
        add(targets, stage, ids, 8, "nearPlanet", AnimProperty.PositionX, Blend.Add,
            0L to 0.0, 4_000_000L to -48.0, 8_000_000L to -96.0)

        // Stage 10: the fill color layer replaces the base result.
        add(targets, stage, ids, 10, "core", AnimProperty.FillColor, Blend.Replace,
            0L to 0xFF6CEBFFL.toDouble(), 4_000_000L to 0xFFB98CFFL.toDouble(),
            6_000_000L to 0xFFFFCE78L.toDouble(), 8_000_000L to 0xFFFFCE78L.toDouble())
    }

    private fun MutableList<KeyframeTrack>.add(targets: Map<String, String>, stage: Int, ids: IdGen,
                                                gate: Int, name: String, property: AnimProperty,
                                                blend: Blend = Blend.Add,
                                                vararg samples: Pair<Long, Double>) {
        // Names missing from targets are skipped without error.
        val target = targets[name] ?: return
        // An id is drawn only when a track is added, so skipped tracks consume no id. Every
        // keyframe uses EASE_IN_OUT.
        if (stage >= gate) add(KeyframeTrack(ids.id("track"), target, property,
            samples.map { Keyframe(it.first, it.second, Easing.EASE_IN_OUT) }, blend))
    }
}
