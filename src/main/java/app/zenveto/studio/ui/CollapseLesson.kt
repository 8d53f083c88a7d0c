package app.zenveto.studio.ui

/**
 * Collapses the lesson when it is shown as a floating panel.
 */
suspend fun collapseLesson(floatingLesson: Boolean, vm: EditorViewModel) {
	// A lesson that is not floating keeps whatever expanded state it already has.
	if (floatingLesson) vm.lessonExpanded = false
}
