package app.zenveto.core.anim

import kotlinx.serialization.Serializable

/**
 * EFFET DE MOUVEMENT = abstraction de haut niveau au-dessus des keyframes, façon After Effects
 * ("Wriggle / Wiggler").
 *
 * Un MotionEffect se lance sur UNE cible (position x/y) et définit une architecture de mouvement
 * (« l'ADN » de l'objet : drapeau qui flotte, feuille qui tombe, papier…) via `preset`.
 * `bakedTrackIds` mémorise les pistes générées pour pouvoir les effacer proprement à la
 * suppression de l'effet.
 */
@Serializable
data class MotionEffect(
    val id: String,
    /** Id du Layer animé. */
    val targetId: String,
    /** Délai avant le début du mouvement. */
    val startUs: Long = 0,
    /** Durée couverte par cet effet. */
    val durationUs: Long = 2_000_000,

    // ── Vecteur de lancement ──────────────────────────────────────────────────────────────────
    /** Composante horizontale de la vitesse initiale. */
    val velocityX: Double = 0.0,
    /** Composante verticale de la vitesse initiale. */
    val velocityY: Double = 0.0,

    // ── Paramètres physiques ──────────────────────────────────────────────────────────────────
    /** Gravité. */
    val gravity: Double = 480.0,
    /** Vent constant (sans la rafale périodique, voir gustAmplitude). */
    val windX: Double = 0.0,
    val windY: Double = 0.0,
    /** Frottement. 0 = pas de frottement. */
    val drag: Double = 0.0,
    /** Amplitude de la rafale de vent périodique. */
    val gustAmplitude: Double = 0.0,
    /** Fréquence de la rafale, en Hz. */
    val gustHz: Double = 0.5,
    /** Phase de la rafale. */
    val gustPhase: Double = 0.0,

    /** Désactivé = ignoré (gardé pour ne pas perdre la config). */
    val enabled: Boolean = true,

    // ── Préréglage / motion de base ───────────────────────────────────────────────────────────
    /** Motion de départ de l'effet. */
    val preset: MotionPreset = MotionPreset.Forces,

    // ── Paramètres d'oscillation ──────────────────────────────────────────────────────────────
    /** Amplitude max. */
    val amplitude: Double = 40.0,
    /** Fréquence en Hz. */
    val frequency: Double = 1.0,
    /** Amortissement de l'oscillation. */
    val damping: Double = 3.0,

    // ── Collision au sol ──────────────────────────────────────────────────────────────────────
    /** null = pas de collision. */
    val floor: FloorContact? = null,

    /**
     * Ids des KeyframeTrack générées par le dernier bake, afin de pouvoir effacer les anciennes
     * pistes de CET effet avant d'en générer de nouvelles.
     */
    val bakedTrackIds: List<String> = emptyList(),
)
