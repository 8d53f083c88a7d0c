/*
 * Runs a first-run tutorial as a chain of dialogs, each shown according to the `stage` of a
 * `FirstRunTutorial` built on a private SharedPreferences file. `FirstRunWelcome` covers the
 * Welcome and Drawing stages. `FirstRunEditorTour` walks through three editor tips while the stage
 * is Drawing, or whenever `replay` is set. Both render through the private `TutorialDialog`, whose
 * Skip button ends the flow. Stage changes happen only through `tutorial.advance`.
 */
package app.zenveto.studio.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun rememberFirstRunTutorial(): FirstRunTutorial {
    // The application context is used as the `remember` key, so the preferences handle is not
    // rebuilt when the current context object changes.
    val context = LocalContext.current.applicationContext
    return remember(context) { FirstRunTutorial(context.getSharedPreferences("zenveto_first_run_v2", Context.MODE_PRIVATE)) }
}

@Composable
fun TutorialButton(icon: ImageVector, label: String, action: () -> Unit) {
    TextButton(onClick = action) {
        // The content description is null because the label text beside the icon already names the
        // button.
        Icon(icon, null, Modifier.size(18.dp), tint = LocalStudio.current.fg)
        Spacer(Modifier.width(6.dp))
        Text(label, color = LocalStudio.current.fg)
    }
}

@Composable
fun FirstRunWelcome(tutorial: FirstRunTutorial, lang: String, newDrawing: () -> Unit) {
    val welcome = tutorial.stage == FirstRunStage.Welcome
    val drawing = tutorial.stage == FirstRunStage.Drawing
    // Any stage other than Welcome or Drawing renders nothing here.
    if (!welcome && !drawing) return
    TutorialDialog(
        lang = lang,
        title = if (welcome) starText(lang, "A most delightful welcome to you!", "Bienvenue à toi dans Cyrinko !", "¡Qué alegría darte la bienvenida!")
            else starText(lang, "Make your first drawing", "Crée ton premier dessin", "Crea tu primer dibujo"),
        message = if (welcome) starText(lang, "Make Cyrinko yours, then take a quick tour of the drawing tools.", "Personnalise Cyrinko, puis découvre les outils de dessin.", "Personaliza Cyrinko y descubre las herramientas de dibujo.")
            else starText(lang, "Choose a canvas to try the tools. Your drawing will be saved in Masterpieces.", "Choisis une toile pour essayer les outils. Ton dessin sera enregistré dans Chefs-d’œuvre.", "Elige un lienzo para probar las herramientas. Tu dibujo se guardará en Obras maestras."),
        actionIcon = if (welcome) CyIcons.Play else CyIcons.Plus,
        actionLabel = if (welcome) starText(lang, "Start tutorial", "Commencer", "Iniciar tutorial") else starText(lang, "New drawing", "Nouveau dessin", "Nuevo dibujo"),
        action = if (welcome) ({ tutorial.advance(FirstRunStage.Appearance) }) else newDrawing,
        skip = { tutorial.advance(FirstRunStage.Complete) }
    )
}

@Composable
fun FirstRunEditorTour(lang: String, replay: Boolean, onReplayFinished: () -> Unit) {
    val tutorial = rememberFirstRunTutorial()
    // With `replay` set, the stage check is skipped, so the tour can be shown again after the
    // tutorial is Complete.
    if (!replay && tutorial.stage != FirstRunStage.Drawing) return
    // The step index is saved with `rememberSaveable`, so the current tip survives recreation. It
    // starts at the first tip.
    var step by rememberSaveable { mutableIntStateOf(0) }
    val steps = listOf(
        starText(lang, "Brush and eraser", "Pinceau et gomme", "Pincel y borrador") to starText(lang, "Pick Brush or Eraser on the left, then drag on the canvas. The sliders above the bottom bar adjust size and opacity.", "Choisis Pinceau ou Gomme à gauche, puis trace sur la toile. Les curseurs au-dessus de la barre du bas règlent la taille et l’opacité.", "Elige Pincel o Borrador a la izquierda y dibuja en el lienzo. Los controles sobre la barra inferior ajustan el tamaño y la opacidad."),
        starText(lang, "Colour and layers", "Couleur et calques", "Color y capas") to starText(lang, "Tap the colour square at the bottom to open the colour wheel. Tap the stacked squares to add a layer and keep your sketch separate.", "Appuie sur le carré de couleur en bas pour ouvrir la roue chromatique. Appuie sur les carrés superposés pour ajouter un calque.", "Toca el cuadrado de color inferior para abrir la rueda. Toca los cuadrados apilados para añadir una capa y separar el boceto."),
        starText(lang, "Undo and save", "Annuler et enregistrer", "Deshacer y guardar") to starText(lang, "Use Undo or Redo at the bottom to revise a stroke. Open the bottom-right menu for Save image or Back to gallery.", "Utilise Annuler ou Rétablir en bas pour corriger un trait. Ouvre le menu en bas à droite pour enregistrer une image ou revenir à la galerie.", "Usa Deshacer o Rehacer en la barra inferior para corregir un trazo. Abre el menú inferior derecho para guardar una imagen o volver a la galería.")
    )
    // `step` stays within 0..2 because the action increments it only while it is below
    // `lastIndex`.
    val current = steps[step]
    // A replay reports back through `onReplayFinished` and leaves the stored stage untouched. A
    // normal run marks Complete, so the check above returns early on later compositions.
    val finish = {
        if (replay) onReplayFinished() else tutorial.advance(FirstRunStage.Complete)
    }
    TutorialDialog(
        lang = lang,
        title = "${step + 1}/${steps.size} · ${current.first}",
        message = current.second,
        actionIcon = if (step == steps.lastIndex) CyIcons.Check else CyIcons.Next,
        actionLabel = if (step == steps.lastIndex) starText(lang, "Done", "Terminé", "Listo") else starText(lang, "Next", "Suivant", "Siguiente"),
        action = { if (step == steps.lastIndex) finish() else step += 1 },
        skip = finish
    )
}

@Composable
private fun TutorialDialog(
    lang: String,
    title: String,
    message: String,
    actionIcon: ImageVector,
    actionLabel: String,
    action: () -> Unit,
    skip: () -> Unit
) {
    val studio = LocalStudio.current
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TutorialButton(actionIcon, actionLabel, action) },
        dismissButton = { TutorialButton(CyIcons.Close, starText(lang, "Skip", "Passer", "Saltar"), skip) },
        title = { Text(title, color = studio.fg) },
        text = { Text(message, color = studio.fg) },
        containerColor = studio.panel
    )
}
