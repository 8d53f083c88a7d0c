/*
 * Lists the learning adventures, each with a key, a localized title and a badge. Each entry routes
 * lesson, project and before/after comparison requests to its own per-adventure object. Project
 * and comparison documents are then passed through AdventureArt.enrich with an art stage, except
 * for MotionLab and AtlasOne, whose documents are returned as built. The stage comes from
 * completion for projects, and from the step number and the before/after flag for comparisons.
 */
package app.zenveto.core.learn

import app.zenveto.core.doc.Document

/**
 * Each LessonText here is given three strings, in English, French and Spanish order. The key is a
 * plain identifier, and AtlasOne's differs in form from the single-word keys.
 */
enum class Adventure(val key: String, val title: LessonText, val badge: LessonText) {
    Pico(
        "pico",
        LessonText("YoYo & Pico", "YoYo et Pico", "YoYo y Pico"),
        LessonText("Creative Heart", "Cœur créatif", "Corazón creativo"),
    ),
    Prisma(
        "prisma",
        LessonText("Cyrine & Prisma", "Cyrine et Prisma", "Cyrine y Prisma"),
        LessonText("Sky Weaver", "Tisseuse du ciel", "Tejedora del cielo"),
    ),
    Miro(
        "miro",
        LessonText("Ilyane & Miro", "Ilyane et Miro", "Ilyane y Miro"),
        LessonText("Reef Director", "Cinéaste du récif", "Cineasta del arrecife"),
    ),
    Nova(
        "nova",
        LessonText("Diana & Nova", "Diana et Nova", "Diana y Nova"),
        LessonText("Moonlight Director", "Cinéaste lunaire", "Cineasta lunar"),
    ),
    Zipp(
        "zipp",
        LessonText("Lilia & Zipp", "Lilia et Zipp", "Lilia y Zipp"),
        LessonText("Wind Director", "Cinéaste du vent", "Cineasta del viento"),
    ),
    AtlasOne(
        "prisma-atlas-e01",
        LessonText("Cyrine · Episode 1", "Cyrine · Épisode 1", "Cyrine · Episodio 1"),
        LessonText("Constellation Director", "Cinéaste des constellations", "Director de constelaciones"),
    ),
    MotionLab(
        "motion-lab",
        LessonText("Motion Lab · Orbit Courier", "Labo animé · Courrier orbital", "Laboratorio animado · Mensajero orbital"),
        LessonText("Motion Director", "Réalisateur d’animation", "Director de animación"),
    );

    /**
     * Only AtlasOne has mission ids; every other entry yields an empty list, computed afresh on
     * each access.
     */
    val missionIds: List<String> get() = if (this == AtlasOne) AtlasEpisodeOne.missionIds else emptyList()
    /**
     * This when covers all seven entries with no else branch. A new entry will not compile until
     * it is mapped here, in rawProject and in comparison.
     */
    val lessons: List<PicoLesson> get() = when (this) {
        Pico -> PicoLessons.all
        Prisma -> PrismaLessons.all
        Miro -> MiroLessons.all
        Nova -> NovaLessons.all
        Zipp -> ZippLessons.all
        AtlasOne -> AtlasEpisodeLessons.all
        MotionLab -> MotionLabLessons.all
    }

    /**
     * Builds the document without art; project is the public path that adds the art stage.
     */
    private fun rawProject(finished: Boolean, language: String) = when (this) {
        Pico -> PicoProject.build(finished, language)
        Prisma -> PrismaProject.build(finished, language)
        Miro -> MiroProject.build(finished, language)
        Nova -> NovaProject.build(finished, language)
        Zipp -> ZippProject.build(finished, language)
        AtlasOne -> AtlasEpisodeOne.build(finished, language)
        MotionLab -> MotionLabProject.build(finished, language)
    }

    fun project(finished: Boolean, language: String): Document {
        val enriched = rawProject(finished, language)
        return when (this) {
            // For every other entry, a finished project gets the full art stage 15 and an
            // unfinished one gets stage 1.
            MotionLab, AtlasOne -> enriched
            else -> AdventureArt.enrich(enriched, this, if (finished) 15 else 1)
        }
    }

    /**
     * Picks the before or after document for a step from the adventure's own source; Pico alone
     * takes it from PicoDemonstrations rather than its project object.
     */
    fun comparison(step: Int, after: Boolean, language: String): Document {
        val enriched = when (this) {
            Pico -> PicoDemonstrations.comparison(step, after, language)
            Prisma -> PrismaProject.comparison(step, after, language)
            Miro -> MiroProject.comparison(step, after, language)
            Nova -> NovaProject.comparison(step, after, language)
            Zipp -> ZippProject.comparison(step, after, language)
            AtlasOne -> AtlasEpisodeOne.comparison(step, after, language)
            MotionLab -> MotionLabProject.comparison(step, after, language)
        }
        return when (this) {
            MotionLab, AtlasOne -> enriched
            else -> {
                // Art stage: step 9 keeps 9, "after" at step 0 shows the full art (15),
                // otherwise "before" shows the previous stage, never below 1
                val stage = when {
                    step == 9 -> 9
                    // For example, step 4 gives stage 4 after and 3 before, while step 1 before
                    // gives 0, which is raised to 1.
                    after -> step.takeIf { it != 0 } ?: 15
                    else -> (step - 1).coerceAtLeast(1)
                }
                AdventureArt.enrich(enriched, this, stage)
            }
        }
    }
}
