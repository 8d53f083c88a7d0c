/*
 * Shows the brush picker panel: a narrow rail of category tabs on the left and a scrolling list of
 * brushes on the right, each with a small stroke preview. The selected category and search text
 * filter the catalog's preset groups and the built-in brush kinds before the list is built.
 * Tapping a preset row calls the view model's preset selection, and tapping a built-in row sets
 * the brush kind. The view model's pen-pressure flag is read by every preview, and its switches
 * are shown at the bottom of the list. The private helpers map catalog families to labels and
 * icons and draw each row's sample stroke.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenveto.core.doc.BrushCatalog
import app.zenveto.core.doc.BrushGeometry71
import app.zenveto.core.doc.BrushKind71
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.Style
import app.zenveto.core.fit.RawStroke
import app.zenveto.core.fit.StrokeSample
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry

import kotlin.math.PI
import kotlin.math.sin

/**
 * Category 0 means all groups; 1 through families.size pick the family at index category - 1 in
 * the catalog's key order; families.size + 1 picks the built-in brush kinds; any higher tab
 * matches nothing.
 */
@Composable
fun BrushPicker(
    vm: EditorViewModel,
    lang: String,
    onClose: () -> Unit,
) {
    val studio = LocalStudio.current
    var category by remember { mutableIntStateOf(0) }
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val list = rememberLazyListState()
    // The rail position of a family is its index here plus one, so this list and the filter on
    // grouped must use the same key order.
    val families = BrushCatalog.groups.keys.toList()
    // With 12 families, tab 13 is the built-in kinds tab, and tabs 14 to 22 become placeholder
    // tabs.
    val originalCategory = families.size + 1
    val all = starText(lang, "All", "Tous", "Todos")
    val originalCategoryName = starText(lang, "Original Zenveto brushes", "Pinceaux Zenveto d’origine", "Pinceles originales de Zenveto")
    val brushSearch = starText(lang, "Search brushes", "Rechercher des pinceaux", "Buscar pinceles")
    val unassigned = starText(lang, "Category not assigned yet", "Catégorie non attribuée", "Categoría sin asignar")
    val noResults = starText(lang, "No matching brushes", "Aucun pinceau trouvé", "No se encontraron pinceles")
    val brushes = starText(lang, "Brushes", "Pinceaux", "Pinceles")
    val close = starText(lang, "Close", "Fermer", "Cerrar")
    val brushCategories = starText(lang, "Brush categories", "Catégories de pinceaux", "Categorías de pinceles")
    // Each family's presets are filtered by a case-insensitive match on the trimmed query, and a
    // blank query keeps them all because every name contains the empty string. Families left empty
    // are dropped before the category filter, so a chosen family with no matches adds no heading.
    val grouped = BrushCatalog.groups.mapValues { (_, brushes) ->
        brushes.filter { it.name.contains(query.trim(), ignoreCase = true) }
    }.filterValues { it.isNotEmpty() }
        .filterKeys { family -> category == 0 || families.indexOf(family) + 1 == category }
    // Built-in kinds are matched on their displayed name in the current language rather than on
    // the enum name, so search results follow the language.
    val original = if (category == 0 || category == originalCategory) {
        BrushKind71.entries.filter { originalBrushName(it, lang).contains(query.trim(), ignoreCase = true) }
    } else {
        emptyList()
    }
    // Scrolls the brush list back to the top whenever the category or query changes, so a new
    // filter does not open partway down a shorter list.
    LaunchedEffect(category, query) { list.scrollToItem(0) }
    Column(Modifier.fillMaxWidth().fillMaxHeight()) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(brushes, Modifier.weight(1f), color = studio.fg, fontSize = 17.sp)
            StarIcon68(close, CyIcons.Close, onClick = onClose)
            // Closing search also clears the query; otherwise a hidden filter would stay in
            // effect.
            StarIcon68(brushSearch, CyIcons.BrushSearch, selected = searchOpen, onClick = {
                searchOpen = !searchOpen
                if (!searchOpen) query = ""
            })
        }
        if (searchOpen) {
            // Input is cut to its first 100 characters on every change, so pasted text is
            // truncated rather than rejected.
            OutlinedTextField(
                query,
                { query = it.take(100) },
                label = { Text(brushSearch) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = studio.fg,
                    unfocusedTextColor = studio.fg,
                    focusedLabelColor = studio.fg,
                    unfocusedLabelColor = studio.fg2,
                ),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).focusRequester(focus),
            )
            // This effect enters composition each time the field appears, so focus is requested
            // once per opening and not on every recomposition.
            LaunchedEffect(Unit) { focus.requestFocus() }
        }
        Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
            LazyColumn(
                modifier = Modifier
                    .width(43.dp)
                    .fillMaxHeight()
                    .background(studio.work)
                    .selectableGroup()
                    .semantics { contentDescription = brushCategories },
            ) {
                // The rail always has 23 tabs, whatever the number of families. For a placeholder
                // tab, the name adds the tab's one-based position: index 15 is labelled with the
                // unknown-category text plus 16.
                items(23) { index ->
                    val family = families.getOrNull(index - 1)
                    val name = when {
                        index == 0 -> all
                        family != null -> brushFamilyName(family, lang)
                        index == originalCategory -> originalCategoryName
                        else -> "${starText(lang, "Unknown category", "Catégorie inconnue", "Categoría desconocida")} ${index + 1}"
                    }
                    // The when branches are checked in order, so a real family wins over the
                    // built-in tab index, and any other index falls back to the help icon.
                    val icon = when {
                        index == 0 -> CyIcons.AllTools
                        family != null -> brushFamilyIcon(family)
                        index == originalCategory -> CyIcons.Layers
                        else -> CyIcons.TopHelp
                    }
                    val selected = category == index
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(if (selected) studio.create.copy(alpha = .26f) else Color.Transparent)
                            .selectable(selected, role = Role.Tab) { category = index }
                            .semantics { contentDescription = name },
                        contentAlignment = Alignment.Center,
                    ) { Icon(icon, null, tint = studio.fg, modifier = Modifier.size(22.dp)) }
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight().selectableGroup(), state = list) {
                grouped.forEach { (family, brushes) ->
                    item(key = "heading-${family.name}") { BrushPickerHeading(brushFamilyName(family, lang)) }
                    // Lazy list keys must be unique across the whole list, so a preset id that
                    // appears in two displayed families would clash; headings and built-in rows
                    // use prefixed string keys to stay apart from ids.
                    items(brushes.size, key = { brushes[it].id }) { index ->
                        val brush = brushes[index]
                        // Preset rows always pass the Round kind for the preview and hand the
                        // preset itself on, and a row counts as selected only by preset id.
                        BrushPickerRow(
                            brush.name,
                            vm.style.brushPresetId == brush.id,
                            BrushKind71.Round,
                            vm.pressureBrush71,
                            brush,
                        ) { vm.selectBrushPreset(brush.id) }
                    }
                }
                if (original.isNotEmpty()) {
                    item(key = "original-heading") { BrushPickerHeading(originalCategoryName) }
                    // A built-in row is marked selected only when no preset is active, so a preset
                    // and a built-in kind are never highlighted together.
                    items(original.size, key = { "original-${original[it].name}" }) { index ->
                        BrushPickerRow(
                            originalBrushName(original[index], lang),
                            vm.style.brush == original[index] && vm.style.brushPresetId == null,
                            original[index],
                            vm.pressureBrush71,
                        ) { vm.updateBrushKind(original[index]) }
                    }
                }
                // Past the built-in tab, nothing can match, so the message says the category is
                // unassigned; anywhere else, an empty list means the search found nothing.
                if (grouped.isEmpty() && original.isEmpty()) {
                    item {
                        Text(
                            if (category > originalCategory) unassigned else noResults,
                            Modifier.padding(12.dp),
                            color = studio.fg2,
                        )
                    }
                }
                // The input switches are hidden during a search and on placeholder tabs, and are
                // shown under any real category.
                if (query.isBlank() && category <= originalCategory) {
                    item(key = "input-settings") {
                        Column(Modifier.padding(horizontal = 10.dp)) {
                            BrushInputSwitch(
                                starText(lang, "Pen pressure", "Pression du stylet", "Presión del lápiz"),
                                vm.pressureBrush71,
                            ) { vm.pressureBrush71 = it }
                            BrushInputSwitch(
                                starText(lang, "Draw with finger", "Dessiner au doigt", "Dibujar con el dedo"),
                                vm.fingerDrawing,
                            ) { vm.fingerDrawing = it }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Uses a when with no else branch, so adding a family to the catalog enum stops compilation until
 * a label is added here; the same holds for the two functions below.
 */
private fun brushFamilyName(family: BrushCatalog.Family, lang: String): String = when (family) {
    BrushCatalog.Family.Pen -> starText(lang, "Pens & line art", "Plumes et encrage", "Plumas y entintado")
    BrushCatalog.Family.Airbrush -> starText(lang, "Airbrushes", "Aérographes", "Aerógrafos")
    BrushCatalog.Family.Dry -> starText(lang, "Dry media", "Techniques sèches", "Técnicas secas")
    BrushCatalog.Family.Wet -> starText(lang, "Wet paint", "Peinture humide", "Pintura húmeda")
    BrushCatalog.Family.Flat -> starText(lang, "Specialty brushes", "Pinceaux spéciaux", "Pinceles especiales")
    BrushCatalog.Family.Multiline -> starText(lang, "Outline & multiple lines", "Contours et lignes multiples", "Contornos y líneas múltiples")
    BrushCatalog.Family.Texture -> starText(lang, "Textures & grids", "Textures et grilles", "Texturas y cuadrículas")
    BrushCatalog.Family.Hair -> starText(lang, "Hair & fur", "Cheveux et fourrure", "Cabello y pelaje")
    BrushCatalog.Family.Nature -> starText(lang, "Nature & weather", "Nature et météo", "Naturaleza y clima")
    BrushCatalog.Family.Light -> starText(lang, "Stamps & light", "Tampons et lumière", "Sellos y luz")
    BrushCatalog.Family.Strand -> starText(lang, "Patterns & strands", "Motifs et cordons", "Patrones y cordones")
    BrushCatalog.Family.Tone -> starText(lang, "Screen tones", "Trames", "Tramas")
}

private fun originalBrushName(kind: BrushKind71, lang: String): String = when (kind) {
    BrushKind71.Round -> starText(lang, "Round", "Rond", "Redondo")
    BrushKind71.Ink -> starText(lang, "Smooth ink", "Encre lisse", "Tinta suave")
    BrushKind71.Pencil -> starText(lang, "Pencil", "Crayon", "Lápiz")
    BrushKind71.Marker -> starText(lang, "Marker", "Marqueur", "Marcador")
}

/**
 * Icons can repeat: Multiline shares the built-in tab's Layers icon, and Tone shares the All tab's
 * icon.
 */
private fun brushFamilyIcon(family: BrushCatalog.Family): ImageVector = when (family) {
    BrushCatalog.Family.Pen -> CyIcons.Pen
    BrushCatalog.Family.Airbrush -> CyIcons.Blur74
    BrushCatalog.Family.Dry -> CyIcons.TopLine
    BrushCatalog.Family.Wet -> CyIcons.Fill
    BrushCatalog.Family.Flat -> CyIcons.CapFlat
    BrushCatalog.Family.Multiline -> CyIcons.Layers
    BrushCatalog.Family.Texture -> CyIcons.TopGrid
    BrushCatalog.Family.Hair -> CyIcons.Curve
    BrushCatalog.Family.Nature -> CyIcons.TopBubble
    BrushCatalog.Family.Light -> CyIcons.Star
    BrushCatalog.Family.Strand -> CyIcons.TopPolyline
    BrushCatalog.Family.Tone -> CyIcons.AllTools
}

@Composable
private fun BrushPickerHeading(label: String) {
    val studio = LocalStudio.current
    Text(
        label,
        color = studio.fg,
        fontSize = 12.sp,
        modifier = Modifier
            .fillMaxWidth()
            .background(studio.raised)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * The label doubles as the switch's content description, so screen readers name the toggle by its
 * visible text.
 */
@Composable
private fun BrushInputSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val studio = LocalStudio.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = studio.fg)
        Switch(checked, onChange, modifier = Modifier.semantics { contentDescription = label })
    }
}

/**
 * One selectable radio-button row with a fixed-size stroke preview; the divider after it is drawn
 * outside the row's background, so it is not tinted when the row is selected.
 */
@Composable
private fun BrushPickerRow(
    label: String,
    selected: Boolean,
    kind: BrushKind71,
    usesPressure: Boolean,
    preset: BrushCatalog.Preset? = null,
    onSelect: () -> Unit,
) {
    val studio = LocalStudio.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .background(if (selected) studio.create.copy(alpha = .23f) else Color.Transparent)
            .selectable(selected, role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrushStrokeSample(kind, usesPressure, studio.fg, preset)
        Text(label, Modifier.weight(1f), color = studio.fg, fontSize = 13.sp)
    }
    HorizontalDivider(color = studio.line)
}

/**
 * Builds a synthetic stroke and runs it through the same contour and renderer path as real
 * drawing. If the geometry step returns no contour, the canvas stays empty.
 */
@Composable
private fun BrushStrokeSample(kind: BrushKind71, pressure: Boolean, colour: Color, preset: BrushCatalog.Preset?) {
    Canvas(Modifier.size(72.dp, 28.dp)) {
        // One sine wave across the preview, with pressure peaking mid-stroke.
        val samples = List(17) { index ->
            val t = index / 16.0
            // t runs from 0 to 1 in 16 steps. At index 4, t = 0.25, x = 0.29 of the width, y =
            // 0.27 of the height, which is the crest, and pressure is 0.28 + 0.72 × 0.707 ≈ 0.79.
            // Pressure is 0.28 at both ends.
            StrokeSample(
                x = size.width * (0.08 + 0.84 * t),
                y = size.height * (0.5 - 0.23 * sin(2 * PI * t)),
                pressure = (0.28 + 0.72 * sin(PI * t)).toFloat(),
            )
        }
        val raw = RawStroke(samples)
        val contour = BrushGeometry71.contour(raw, IdGen(1), kind) ?: return@Canvas
        // toArgb gives a signed Int, so an opaque colour is negative. Masking the widened Long
        // with 32 one-bits keeps it as an unsigned value: white becomes 4294967295 rather than -1.
        val paint = Paint(colour.toArgb().toLong() and 0xffff_ffffL)
        // This local shadows the DrawScope size from here on; the samples above were built with
        // the canvas size before it. Preset previews use a 12 dp stroke width and built-in kinds
        // use 5 dp.
        val size = if (preset == null) 5.dp.toPx().toDouble() else 12.dp.toPx().toDouble()
        val style = Style(
            stroke = paint,
            strokeWidth = size,
            brush = kind,
            pressure = pressure,
            brushPresetId = preset?.id,
        )
        // The draw call receives both the fitted contour and the raw samples, together with the
        // pressure flag in the style.
        BrushRenderer71.draw(drawContext.canvas.nativeCanvas, PathGeometry.of(contour), raw, style)
    }
}
