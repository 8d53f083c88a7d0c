/*
 * Holds the Atlas episode's lesson script as one read-only list. Kotlin builds the list once, the
 * first time the object is accessed. Each entry is a PicoLesson built from four LessonText values,
 * followed by a plain string such as "Select", "Points", "Combine", "Arrange", "Keys", "Motion" or
 * "Frames". Every LessonText takes three strings in the same order: English, then French, then
 * Spanish. The code here computes and checks nothing, so callers read the entries in the order
 * they are listed.
 */
package app.zenveto.core.learn

/** Lessons for the Atlas episode. */
object AtlasEpisodeLessons {
    /**
     * There are twelve entries, and the episode text speaks of "twelve missions" and "twelve
     * self-checks", so adding or removing a lesson also means changing that wording in all three
     * languages. The timings also recur across lessons and translations: 7, 14, 17 and 22 seconds,
     * a start near 15 seconds lasting 4 seconds, and a 24-second reference. Nothing here keeps
     * these in agreement. The trailing tool string is a bare string, so a misspelling still
     * compiles. Moving an entry changes the list index that every consumer sees.
     */
    val all = listOf(
        PicoLesson(
            LessonText("A compass with a secret", "Une boussole mystérieuse", "Una brújula con un secreto"),
            LessonText(
                "Watch the 24-second reference. Cyrine first turns the needle the wrong way; Prisma notices the curved constellation. The light finally reveals a broken bridge. This reference is separate from your drawing.",
                "Regarde la référence de 24 secondes. Cyrine tourne d’abord l’aiguille du mauvais côté ; Prisma repère la constellation courbe. Le signal révèle enfin un pont brisé. La référence est séparée de ton dessin.",
                "Mira la referencia de 24 segundos. Cyrine gira primero la aguja hacia el lado equivocado; Prisma descubre la constelación curva. La luz revela un puente roto. La referencia está separada de tu dibujo."),
            LessonText("I can explain the mistake and the discovery.", "Je peux expliquer l’erreur et la découverte.", "Puedo explicar el error y el descubrimiento."),
            LessonText("Scrub around 7, 17 and 22 seconds. Watch the needle, light and map.", "Observe vers 7, 17 et 22 secondes : aiguille, lumière et carte.", "Revisa cerca de 7, 17 y 22 segundos: aguja, luz y mapa."),
            "Select"),

        PicoLesson(
            LessonText("Your own episode", "Ton propre épisode", "Tu propio episodio"),
            LessonText(
                "Start your workshop. The two characters and garden are provided. Keep the scenery locked and zoom comfortably. Your sky-garden prologue and its badge are unchanged. This episode has its own saved drawing and twelve missions.",
                "Commence ton atelier. Les personnages et le jardin sont fournis. Garde le décor verrouillé et règle le zoom. Le prologue et son badge restent intacts. Cet épisode possède son propre dessin enregistré et douze missions.",
                "Inicia tu taller. Los personajes y el jardín están preparados. Conserva el fondo bloqueado y ajusta el zoom. El prólogo y su insignia quedan intactos. Este episodio tiene su propio dibujo guardado y doce misiones."),
            LessonText("My garden stays still while I select a character.", "Mon jardin reste fixe quand je sélectionne un personnage.", "El jardín queda fijo al seleccionar un personaje."),
            LessonText("Two fingers move the view. A single selected group moves only that group.", "Deux doigts déplacent la vue. Un groupe sélectionné ne déplace que lui.", "Dos dedos mueven la vista. Un grupo seleccionado solo mueve ese grupo."),
            "Select"),

        PicoLesson(
            LessonText("Place the star compass", "Place la boussole étoilée", "Coloca la brújula estelar"),
            LessonText(
                "Select the compass between the friends. Move it slightly, then Undo and Redo. Leave the characters fixed. Choose a comfortable position below the constellation; do not rebuild their entire bodies.",
                "Sélectionne la boussole entre les amis. Déplace-la légèrement, puis Annuler et Rétablir. Garde les personnages fixes. Place-la sous la constellation ; inutile de reconstruire les personnages.",
                "Selecciona la brújula entre los amigos. Muévela un poco y prueba Deshacer y Rehacer. Deja fijos los personajes. Sitúala bajo la constelación; no hace falta reconstruirlos."),
            LessonText("Only the compass moves and Undo restores it.", "Seule la boussole bouge et Annuler la restaure.", "Solo se mueve la brújula y Deshacer la restaura."),
            LessonText("Select the whole compass group before moving.", "Sélectionne le groupe complet avant de déplacer.", "Selecciona todo el grupo antes de moverlo."),
            "Select"),

        PicoLesson(
            LessonText("Restore the intentional curve", "Retrouve la courbe voulue", "Recupera la curva intencional"),
            LessonText(
                "Open Points on the needle inside the compass. Move its two middle anchors into a gentle asymmetric bend. Keep the endpoints fixed and the path open. Compare Before and Result: cleaning a curve should preserve its personality.",
                "Ouvre Points sur l’aiguille dans la boussole. Déplace ses deux points centraux pour créer une courbe asymétrique douce. Garde les extrémités fixes et le tracé ouvert. Compare Avant et Résultat : affiner une courbe doit préserver sa personnalité.",
                "Abre Puntos en la aguja dentro de la brújula. Mueve sus dos puntos centrales para crear una curva asimétrica suave. Conserva los extremos fijos y el trazado abierto. Compara Antes y Resultado: refinar debe conservar su personalidad."),
            LessonText("My needle stays open without extra corners.", "Mon aiguille reste ouverte sans coins ajoutés.", "Mi aguja queda abierta sin esquinas añadidas."),
            LessonText("Open tool selects the provided needle if it still exists. If deleted, select your replacement manually.", "Ouvrir l’outil sélectionne l’aiguille fournie si elle existe. Sinon, sélectionne ton nouveau tracé.", "Abrir herramienta selecciona la aguja original si existe. Si la borraste, selecciona tu nuevo trazado."),
            "Points"),

        PicoLesson(
            LessonText("Let the handles breathe", "Adoucis les poignées", "Suaviza los controles"),
            LessonText(
                "Select a middle anchor and adjust its round handles. Compare a sharp bend with a smooth curve. Do not add points just to hide a wobble. Zoom out, then Undo if the silhouette has become smaller or tangled.",
                "Sélectionne un point central et ajuste ses poignées rondes. Compare un angle dur avec une courbe douce. N’ajoute pas des points pour cacher une hésitation. Recule et annule si la silhouette rétrécit ou s’emmêle.",
                "Selecciona un punto central y ajusta sus controles redondos. Compara una esquina con una curva suave. No añadas puntos para ocultar una vibración. Aleja la vista y deshaz si la silueta se encoge o se cruza."),
            LessonText("The curve is smooth and both ends stay fixed.", "La courbe est douce et ses extrémités restent fixes.", "La curva es suave y sus extremos quedan fijos."),
            LessonText("A few anchors are easier to edit. Try Smooth, then drag one handle.", "Quelques points suffisent. Essaie Lisse, puis déplace une poignée.", "Pocos puntos son más fáciles. Prueba Suave y arrastra un control."),
            "Points"),

        PicoLesson(
            LessonText("A real crescent window", "Une vraie fenêtre en croissant", "Una ventana creciente real"),
            LessonText(
                "Enter the compass group and select the gold disk first, turquoise cutter second. In Combine choose Subtract and Apply. The dark sky should show through the crescent. Restore sources to revise it, or Undo to recover both shapes.",
                "Entre dans le groupe boussole et sélectionne le disque doré puis la découpe turquoise. Dans Combiner, choisis Soustraction puis Appliquer. Le ciel doit apparaître dans l’ouverture. Restaure les sources pour la modifier, ou annule pour retrouver les deux formes.",
                "Entra en el grupo brújula y selecciona primero el disco dorado y después el recorte turquesa. En Combinar elige Restar y Aplicar. El cielo debe verse por el hueco. Restaura las formas para modificarlo o deshaz para recuperarlas."),
            LessonText("The cutout is real and I can recover its sources.", "La découpe est réelle et je peux retrouver ses sources.", "El recorte es real y puedo recuperar sus formas."),
            LessonText("Selection order matters. Swap order if the wrong part disappears.", "L’ordre compte. Inverse-le si la mauvaise partie disparaît.", "El orden importa. Cámbialo si desaparece la parte equivocada."),
            "Combine"),

        PicoLesson(
            LessonText("Your personal star seal", "Ton sceau étoilé personnel", "Tu sello estelar personal"),
            LessonText(
                "Inside the compass, select the overlapping lilac diamond and star below the dial. Combine them with Union. Choose a personal fill color. Keep the result editable and compare its silhouette at normal zoom.",
                "Dans la boussole, sélectionne le losange lilas et l’étoile superposés sous le cadran. Combine-les avec Union. Choisis ta couleur. Garde le résultat modifiable et observe sa silhouette à taille normale.",
                "Dentro de la brújula selecciona el rombo lila y la estrella superpuestos bajo la esfera. Combínalos con Unión. Elige tu color. Mantén editable el resultado y revisa su silueta a tamaño normal."),
            LessonText("My seal has one clear silhouette and a personal color.", "Mon sceau a une silhouette claire et ma propre couleur.", "Mi sello tiene una silueta clara y mi propio color."),
            LessonText("Keep both operands in the same group; do not select the whole compass.", "Garde les formes dans le même groupe ; ne sélectionne pas toute la boussole.", "Conserva ambas formas en el mismo grupo; no selecciones toda la brújula."),
            "Combine"),

        PicoLesson(
            LessonText("A pivot that stays put", "Un pivot stable", "Un pivote estable"),
            LessonText(
                "Select the needle, then set its pivot at the compass pin. Rotate it a little and Undo. The housing and star seal must stay still. Check the illustrated pivot before making animation keys.",
                "Sélectionne l’aiguille et place son pivot sur l’axe de la boussole. Tourne-la légèrement puis annule. Le boîtier et le sceau doivent rester fixes. Observe le pivot illustré avant de créer les clés.",
                "Selecciona la aguja y coloca su pivote en el eje de la brújula. Gírala un poco y deshaz. La carcasa y el sello deben quedar fijos. Revisa el pivote ilustrado antes de crear claves."),
            LessonText("The needle turns around its pin without drifting.", "L’aiguille tourne autour de son axe sans dériver.", "La aguja gira alrededor de su eje sin desplazarse."),
            LessonText("The pivot belongs to the needle, not the compass group.", "Le pivot appartient à l’aiguille, pas au groupe boussole.", "El pivote pertenece a la aguja, no al grupo brújula."),
            "Arrange"),

        PicoLesson(
            LessonText("Mistake, pause, discovery", "Erreur, pause, découverte", "Error, pausa, descubrimiento"),
            LessonText(
                "In Keys, keep the needle selected. Add a neutral pose at zero, a wrong turn near 7 seconds, then a corrected turn near 14 seconds. Leave a pause between the two. Scrub the diamonds and keep the garden fixed.",
                "Dans Clés, garde l’aiguille sélectionnée. Crée une pose neutre à zéro, une mauvaise direction vers 7 secondes puis une correction vers 14 secondes. Laisse une pause. Observe les losanges sans déplacer le jardin.",
                "En Claves mantén seleccionada la aguja. Crea una pose neutra en cero, un giro equivocado hacia 7 segundos y una corrección hacia 14 segundos. Deja una pausa. Revisa los rombos sin mover el jardín."),
            LessonText("Three poses tell a readable little story.", "Trois poses racontent une petite histoire lisible.", "Tres poses cuentan una pequeña historia clara."),
            LessonText("Edit the selected key in Animate, not the base design. The provided reference shows the complete timing.", "Modifie la clé choisie dans Animer, pas le dessin de base. La référence montre le rythme complet.", "Edita la clave elegida en Animar, no el diseño base. La referencia muestra el ritmo completo."),
            "Keys"),

        PicoLesson(
            LessonText("Send the light along a curve", "Envoie la lumière sur une courbe", "Envía la luz por una curva"),
            LessonText(
                "Select the small star signal. In Motion attach it to the provided open guide, or draw your own route. Start near 15 seconds with a duration of 4 seconds, smooth easing and orientation off. Keep the route open and play through the landing.",
                "Sélectionne le petit signal étoilé. Dans Mouvement, attache-le au guide ouvert fourni ou trace ton trajet. Début vers 15 secondes, durée 4 secondes, accélération douce et orientation désactivée. Garde le guide ouvert et vérifie l’arrivée.",
                "Selecciona la pequeña señal estelar. En Movimiento vincúlala a la guía abierta o dibuja tu ruta. Inicio cerca de 15 segundos, duración de 4 segundos, suavizado y orientación desactivada. Mantén abierta la guía y revisa la llegada."),
            LessonText("Only the signal follows my scheduled route.", "Seul le signal suit mon trajet programmé.", "Solo la señal sigue mi ruta programada."),
            LessonText("This is a timed cue, not a collision trigger. Check before, during and after its start.", "C’est un départ programmé, pas une collision. Vérifie avant, pendant et après.", "Es una señal programada, no una colisión. Revisa antes, durante y después."),
            "Motion"),

        PicoLesson(
            LessonText("Prisma notices the answer", "Prisma trouve la réponse", "Prisma descubre la respuesta"),
            LessonText(
                "Enter Prisma’s group and find the provided blink sequence. Compare its open and closed drawings, use onion skin and keep the blink brief. Optional: add a gentle mane rotation in Keys. Leave Cyrine and the scenery still.",
                "Entre dans le groupe Prisma et repère sa séquence de clignement. Compare les yeux ouverts et fermés avec la pelure d’oignon et garde le clignement bref. Facultatif : ajoute une légère rotation de crinière dans Clés. Garde Cyrine et le décor fixes.",
                "Entra en el grupo Prisma y busca su secuencia de parpadeo. Compara ojos abiertos y cerrados con papel cebolla y mantén breve el parpadeo. Opcional: añade un giro suave de melena en Claves. Deja fijos a Cyrine y al fondo."),
            LessonText("The eyes reopen and the reaction stays aligned.", "Les yeux se rouvrent et la réaction reste alignée.", "Los ojos se reabren y la reacción queda alineada."),
            LessonText("Frame drawings differ from transform keys. Duplicate a frame before editing it.", "Les dessins diffèrent des clés. Duplique une image avant de la modifier.", "Los dibujos por fotogramas difieren de las claves. Duplica antes de editar."),
            "Frames"),

        PicoLesson(
            LessonText("Your constellation premiere", "La première de ta constellation", "El estreno de tu constelación"),
            LessonText(
                "Replay from the start. Compare the supplied finished reference: the constellation brightens and the broken-bridge map appears near 22 seconds. Save, leave and reopen your own episode. Export a still or a supported short animation and inspect the real file. Add one personal detail before confirming your twelve self-checks. More episodes are planned, not installed yet.",
                "Relis depuis le début. Compare la référence terminée : la constellation s’éclaire et la carte du pont apparaît vers 22 secondes. Enregistre, quitte et rouvre ton épisode. Exporte une image ou une animation compatible et vérifie le fichier. Ajoute un détail personnel avant de confirmer tes douze étapes. Les prochains épisodes sont prévus, pas encore installés.",
                "Reproduce desde el inicio. Compara la referencia terminada: la constelación se ilumina y el mapa aparece hacia 22 segundos. Guarda, sal y reabre tu episodio. Exporta una imagen o animación compatible y revisa el archivo real. Añade un detalle propio antes de confirmar las doce revisiones. Los próximos episodios están previstos, aún no instalados."),
            LessonText("My editable episode reopens and I checked an export.", "Mon épisode modifiable se rouvre et j’ai vérifié un export.", "Mi episodio editable se reabre y comprobé una exportación."),
            LessonText("The example never replaces your drawing. The badge is a self-check reward, not automatic grading.", "L’exemple ne remplace jamais ton dessin. Le badge récompense ton autoévaluation, sans note automatique.", "El ejemplo nunca sustituye tu dibujo. La insignia reconoce tu revisión, no una calificación automática."),
            "Select")
    )
}
