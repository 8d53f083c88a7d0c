package app.zenveto.core.anim

/** Where a document is being rendered. */
enum class Purpose { Editor, Export }
