/*
 * Builds a searchable, read-only catalog of editor commands from one embedded text manifest. Each
 * manifest line is one named group with pipe-separated labels. While the object initializes, every
 * line becomes a Group of Entry values, and each entry gets a sequential id. The entries are then
 * flattened into one list, in id order, which search filters by case-insensitive substring.
 */
package app.zenveto.core.doc

object RiggingCatalog2D {
    /**
     * The id is unique across the whole catalog, but labels are not. For example, "OK" and
     * "Cancel" appear in several groups, and each occurrence gets its own id. The group field
     * repeats the owning Group's name so a search result can be shown without its group.
     */
    data class Entry(val id: String, val group: String, val label: String)
    /**
     * Entries keep the order their labels have in the manifest line.
     */
    data class Group(val name: String, val entries: List<Entry>)

    val referenceUrls = listOf(
        "https://docs.live2d.com/en/cubism-editor-manual/toolbar/",
        "https://docs.live2d.com/en/cubism-editor-manual/modeling-menu/",
        "https://docs.live2d.com/en/cubism-editor-manual/palametorpalatte/",
    )

    /**
     * Each non-blank line must have the form "Group name=label|label|...". trimIndent removes the
     * shared leading indentation. The order of the lines decides every entry's id.
     */
    private val manifest = """
Toolbar & Modes=Home|Modeling|Animation|FA (Form Animation)|Edit Level 1|Edit Level 2|Edit Level 3|Edit Texture Atlas|Edit Mesh Manually|Automatic Mesh Generator|Create Warp Deformer|Create Rotation Deformer|Rotation Deformer Creation Tool|Arrow Tool|Lasso Tool|Brush Selection Tool|Deform Path Edit|Deform Brush Tool|Edit Glue|ArtPath Tool|Parameter Controller
Canvas / View Area=Solo Display|Show/Hide Deformers|Show/Hide Mesh|Highlight Protruding Vertices|Take Snapshot|Show/Hide Snapshot|Onion Skin|Show/Hide Grid|Show/Hide Guide Lines|Multiview|Reset Canvas Rotation|Flip Horizontal|Background Color|100%|Fit|Zoom In (+)|Zoom Out (-)|Mask / Clipping Toggle
Parameter Palette=Add 2 Keyforms|Add 3 Keyforms|Delete Keyform|Edit Keyforms Manually|Reflect Motion|Synthesize Corners|Parameter Bookmarks|New Parameter|New Blend Shape Parameter|New Folder|Delete Parameter|Parameter Settings|Reset All Parameters|Reset Parameter|Random Pose|Physics / Scene Blending|Link / Unlink Parameters|Repeat / Loop Parameter
Parts & Deformer Palettes=Show / Hide|Lock / Unlock|Batch Show / Hide All|Batch Lock / Unlock All|Expand All|Collapse All|Expand Tree When Selected|Prohibit Drag & Drop|New Part|Delete Part / Deformer|Search / Filter|Select Children|Reset Deformer|Validate Deformer|Solo Part|Draw Order Up|Draw Order Down|Convert to Warp Deformer|Convert to Rotation Deformer|Merge Objects
Inspector & Tool Details=Edit Clipping ID|Invert Mask|Offscreen Drawing|Backface Culling|Multiply Color|Screen Color|Reset Color|Auto Connect Vertices|Add Vertex|Delete Vertex|Split Edge|Auto Triangulate|Mirror Mesh|Reset Mesh|Confirm / OK|Cancel|Apply|Clear|Flip / Reverse Path|Reset Brush|Reset Glue Weight|Generate
Timeline & Animation=Play|Pause|Stop|Step Backward|Step Forward|Previous Keyframe|Next Keyframe|Loop|Dope Sheet / Graph Editor Toggle|Add Keyframe|Delete Keyframe|Linear Interpolation|Ease In/Out Interpolation|Step Interpolation|Inverse Step Interpolation|Auto-Tangent|Flat Tangent|Timeline Onion Skin|Mute Track|Solo Track|Lock Track|New Scene|Duplicate Scene|Delete Scene|Scene Settings
Physics & Scene Blending Window=Add Group|Delete Group|Duplicate Group|Rename Group|Add Input|Delete Input|Add Output|Delete Output|Add Pendulum|Delete Pendulum|Reset Physics|Random Motion|OK|Cancel
Texture Atlas Window=Auto Layout|Initialize|Add Texture|Delete Texture|Atlas Zoom In|Atlas Zoom Out|OK|Cancel
Keyform Edit Window=Add|Delete|Select|Change|OK|Cancel
PSD Import & Export Windows=Browse|Create New Model|Overwrite Existing|Select All|Deselect All|Export|Preview|Settings|OK|Cancel
TopMenus=File|Edit|Show|Modeling|Animation|Form Animation|Window|Help
File Menu=New (Model / Animation / Form Animation)|Open|Open Recent|Close|Save|Save As|Save All|Import Image / PSD|Re-import PSD|Apply Model Template|Export as Model Template|Export For Runtime (Export .moc3 file)|Export Motion File (.motion3.json)|Export Expression File (.exp3.json)|Export Image / Video / Animated GIF|Export PSD|Export Guide Image|Export Model Statistics|Document Settings / Canvas Size|Resize Model|Project Settings|Exit
Edit Menu=Undo|Redo|Cut|Copy|Paste|Delete|Copy Shape|Paste Shape|Copy Parameter Value|Paste Parameter Value|Copy Blend Shape|Paste Blend Shape|Select All|Deselect All|Invert Selection|Search and Replace|Settings (Environment / Preferences)|Keyboard Shortcuts
Show Menu=Display Type: Model Guide Image|Display Type: Texture Atlas|Show Quality: Full|Show Quality: 1/2|Show Quality: 1/4|Show Quality: 1/8|Show/Hide Deformers|Show/Hide ArtMesh|Show/Hide ArtPath|Show/Hide Glue|Show/Hide Guide Lines|Show/Hide Grid|Show/Hide Bounding Box|Show/Hide Canvas Frame|Highlight Deformer Child Elements|Highlight Overlapping Polygons|Highlight Protruding Vertices|Reset View|Zoom In|Zoom Out|Fit to Screen
Modeling Menu=Open Physics / Scene Blending Settings|Edit Texture Atlas|Initialize Texture Atlas|Model Statistics|Create Warp Deformer|Create Rotation Deformer|Reset Deformer|Validate Deformer|Convert Deformer to Warp Deformer|Convert Deformer to Rotation Deformer|Skinning (Generate Deformers & Physics from ArtPath)|Edit Mesh Manually|Automatic Mesh Generator|Reset Mesh|Merge ArtMeshes|Divide ArtMesh|Extended Interpolation (Linear / Curved)|Temporary Deform Tool (Free Transform / Perspective)|Reflect Motion|Synthesize Corners|Generate Parameter from Blend Shape|ID Conversion (Cubism 2.1 to 4/5)|Bulk Rename Objects / IDs|Set Draw Order|Initialize Parameter Values|Reset Parameter Default Values|Convert Model Version (SDK Compatibility)
Animation Menu=Play / Pause|Stop|Step Forward|Step Backward|Jump to Start|Jump to End|Add Keyframe at Current Frame|Delete Keyframe at Current Frame|Insert Blank Frame|Delete Frame|Bake Animation from Physics|Track Trajectory (Show Motion Path)|Track Lip-Sync from Audio|Freeze Parameter|Unfreeze Parameter|Create New Scene|Duplicate Scene|Delete Scene|Scene Settings|Convert Keyframes to Linear|Convert Keyframes to Ease In/Out|Convert Keyframes to Step|Convert Keyframes to Inverse Step|Mirror Keyframes
Form Animation Menu=Enable/Disable Form Animation Editing|Add Form Keyframe|Delete Form Keyframe|Copy Form|Paste Form|Reset Form to Base Model|Bake Form Animation to Standard Parameters
Window Menu=Parts Palette|Deformer Palette|Parameter Palette|Inspector Palette|Tool Details Palette|Timeline Palette|Scene Palette|Project Palette|Log Palette|Multiview|Reset Workspace Layout|Save Custom Workspace Layout
Help Menu=Online Manual|Official Tutorials|Sample Models|Community Forum|Activate License|Deactivate License|Switch to Free / PRO Version|Check for Updates|Open Log Folder|About Live2D Cubism Editor
""".trimIndent()

    /**
     * Runs once, when the object initializes. A manifest line with no "=" would make parts[1]
     * throw, and that would fail initialization of the whole object.
     */
    val groups: List<Group> = buildList {
        // Running id counter shared across all groups
        var counter = 0
        // Blank lines are skipped, so they do not create empty groups.
        manifest.lines().filter { it.isNotBlank() }.forEach { line ->
            val parts = line.split("=", limit = 2)
            // Because the split uses limit = 2, only the first "=" separates the name, and any
            // later "=" stays inside the label text.
            val gname = parts[0].trim()
            // Labels are trimmed, and empty pieces are dropped. For example, "a||b " yields ["a",
            // "b"], so stray pipes do not consume ids.
            val labels = parts[1].split("|").map { it.trim() }.filter { it.isNotEmpty() }
            // The counter is incremented before formatting, so numbering starts at 1 and continues
            // across groups. The 21 toolbar labels take rig2d-001 to rig2d-021, and the first
            // canvas label is rig2d-022. %03d pads to three digits and simply widens past 999.
            val entries = labels.map { lab ->
                counter++
                Entry("rig2d-%03d".format(counter), gname, lab)
            }
            // A line whose labels all turn out empty still adds a Group, with an empty entry list.
            add(Group(gname, entries))
        }
    }
    /**
     * This must be declared after groups, because object properties initialize top to bottom and
     * groups would still be null here otherwise. The flattened order matches the ascending id
     * order.
     */
    val entries: List<Entry> = groups.flatMap { it.entries }

    fun search(query: String): List<Entry> {
        // A blank or whitespace-only query returns nothing rather than the full catalog.
        if (query.isBlank()) return emptyList()
        // The query is trimmed before matching, so " zoom " behaves like "zoom". Inner spaces are
        // kept, so "file menu" must appear as written.
        val q = query.trim().lowercase()
        return entries.filter {
            // A match on the group name returns every entry of that group. For example, "help"
            // matches all 10 entries of "Help Menu" through the group name, even where the label
            // lacks the word. Results keep catalog order and are never deduplicated, because each
            // entry is tested once.
            it.label.lowercase().contains(q) || it.group.lowercase().contains(q)
        }
    }
}
