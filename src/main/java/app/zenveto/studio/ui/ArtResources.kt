/*
 * Resolves a button's art id to its drawable resource id. canonical folds on/off state ids such as
 * "snap_on" and "snap_off", plus aliases such as "delete", onto one shared art id, and drawable
 * looks that folded id up in a fixed table, returning null when there is no match. available lists
 * only plain art ids, so "snap_on" is not in it even though drawable resolves it. Any membership
 * test should therefore use canonical(id). A new art id needs an entry both in available and in
 * the drawable table, and a new state or alias id only needs a canonical branch.
 */
package app.zenveto.studio.ui

import androidx.annotation.DrawableRes
import app.zenveto.studio.R

/** Maps an art id to its drawable, if one exists. */
internal object ArtResources {
    /** Art ids that have a drawable; [drawable] only covers these. */
    val available: Set<String> = setOf(
        "tool_select", "tool_points", "tool_pen", "tool_construct", "op_union", "op_subtract", "op_intersect", "key_add", "path_trim", "path_extend", "panel_collapse", "close", "detach", "ease_even", "ease_in", "ease_out", "ease_smooth", "frame_add", "frame_delete", "frame_duplicate", "frame_earlier", "frame_later", "frames_new", "ghosts", "hold_less", "hold_more", "key_back", "key_delete", "key_edit_shape", "key_next", "key_previous", "key_shape", "key_timing", "key_transform", "key_update", "onion_skin", "orient", "pause", "play", "repeat_loop", "repeat_once", "repeat_pingpong", "route_detach", "route_keep", "sound_add", "sound_mute", "sound_remove", "sound_replace", "sound_unmute", "timeline_expand", "timeline_reduce", "align_bottom", "align_hcenter", "align_left", "align_right", "align_top", "align_vcenter", "bring_forward", "distribute_h", "distribute_v", "enter_group", "exit_group", "flip_h", "flip_v", "group", "layer_collapse", "layer_expand", "layer_hide", "layer_lock", "layer_show", "layer_unlock", "layers", "lock", "lock_others", "send_backward", "ungroup", "lesson_after", "lesson_before", "lesson_choose_story", "lesson_close", "lesson_collapse", "lesson_expand", "lesson_finish", "lesson_hint_hide", "lesson_hint_show", "lesson_library", "lesson_next", "lesson_open_tool", "lesson_preview_pause", "lesson_preview_play", "lesson_previous", "lesson_reference_copy", "lesson_resume", "lesson_return_canvas", "lesson_start", "lesson_visual_example", "cap_flat", "cap_point", "cap_round", "cap_square", "close_shape", "join_bevel", "join_ends", "join_round", "join_sharp", "make_curve", "open_shape", "point_corner", "point_delete", "point_next", "point_previous", "point_smooth", "point_symmetric", "points_zoom", "remove_width_point", "reverse", "split", "straighten", "all_tools", "apply", "cancel", "colour", "colour_none", "compare_raw", "convert_to_path", "custom_colour", "custom_colour_close", "delete_object", "delete_project", "done", "duplicate_object", "duplicate_project", "edit_sources", "export", "export_gif", "export_png", "export_project", "export_sequence", "export_svg", "export_video", "finger_drawing", "focus", "lang_en", "lang_es", "lang_fr", "menu", "more", "new_project", "next_tracks", "op_exclude", "open_archive", "open_sample", "paint_fill", "paint_outline", "pivot", "pivot_edit", "preset_custom", "preset_landscape", "preset_portrait", "preset_square", "previous_tracks", "project_actions", "projects", "redo", "rename", "restore_sources", "retry", "save_retry", "see_through", "show_tools", "size_large", "size_medium", "size_small", "snap", "swap_order", "undo", "use_raw", "assist_gentle", "assist_off", "assist_shapes", "mode_animate", "mode_create", "mode_edit", "panel_expand", "panel_reduce", "panel_reopen", "select_box", "select_lasso", "shape_ellipse", "shape_polygon", "shape_rect", "shape_star", "tool_arrange", "tool_combine", "tool_frames", "tool_keys", "tool_motion", "tool_outline", "tool_shapes", "tool_sound",
    )

    /** Maps on/off state ids and alias ids to the art id they share. */
    fun canonical(id: String): String = when (id) {
        "snap_on", "snap_off" -> "snap"
        "orient_on", "orient_off" -> "orient"
        "see_through_on", "see_through_off" -> "see_through"
        "ghosts_on", "ghosts_off" -> "ghosts"
        "onion_skin_on", "onion_skin_off" -> "onion_skin"
        "finger_drawing_on", "finger_drawing_off" -> "finger_drawing"
        "pivot_edit_on", "pivot_edit_off" -> "pivot_edit"
        "fill_on", "fill_off", "fill" -> "paint_fill"
        "example_title" -> "open_sample"
        "create", "new_project_title" -> "new_project"
        "delete" -> "delete_object"
        "duplicate" -> "duplicate_object"
        "hold_n" -> "hold_more"
        else -> id
    }

    /**
     * Runs canonical first, then matches the result exactly and case-sensitively against the
     * table. Each entry returns the resource named button_art_ followed by that same id. For
     * example, "fill_on" folds to "paint_fill" and returns R.drawable.button_art_paint_fill, and
     * "hold_n" folds to "hold_more". Both states of a toggle fold to one id, so "snap_on" and
     * "snap_off" get the same drawable. An empty, misspelled or unlisted id falls through
     * canonical unchanged and then reaches else, which returns null. Callers must handle that null
     * rather than assume every id has art.
     */
    @DrawableRes
    fun drawable(id: String): Int? = when (canonical(id)) {
        "tool_select" -> R.drawable.button_art_tool_select
        "tool_points" -> R.drawable.button_art_tool_points
        "tool_pen" -> R.drawable.button_art_tool_pen
        "tool_construct" -> R.drawable.button_art_tool_construct
        "op_union" -> R.drawable.button_art_op_union
        "op_subtract" -> R.drawable.button_art_op_subtract
        "op_intersect" -> R.drawable.button_art_op_intersect
        "key_add" -> R.drawable.button_art_key_add
        "path_trim" -> R.drawable.button_art_path_trim
        "path_extend" -> R.drawable.button_art_path_extend
        "panel_collapse" -> R.drawable.button_art_panel_collapse
        "close" -> R.drawable.button_art_close
        "detach" -> R.drawable.button_art_detach
        "ease_even" -> R.drawable.button_art_ease_even
        "ease_in" -> R.drawable.button_art_ease_in
        "ease_out" -> R.drawable.button_art_ease_out
        "ease_smooth" -> R.drawable.button_art_ease_smooth
        "frame_add" -> R.drawable.button_art_frame_add
        "frame_delete" -> R.drawable.button_art_frame_delete
        "frame_duplicate" -> R.drawable.button_art_frame_duplicate
        "frame_earlier" -> R.drawable.button_art_frame_earlier
        "frame_later" -> R.drawable.button_art_frame_later
        "frames_new" -> R.drawable.button_art_frames_new
        "ghosts" -> R.drawable.button_art_ghosts
        "hold_less" -> R.drawable.button_art_hold_less
        "hold_more" -> R.drawable.button_art_hold_more
        "key_back" -> R.drawable.button_art_key_back
        "key_delete" -> R.drawable.button_art_key_delete
        "key_edit_shape" -> R.drawable.button_art_key_edit_shape
        "key_next" -> R.drawable.button_art_key_next
        "key_previous" -> R.drawable.button_art_key_previous
        "key_shape" -> R.drawable.button_art_key_shape
        "key_timing" -> R.drawable.button_art_key_timing
        "key_transform" -> R.drawable.button_art_key_transform
        "key_update" -> R.drawable.button_art_key_update
        "onion_skin" -> R.drawable.button_art_onion_skin
        "orient" -> R.drawable.button_art_orient
        "pause" -> R.drawable.button_art_pause
        "play" -> R.drawable.button_art_play
        "repeat_loop" -> R.drawable.button_art_repeat_loop
        "repeat_once" -> R.drawable.button_art_repeat_once
        "repeat_pingpong" -> R.drawable.button_art_repeat_pingpong
        "route_detach" -> R.drawable.button_art_route_detach
        "route_keep" -> R.drawable.button_art_route_keep
        "sound_add" -> R.drawable.button_art_sound_add
        "sound_mute" -> R.drawable.button_art_sound_mute
        "sound_remove" -> R.drawable.button_art_sound_remove
        "sound_replace" -> R.drawable.button_art_sound_replace
        "sound_unmute" -> R.drawable.button_art_sound_unmute
        "timeline_expand" -> R.drawable.button_art_timeline_expand
        "timeline_reduce" -> R.drawable.button_art_timeline_reduce
        "align_bottom" -> R.drawable.button_art_align_bottom
        "align_hcenter" -> R.drawable.button_art_align_hcenter
        "align_left" -> R.drawable.button_art_align_left
        "align_right" -> R.drawable.button_art_align_right
        "align_top" -> R.drawable.button_art_align_top
        "align_vcenter" -> R.drawable.button_art_align_vcenter
        "bring_forward" -> R.drawable.button_art_bring_forward
        "distribute_h" -> R.drawable.button_art_distribute_h
        "distribute_v" -> R.drawable.button_art_distribute_v
        "enter_group" -> R.drawable.button_art_enter_group
        "exit_group" -> R.drawable.button_art_exit_group
        "flip_h" -> R.drawable.button_art_flip_h
        "flip_v" -> R.drawable.button_art_flip_v
        "group" -> R.drawable.button_art_group
        "layer_collapse" -> R.drawable.button_art_layer_collapse
        "layer_expand" -> R.drawable.button_art_layer_expand
        "layer_hide" -> R.drawable.button_art_layer_hide
        "layer_lock" -> R.drawable.button_art_layer_lock
        "layer_show" -> R.drawable.button_art_layer_show
        "layer_unlock" -> R.drawable.button_art_layer_unlock
        "layers" -> R.drawable.button_art_layers
        "lock" -> R.drawable.button_art_lock
        "lock_others" -> R.drawable.button_art_lock_others
        "send_backward" -> R.drawable.button_art_send_backward
        "ungroup" -> R.drawable.button_art_ungroup
        "lesson_after" -> R.drawable.button_art_lesson_after
        "lesson_before" -> R.drawable.button_art_lesson_before
        "lesson_choose_story" -> R.drawable.button_art_lesson_choose_story
        "lesson_close" -> R.drawable.button_art_lesson_close
        "lesson_collapse" -> R.drawable.button_art_lesson_collapse
        "lesson_expand" -> R.drawable.button_art_lesson_expand
        "lesson_finish" -> R.drawable.button_art_lesson_finish
        "lesson_hint_hide" -> R.drawable.button_art_lesson_hint_hide
        "lesson_hint_show" -> R.drawable.button_art_lesson_hint_show
        "lesson_library" -> R.drawable.button_art_lesson_library
        "lesson_next" -> R.drawable.button_art_lesson_next
        "lesson_open_tool" -> R.drawable.button_art_lesson_open_tool
        "lesson_preview_pause" -> R.drawable.button_art_lesson_preview_pause
        "lesson_preview_play" -> R.drawable.button_art_lesson_preview_play
        "lesson_previous" -> R.drawable.button_art_lesson_previous
        "lesson_reference_copy" -> R.drawable.button_art_lesson_reference_copy
        "lesson_resume" -> R.drawable.button_art_lesson_resume
        "lesson_return_canvas" -> R.drawable.button_art_lesson_return_canvas
        "lesson_start" -> R.drawable.button_art_lesson_start
        "lesson_visual_example" -> R.drawable.button_art_lesson_visual_example
        "cap_flat" -> R.drawable.button_art_cap_flat
        "cap_point" -> R.drawable.button_art_cap_point
        "cap_round" -> R.drawable.button_art_cap_round
        "cap_square" -> R.drawable.button_art_cap_square
        "close_shape" -> R.drawable.button_art_close_shape
        "join_bevel" -> R.drawable.button_art_join_bevel
        "join_ends" -> R.drawable.button_art_join_ends
        "join_round" -> R.drawable.button_art_join_round
        "join_sharp" -> R.drawable.button_art_join_sharp
        "make_curve" -> R.drawable.button_art_make_curve
        "open_shape" -> R.drawable.button_art_open_shape
        "point_corner" -> R.drawable.button_art_point_corner
        "point_delete" -> R.drawable.button_art_point_delete
        "point_next" -> R.drawable.button_art_point_next
        "point_previous" -> R.drawable.button_art_point_previous
        "point_smooth" -> R.drawable.button_art_point_smooth
        "point_symmetric" -> R.drawable.button_art_point_symmetric
        "points_zoom" -> R.drawable.button_art_points_zoom
        "remove_width_point" -> R.drawable.button_art_remove_width_point
        "reverse" -> R.drawable.button_art_reverse
        "split" -> R.drawable.button_art_split
        "straighten" -> R.drawable.button_art_straighten
        "all_tools" -> R.drawable.button_art_all_tools
        "apply" -> R.drawable.button_art_apply
        "cancel" -> R.drawable.button_art_cancel
        "colour" -> R.drawable.button_art_colour
        "colour_none" -> R.drawable.button_art_colour_none
        "compare_raw" -> R.drawable.button_art_compare_raw
        "convert_to_path" -> R.drawable.button_art_convert_to_path
        "custom_colour" -> R.drawable.button_art_custom_colour
        "custom_colour_close" -> R.drawable.button_art_custom_colour_close
        "delete_object" -> R.drawable.button_art_delete_object
        "delete_project" -> R.drawable.button_art_delete_project
        "done" -> R.drawable.button_art_done
        "duplicate_object" -> R.drawable.button_art_duplicate_object
        "duplicate_project" -> R.drawable.button_art_duplicate_project
        "edit_sources" -> R.drawable.button_art_edit_sources
        "export" -> R.drawable.button_art_export
        "export_gif" -> R.drawable.button_art_export_gif
        "export_png" -> R.drawable.button_art_export_png
        "export_project" -> R.drawable.button_art_export_project
        "export_sequence" -> R.drawable.button_art_export_sequence
        "export_svg" -> R.drawable.button_art_export_svg
        "export_video" -> R.drawable.button_art_export_video
        "finger_drawing" -> R.drawable.button_art_finger_drawing
        "focus" -> R.drawable.button_art_focus
        "lang_en" -> R.drawable.button_art_lang_en
        "lang_es" -> R.drawable.button_art_lang_es
        "lang_fr" -> R.drawable.button_art_lang_fr
        "menu" -> R.drawable.button_art_menu
        "more" -> R.drawable.button_art_more
        "new_project" -> R.drawable.button_art_new_project
        "next_tracks" -> R.drawable.button_art_next_tracks
        "op_exclude" -> R.drawable.button_art_op_exclude
        "open_archive" -> R.drawable.button_art_open_archive
        "open_sample" -> R.drawable.button_art_open_sample
        "paint_fill" -> R.drawable.button_art_paint_fill
        "paint_outline" -> R.drawable.button_art_paint_outline
        "pivot" -> R.drawable.button_art_pivot
        "pivot_edit" -> R.drawable.button_art_pivot_edit
        "preset_custom" -> R.drawable.button_art_preset_custom
        "preset_landscape" -> R.drawable.button_art_preset_landscape
        "preset_portrait" -> R.drawable.button_art_preset_portrait
        "preset_square" -> R.drawable.button_art_preset_square
        "previous_tracks" -> R.drawable.button_art_previous_tracks
        "project_actions" -> R.drawable.button_art_project_actions
        "projects" -> R.drawable.button_art_projects
        "redo" -> R.drawable.button_art_redo
        "rename" -> R.drawable.button_art_rename
        "restore_sources" -> R.drawable.button_art_restore_sources
        "retry" -> R.drawable.button_art_retry
        "save_retry" -> R.drawable.button_art_save_retry
        "see_through" -> R.drawable.button_art_see_through
        "show_tools" -> R.drawable.button_art_show_tools
        "size_large" -> R.drawable.button_art_size_large
        "size_medium" -> R.drawable.button_art_size_medium
        "size_small" -> R.drawable.button_art_size_small
        "snap" -> R.drawable.button_art_snap
        "swap_order" -> R.drawable.button_art_swap_order
        "undo" -> R.drawable.button_art_undo
        "use_raw" -> R.drawable.button_art_use_raw
        "assist_gentle" -> R.drawable.button_art_assist_gentle
        "assist_off" -> R.drawable.button_art_assist_off
        "assist_shapes" -> R.drawable.button_art_assist_shapes
        "mode_animate" -> R.drawable.button_art_mode_animate
        "mode_create" -> R.drawable.button_art_mode_create
        "mode_edit" -> R.drawable.button_art_mode_edit
        "panel_expand" -> R.drawable.button_art_panel_expand
        "panel_reduce" -> R.drawable.button_art_panel_reduce
        "panel_reopen" -> R.drawable.button_art_panel_reopen
        "select_box" -> R.drawable.button_art_select_box
        "select_lasso" -> R.drawable.button_art_select_lasso
        "shape_ellipse" -> R.drawable.button_art_shape_ellipse
        "shape_polygon" -> R.drawable.button_art_shape_polygon
        "shape_rect" -> R.drawable.button_art_shape_rect
        "shape_star" -> R.drawable.button_art_shape_star
        "tool_arrange" -> R.drawable.button_art_tool_arrange
        "tool_combine" -> R.drawable.button_art_tool_combine
        "tool_frames" -> R.drawable.button_art_tool_frames
        "tool_keys" -> R.drawable.button_art_tool_keys
        "tool_motion" -> R.drawable.button_art_tool_motion
        "tool_outline" -> R.drawable.button_art_tool_outline
        "tool_shapes" -> R.drawable.button_art_tool_shapes
        "tool_sound" -> R.drawable.button_art_tool_sound
        else -> null
    }
}
