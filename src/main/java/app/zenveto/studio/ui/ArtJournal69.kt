/*
 * Draws the journal-styled home screen in Compose: a greeting hero, an animated pastel backdrop, a
 * row of workspace tabs and a star-shaped add button. The hero and tabs read EditorViewModel state
 * (welcomeStyle69, homeSpace68, homeMotion68), and a tab click writes homeSpace68, so the
 * selection redraws. Each animated piece runs its own infinite transition, and its motion flag
 * pins the drawing to a fixed phase rather than stopping the transition. Visible text comes from
 * starText in three language variants, and sizes step down by the width that BoxWithConstraints
 * reports.
 */
package app.zenveto.studio.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.HomeWorkspace
import app.zenveto.studio.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Display face from a bundled font resource, used for the hero greeting and for tab labels at 65dp
 * wide or more.
 */
val JournalDisplay69 = FontFamily(Font(R.font.knewave_regular))

/**
 * Script face used only for the hero's tagline.
 */
val JournalScript69 = FontFamily(Font(R.font.caveat_variable))

/** Ink colour for journal text; lighter on the dark journal. */
val JournalInk69: Color
    /**
     * Reads LocalJournalDark69 during composition, so this getter works only inside a composable.
     */
    @Composable get() = if (LocalJournalDark69.current) Color(0xFFE1D1EB) else Color(0xFF6C6080)

/** Picks one of four greetings from the visit count. */
fun journalGreeting69(visit: Int, lang: String): String = when (visit.coerceAtLeast(0) % 4) {
    // coerceAtLeast(0) sends negative counts to this case, because Kotlin's % can return a
    // negative value; for example, visit 6 gives 6 % 4 = 2, the "fresh ideas" greeting.
    0 -> starText(lang, "Welcome back!", "Bon retour !", "¡Qué alegría verte!")
    1 -> starText(lang, "Hey, hello!", "Coucou !", "¡Hola, hola!")
    2 -> starText(lang, "Hello, fresh ideas!", "Place aux idées !", "¡Llegan nuevas ideas!")
    else -> starText(lang, "Good to see you!", "Ravi de te revoir !", "¡Qué bueno verte!")
}

/**
 * Stacks the greeting chosen by vm.welcomeStyle69 above a fixed tagline, both centred, and picks
 * the greeting size from the available width.
 */
@Composable
fun JournalHero69(vm: EditorViewModel, lang: String) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 680dp the display font steps down.
        val wide = maxWidth >= 680.dp
        Column(
            Modifier.fillMaxWidth().padding(top = 32.dp, bottom = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // welcomeStyle69 serves as the visit count, so changing it in the view model changes
            // the greeting.
            val greeting = journalGreeting69(vm.welcomeStyle69, lang)
            // lineHeight stays 44.sp at both font sizes, so a wrapped greeting keeps the same
            // spacing.
            Text(
                greeting,
                color = JournalInk69,
                fontFamily = JournalDisplay69,
                fontSize = if (wide) 44.sp else 32.sp,
                lineHeight = 44.sp,
                textAlign = TextAlign.Center
            )
            // The no-break space keeps the French question mark on the same line as the word
            // before it.
            Text(
                starText(lang, "ready to be creative?", "prête à créer\u00a0?", "¿lista para crear?"),
                color = Color(0xFFCF7869), fontFamily = JournalScript69,
                fontSize = 28.sp, textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * palette picks one of six three-colour sets, and any value outside 1..5 gets the default set. The
 * canvas draws folded bands in the top-left and bottom-right corners, then sixteen outlined stars
 * that drift with the phase.
 */
@Composable
fun JournalBackdrop69(palette: Int, motion: Boolean, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "flowing journal")
    // phase runs linearly from 0 to 2π over 24 seconds and restarts, so the sin and cos motion
    // below loops without a visible jump.
    val phase by transition.animateFloat(
        0f, 6.2831855f, infiniteRepeatable(tween(24_000, easing = LinearEasing)),
        label = "wave phase"
    )
    Canvas(modifier) {
        // With motion off, t is 0 and the picture holds still, even though the transition keeps
        // running.
        val t = if (motion) phase else 0f
        val colors = when (palette) {
            1 -> listOf(Color(0xFFBDE6DA), Color(0xFFB1C9EC), Color(0xFFDAD0EF))
            2 -> listOf(Color(0xFFF5BDD2), Color(0xFFD4B6EA), Color(0xFFFFD5CA))
            3 -> listOf(Color(0xFF9DCBEE), Color(0xFFAAA7E7), Color(0xFFD0BBF0))
            4 -> listOf(Color(0xFFF9DA8C), Color(0xFFF3B195), Color(0xFFE7BCBD))
            5 -> listOf(Color(0xFFB9DBB6), Color(0xFF9FD5CE), Color(0xFFE2D2A3))
            else -> listOf(Color(0xFFFFC59B), Color(0xFFF5A5A2), Color(0xFFC6ABDF))
        }

        // Folded translucent bands in two opposite corners.
        listOf(0, 1).forEach { corner ->
            repeat(3) { layer ->
                val w = size.width
                val h = size.height
                // Each layer reaches further in: 0.09h, 0.142h, then 0.194h. At alpha 0.24 the
                // overlapping bands darken toward the corner.
                val depth = (0.09f + layer * 0.052f) * h
                // Amplitude is 1.2% of the height, and the 0.9-radian step per layer keeps the
                // three bands moving out of step.
                val shiver = sin(t + layer * 0.9f) * h * 0.012f
                val folded = Path()
                if (corner == 0) {
                    folded.moveTo(0f, 0f)
                    folded.lineTo(w * 0.65f, 0f)
                    // The curve returns from 65% of the width to the left edge at depth. shiver
                    // moves the two control points in opposite directions, so the fold flexes
                    // instead of sliding.
                    folded.cubicTo(w * 0.45f, depth * 0.16f + shiver, w * 0.26f, depth * 1.30f - shiver, 0f, depth)
                    folded.close()
                    drawPath(folded, colors[layer].copy(alpha = 0.24f))
                } else {
                    // This mirrors the first band from the bottom-right corner: left along the
                    // bottom to 32% of the width, then a curve up to the right edge at h - depth.
                    folded.moveTo(w, h)
                    folded.lineTo(w * 0.32f, h)
                    folded.cubicTo(w * 0.55f, h - depth * 0.20f - shiver, w * 0.72f, h - depth * 1.35f + shiver, w, h - depth)
                    folded.close()
                    drawPath(folded, colors[layer].copy(alpha = 0.24f))
                }
            }
        }

        repeat(16) { i ->
            val seedX = ((i * 0.173f + 0.075f) % 1f) * size.width
            val seedY = ((i * 0.237f + 0.055f) % 1f) * size.height
            // Two slightly different angular speeds so the stars wander.
            val cx = seedX + sin(i * 0.80f + t) * if (motion) 8.dp.toPx() else 0f
            // The vertical sway reaches 10dp and the horizontal 8dp, so each star traces an
            // ellipse rather than a line.
            val cy = seedY + cos(t * 0.999f + i) * if (motion) 10.dp.toPx() else 0f
            // Stars 0, 4, 8 and 12 get an 11dp radius and the rest 5dp. This local shadows
            // DrawScope.size for the rest of the loop body.
            val size = (if (i % 4 == 0) 11f else 5f).dp.toPx()
            val star = Path()
            repeat(8) { point ->
                val angle = point * PI / 4.0 - PI / 2.0 + i * 0.10
                // Even vertices lie on the outer radius and odd ones at 22% of it, which gives a
                // thin four-pointed star.
                val radius = if (point % 2 == 0) size else size * 0.22f
                val x = cx + cos(angle).toFloat() * radius
                val y = cy + sin(angle).toFloat() * radius
                if (point == 0) star.moveTo(x, y) else star.lineTo(x, y)
            }
            star.close()
            // The stroke is round-capped and round-joined, and stars cycle through the three
            // palette colours by i % 3.
            drawPath(
                star, colors[i % 3].copy(alpha = 0.65f),
                style = Stroke(1.2f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}

/**
 * Lays out one equal-width pill per HomeSpace entry. Below 600dp the gaps, the height and three of
 * the labels shrink.
 */
@Composable
fun JournalTabs69(vm: EditorViewModel, lang: String) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val compact = maxWidth < 600.dp
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The entry index becomes the tone, so pill colours follow enum order and wrap after
            // five entries.
            HomeWorkspace.HomeSpace.entries.forEachIndexed { index, space ->
                JournalPill69(
                    label = if (compact) {
                        when (space) {
                            // Only these three spaces have short compact labels, and every other
                            // space keeps its spaceTitle.
                            HomeWorkspace.HomeSpace.Drawings -> starText(lang, "Draw", "Dessins", "Dibujos")
                            HomeWorkspace.HomeSpace.Animation -> starText(lang, "Animate", "Animer", "Animar")
                            HomeWorkspace.HomeSpace.Elements -> starText(lang, "Assets", "Objets", "Objetos")
                            else -> spaceTitle(space, lang)
                        }
                    } else {
                        spaceTitle(space, lang)
                    },
                    tone = index, selected = vm.homeSpace68 == space,
                    motion = vm.homeMotion68,
                    modifier = Modifier.weight(1f).height(if (compact) 56.dp else 62.dp)
                ) { vm.homeSpace68 = space }
            }
        }
    }
}

/**
 * Draws a round tab filled with a sliding two-colour gradient. When selected it adds a shadow and
 * a border, and the label's font and size are chosen from the pill's own width.
 */
@Composable
fun JournalPill69(label: String, tone: Int, selected: Boolean, motion: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val swatches = listOf(
        Color(0xFFFFB36B) to Color(0xFFED7867),
        Color(0xFFAA85DE) to Color(0xFFE394C8),
        Color(0xFFFFC9A1) to Color(0xFFEF9B9E),
        Color(0xFFB6A0E3) to Color(0xFFEBB1D1),
        Color(0xFFC9AFE7) to Color(0xFFAEBEEA)
    )
    // Tone wraps around the five swatch pairs; for example, tone 7 uses pair 2.
    val (outer, inner) = swatches[tone % swatches.size]
    val transition = rememberInfiniteTransition(label = "flowing color")
    // The period grows by 0.7 seconds per tone, so neighbouring pills drift apart; for example,
    // tone 2 takes 10.4 seconds.
    val phase by transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(9_000 + tone * 700, easing = LinearEasing)),
        label = "tone flow"
    )
    // The clip comes before the background so the fill is round. The semantics expose the tab
    // role, its selected state and the label to accessibility services.
    BoxWithConstraints(
        modifier
            .shadow(if (selected) 3.dp else 0.dp, CircleShape)
            .clip(CircleShape)
            .background(Color(0xFFF2E8F2))
            .semantics { role = Role.Tab; this.selected = selected; contentDescription = label }
            .clickable(role = Role.Tab, onClick = onClick),
        Alignment.Center
    ) {
        // With motion off, the gradient rests at 0.15 of its travel.
        val p = if (motion) phase else 0.15f
        // The gradient slides across the pill as the phase advances.
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
            // Both gradient ends shift left by 2·move·p. At p = 0.5 the start is at -move and the
            // end at 0. Mirror tiling repeats outer, inner, outer, so the fill stays seamless
            // while it slides.
            val move = size.width * 1.7f
            drawRect(
                Brush.linearGradient(
                    listOf(outer, inner, outer),
                    start = Offset(-p * move * 2f, 0f),
                    end = Offset(move - p * move * 2f, size.height * 0.8f),
                    tileMode = TileMode.Mirror
                )
            )
        }
        // The border is an overlay Box, so it draws on top of the gradient canvas.
        if (selected) Box(Modifier.fillMaxSize().border(2.dp, Color(0xFF7D5C8C).copy(alpha = 0.7f), CircleShape))
        // Under 65dp the label switches to sans-serif on one line. The size then steps 9, 11, 13
        // or 17sp as the width crosses 65, 108 and 150dp.
        Text(
            label.uppercase(), color = Color(0xFF3F3046), fontFamily = if (maxWidth < 65.dp) FontFamily.SansSerif else JournalDisplay69,
            fontSize = when {
                maxWidth < 65.dp -> 9.sp
                maxWidth < 108.dp -> 11.sp
                maxWidth < 150.dp -> 13.sp
                else -> 17.sp
            }, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = if (maxWidth < 65.dp) 1 else 2,
            modifier = Modifier.padding(horizontal = 3.dp)
        )
    }
}

/**
 * An 80dp button: a swaying sixteen-ray burst behind a dark circle holding a plus icon.
 */
@Composable
fun JournalAdd69(label: String, motion: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val transition = rememberInfiniteTransition(label = "star rays")
    // Tilt swings from -3° to 3° over 6.5 seconds, then back, using tween's default easing.
    val tilt by transition.animateFloat(
        -3f, 3f, infiniteRepeatable(tween(6_500), RepeatMode.Reverse),
        label = "star sway"
    )
    Box(
        modifier.size(80.dp).semantics { contentDescription = label; role = Role.Button }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Only the ray canvas rotates, so the circle, the icon and the click area stay level.
        Canvas(Modifier.fillMaxSize().graphicsLayer { rotationZ = if (motion) tilt else 0f }) {
            val rays = Path()
            // Thirty-two vertices sit 11.25° apart and alternate between 50% and 29% of the
            // smaller side, giving sixteen rays that touch the edge.
            repeat(32) { i ->
                val angle = i * PI / 16.0 - PI / 2.0
                val radius = size.minDimension * if (i % 2 == 0) 0.50 else 0.29
                val x = center.x + cos(angle).toFloat() * radius.toFloat()
                val y = center.y + sin(angle).toFloat() * radius.toFloat()
                if (i == 0) rays.moveTo(x, y) else rays.lineTo(x, y)
            }
            rays.close()
            drawPath(rays, Color(0xFFBA9FAF))
        }
        Box(
            Modifier.size(55.dp).shadow(4.dp, CircleShape).background(Color(0xFF35273D), CircleShape),
            Alignment.Center
        ) {
            // The icon has no description of its own because the outer Box already carries the
            // label.
            Icon(CyIcons.Plus, null, Modifier.size(26.dp), tint = Color(0xFFFFD5AF))
        }
    }
}
