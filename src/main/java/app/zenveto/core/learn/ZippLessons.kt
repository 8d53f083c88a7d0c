/*
 * Holds the fixed lesson content for a sixteen-step drawing and animation course built around a
 * runner called Zipp, all as literal data with no logic. Each lesson is a PicoLesson whose title,
 * recipe, checkpoint and hint are LessonText values carrying the same sentence in English, French
 * and Spanish, plus a plain tool string. The list order follows the course: later recipes build on
 * parts made earlier, and the last lesson reviews the work of the ones before it.
 */
package app.zenveto.core.learn

/**
 * As a Kotlin object, this is created once, on first access, and its list is shared by every
 * caller. Nothing here can change the list after that, so the content stays the same for the life
 * of the process.
 */
object ZippLessons {
    /**
     * Read-only list of sixteen lessons, in course order. Reordering them would break the text,
     * not the types: for example, the sprint lesson asks the learner to group Zipp's parts, which
     * earlier lessons create, and the premiere lesson checks the silhouette, shell, badge opening,
     * guide, pivots, blink and wind from earlier steps. Every LessonText call passes its three
     * strings by position in the same order: English, then French, then Spanish. New entries must
     * keep that order. The tool value is a free string, so the compiler does not check its
     * spelling. Lessons with the same tool repeat the same hint text as separate literals: Select
     * three times, and Shapes, Arrange and Frames twice each. Editing one copy of a hint does not
     * change the others.
     */
    val all: List<PicoLesson> = listOf(
        PicoLesson(
            title = LessonText("Welcome to Cloud Circuit", "Bienvenue au circuit des nuages", "Bienvenida al circuito de nubes"),
            recipe = LessonText("Open the finished eight-second example. Lilia has designed a sky course for Zipp, an original coral wind runner. Watch the scheduled sprint, leg and tail keys, blink and wind drawings. Return to your practice project; the example never replaces your drawing.", "Ouvre l’exemple de huit secondes. Lilia a créé un parcours aérien pour Zipp, un coureur corail original. Observe sprint programmé, clés des pattes et queue, clignement et vent dessiné. Reviens à ton projet : l’exemple ne le remplace jamais.", "Abre el ejemplo de ocho segundos. Lilia creó una pista aérea para Zipp, un corredor coral original. Observa carrera programada, claves de patas y cola, parpadeo y viento dibujado. Vuelve a tu proyecto: el ejemplo nunca lo sustituye."),
            checkpoint = LessonText("I can distinguish route, keys and frame drawings.", "Je distingue trajet, clés et dessins animés.", "Distingo ruta, claves y dibujos animados."),
            hint = LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            tool = "Select"
        ),
        PicoLesson(
            title = LessonText("Protect your floating course", "Protège ton parcours flottant", "Protege tu pista flotante"),
            recipe = LessonText("Find the locked Cloud Circuit layer. Pan and zoom with two fingers so you can see both characters and the racing lane. Keep the platform fixed. Collapse the coach while drawing and reopen it by its heading. Save your practice project before building the runner.", "Repère le circuit verrouillé. Déplace et zoome avec deux doigts pour voir personnages et piste. Garde la plateforme fixe. Replie le guide pour dessiner, puis touche son titre pour le retrouver. Enregistre ton atelier avant le coureur.", "Busca el circuito bloqueado. Desplaza y amplía con dos dedos para ver personajes y pista. Conserva la plataforma fija. Pliega la guía al dibujar y toca su título para volver. Guarda tu taller antes de crear al corredor."),
            checkpoint = LessonText("The course stays fixed while I change my view.", "Le circuit reste fixe quand je change de vue.", "La pista queda fija al cambiar mi vista."),
            hint = LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            tool = "Select"
        ),
        PicoLesson(
            title = LessonText("Build a friendly runner silhouette", "Construis une silhouette de coureur", "Construye una silueta de corredor"),
            recipe = LessonText("Use an ellipse for a wide coral body and Pen for a closed head with a small rounded ear and long muzzle. Add a cream belly. Select, move and resize the parts without moving the course. Leave space behind the body for a flowing tail and above it for shell plates.", "Crée un corps corail ovale et une tête fermée avec Plume, petite oreille ronde et museau allongé. Ajoute un ventre crème. Ajuste les pièces sans déplacer le circuit. Réserve la place de la queue derrière et de la carapace au-dessus.", "Crea cuerpo coral ovalado y cabeza cerrada con Pluma, oreja pequeña y hocico largo. Añade barriga crema. Ajusta piezas sin mover la pista. Reserva espacio detrás para la cola y encima para las placas del caparazón."),
            checkpoint = LessonText("My silhouette is closed, readable and independently movable.", "Ma silhouette est fermée, lisible et mobile seule.", "Mi silueta es cerrada, clara y se mueve sola."),
            hint = LessonText("Choose Ellipse or Rectangle first. Drag a clear silhouette, then resize with Select; keep both the shape and its outline readable.", "Choisis Ellipse ou Rectangle. Trace une silhouette claire puis ajuste avec Sélection ; garde forme et contour lisibles.", "Elige Elipse o Rectángulo. Dibuja una silueta clara y ajusta con Selección; conserva legibles forma y contorno."),
            tool = "Shapes"
        ),
        PicoLesson(
            title = LessonText("Construct the ribbon tail and legs", "Construis la queue-ruban et les pattes", "Construye cola de cinta y patas"),
            recipe = LessonText("Draw an open S-shaped tail guide and two bent leg guides. Construct soft widths with round caps. Add cream running paws and a thin highlight on the tail. Keep each leg and the tail in separate groups so their pivots can be animated later.", "Trace un guide de queue ouvert en S et deux guides de pattes pliées. Construis des largeurs douces aux bouts ronds. Ajoute pieds crème et reflet fin de queue. Groupe chaque patte et la queue séparément pour leurs pivots.", "Traza una guía abierta en S para cola y dos guías dobladas para patas. Construye anchuras suaves con extremos redondos. Añade patas crema y brillo de cola. Agrupa cada pata y cola por separado para animar sus pivotes."),
            checkpoint = LessonText("Tail and legs keep separate editable centre guides.", "Queue et pattes gardent leurs guides séparés modifiables.", "Cola y patas conservan guías separadas editables."),
            hint = LessonText("Select the open centre curve first. Adjust width gently; the two endpoints remain the ribbon’s caps.", "Choisis le guide central ouvert. Ajuste sa largeur : les extrémités forment les bouts du ruban.", "Elige primero la curva central abierta. Ajusta anchura: los extremos forman las puntas."),
            tool = "Construct"
        ),
        PicoLesson(
            title = LessonText("Layer the wind shell", "Superpose la carapace du vent", "Superpón el caparazón del viento"),
            recipe = LessonText("Draw five rounded closed plates across Zipp’s back. Overlap them gently and vary the coral, rose and peach colours. Add one curved highlight per plate. Keep the shell behind the face and above the body, with a smooth silhouette rather than sharp spikes.", "Dessine cinq plaques fermées arrondies sur le dos. Superpose-les doucement, en corail, rose et pêche. Ajoute un reflet courbe par plaque. Garde la carapace derrière le visage et au-dessus du corps, sans pointes agressives.", "Dibuja cinco placas cerradas redondas sobre la espalda. Superpónlas suavemente en coral, rosa y melocotón. Añade un brillo curvo por placa. Conserva caparazón detrás del rostro y encima del cuerpo, sin puntas agresivas."),
            checkpoint = LessonText("The shell reads clearly without hiding the face.", "La carapace est lisible sans cacher le visage.", "El caparazón se lee sin tapar el rostro."),
            hint = LessonText("Use a few anchors, then drag handles. Close only a silhouette; keep motion and ribbon guides open.", "Utilise peu de points et ajuste les poignées. Ferme une silhouette, garde les guides ouverts.", "Usa pocos puntos y ajusta controles. Cierra siluetas, conserva abiertas las guías."),
            tool = "Pen"
        ),
        PicoLesson(
            title = LessonText("Cut the wind badge", "Découpe le badge du vent", "Recorta la insignia del viento"),
            recipe = LessonText("Place a mint circle on the belly and overlap a narrow rectangle through it. Select both and Subtract the rectangle to create an open wind slot. Inspect the actual opening, Undo to recover both sources, then Redo. Keep the boolean editable instead of flattening it.", "Place un cercle menthe sur le ventre et un rectangle étroit au travers. Sélectionne les deux et soustrais le rectangle pour une ouverture. Vérifie le trou, annule pour retrouver les sources, puis rétablis. Garde le booléen modifiable.", "Coloca círculo menta en barriga y rectángulo estrecho atravesándolo. Selecciona ambos y resta el rectángulo para abrir una ranura. Revisa el hueco, deshaz para recuperar fuentes y rehace. Conserva el booleano editable."),
            checkpoint = LessonText("The badge has a real opening and recoverable sources.", "Le badge a une vraie ouverture et ses sources.", "La insignia tiene hueco real y fuentes recuperables."),
            hint = LessonText("Subtract keeps the first shape and removes the second. Preview or swap order; Undo restores both sources.", "Soustraction conserve la première forme et retire la seconde. Prévisualise ou inverse ; Annuler restaure les sources.", "Restar conserva la primera forma y quita la segunda. Revisa o invierte; Deshacer restaura las fuentes."),
            tool = "Combine"
        ),
        PicoLesson(
            title = LessonText("Give Zipp a confident face", "Donne un regard confiant à Zipp", "Dale a Zipp una mirada segura"),
            recipe = LessonText("Build an eye from white ellipse, teal iris, dark pupil and small highlight. Add a nose, open curved smile, warm cheek and three freckles. Group the eye parts separately from the head. Zoom out: Zipp should look friendly and alert without needing tiny details.", "Construis œil blanc, iris turquoise, pupille et reflet. Ajoute nez, sourire courbe ouvert, joue et trois taches. Groupe les yeux séparément de la tête. Recule : Zipp doit paraître amical et éveillé sans trop de petits détails.", "Construye ojo blanco, iris turquesa, pupila y brillo. Añade nariz, sonrisa curva abierta, mejilla y tres pecas. Agrupa ojos separados de cabeza. Aleja: Zipp debe verse amable y despierto sin demasiados detalles pequeños."),
            checkpoint = LessonText("Zipp’s expression remains clear at normal zoom.", "L’expression de Zipp reste claire sans zoom.", "La expresión de Zipp queda clara sin ampliar."),
            hint = LessonText("Choose Ellipse or Rectangle first. Drag a clear silhouette, then resize with Select; keep both the shape and its outline readable.", "Choisis Ellipse ou Rectangle. Trace une silhouette claire puis ajuste avec Sélection ; garde forme et contour lisibles.", "Elige Elipse o Rectángulo. Dibuja una silueta clara y ajusta con Selección; conserva legibles forma y contorno."),
            tool = "Shapes"
        ),
        PicoLesson(
            title = LessonText("Arrange the cloud gates", "Dispose les portes des nuages", "Organiza las puertas de nubes"),
            recipe = LessonText("Build three gates from a straight post, a closed curved pennant and a small star. Group each gate’s pieces, then space the groups across the sky course. Keep the gates separate from Zipp. Compare their heights and leave a clear route for the sprint.", "Crée trois portes avec poteau droit, fanion fermé courbe et étoile. Groupe les pièces de chaque porte, puis espace les groupes. Sépare-les de Zipp. Compare les hauteurs et garde un passage lisible pour la course.", "Crea tres puertas con poste recto, banderín curvo cerrado y estrella. Agrupa piezas de cada puerta y separa los grupos. Mantenlos fuera de Zipp. Compara alturas y deja una ruta clara para la carrera."),
            checkpoint = LessonText("Each gate moves together without moving the runner.", "Chaque porte bouge ensemble sans déplacer Zipp.", "Cada puerta se mueve junta sin mover a Zipp."),
            hint = LessonText("Group only the character parts. Enter its group for one limb; exit before moving the whole character.", "Groupe seulement le personnage. Entre pour une patte ; sors avant de déplacer le tout.", "Agrupa solo al personaje. Entra para una pata; sal antes de moverlo entero."),
            tool = "Arrange"
        ),
        PicoLesson(
            title = LessonText("Meet Lilia the circuit designer", "Rencontre Lilia, créatrice du circuit", "Conoce a Lilia, diseñadora del circuito"),
            recipe = LessonText("Build Lilia with a face ellipse, swept hair and ponytail, mint jacket and running shoes. Construct her greeting arm around a bent guide. Group Lilia separately from Zipp and the course. Move her beside the lane and add a star clip or a personal jacket detail.", "Construis Lilia avec visage ovale, cheveux et queue de cheval, veste menthe et chaussures. Construis un bras qui salue autour d’un guide courbe. Groupe Lilia à part et place-la près de la piste. Personnalise veste ou barrette.", "Construye a Lilia con rostro ovalado, pelo y coleta, chaqueta menta y zapatillas. Construye brazo saludando sobre guía curva. Agrupa a Lilia aparte y colócala junto a la pista. Personaliza chaqueta o pinza."),
            checkpoint = LessonText("Lilia moves independently from Zipp and the course.", "Lilia bouge indépendamment de Zipp et du circuit.", "Lilia se mueve independiente de Zipp y pista."),
            hint = LessonText("Group only the character parts. Enter its group for one limb; exit before moving the whole character.", "Groupe seulement le personnage. Entre pour une patte ; sors avant de déplacer le tout.", "Agrupa solo al personaje. Entra para una pata; sal antes de moverlo entero."),
            tool = "Arrange"
        ),
        PicoLesson(
            title = LessonText("Smooth a racing breeze", "Adoucis une brise de course", "Suaviza una brisa de carrera"),
            recipe = LessonText("Select the practice breeze and open Edit points. Move the middle anchor and adjust its handles into a smooth arch. Compare Before and Result. Keep both endpoints in place and the path open. Use a few anchors rather than adding extra corners.", "Sélectionne la brise d’exercice et ouvre Modifier les points. Déplace le point central et ses poignées pour une arche douce. Compare Avant et Résultat. Garde les bouts fixes et la courbe ouverte sans ajouter de coins.", "Selecciona la brisa de práctica y abre Editar puntos. Mueve punto central y controles para un arco suave. Compara Antes y Resultado. Mantén extremos fijos y curva abierta, sin añadir esquinas."),
            checkpoint = LessonText("My curve stays open with unchanged endpoints.", "Ma courbe reste ouverte avec ses bouts fixes.", "Mi curva sigue abierta con extremos fijos."),
            hint = LessonText("Select the path, then a single anchor. Move its handles first; keep the first and last anchor fixed.", "Choisis le tracé puis un point. Ajuste ses poignées ; garde les deux extrémités fixes.", "Elige el trazado y un punto. Ajusta controles y conserva fijos ambos extremos."),
            tool = "Points"
        ),
        PicoLesson(
            title = LessonText("Schedule the cloud sprint", "Programme le sprint des nuages", "Programa la carrera de nubes"),
            recipe = LessonText("Group all Zipp’s parts and draw a short open motion guide. Attach only the whole runner. Set the start to one second and the trip to three seconds with smooth easing and ping-pong. Play: Lilia, gates and the platform must stay fixed while Zipp travels.", "Groupe les pièces de Zipp et trace un court guide ouvert. Attache seulement le coureur entier. Départ à une seconde, durée trois secondes, douceur et aller-retour. Lis : Lilia, portes et plateforme restent fixes pendant son trajet.", "Agrupa piezas de Zipp y dibuja guía abierta corta. Vincula solo al corredor completo. Inicio a un segundo, duración tres segundos, suavizado y vaivén. Reproduce: Lilia, puertas y plataforma quedan fijas durante su ruta."),
            checkpoint = LessonText("Only the whole runner follows the scheduled path.", "Seul le coureur entier suit le trajet prévu.", "Solo el corredor completo sigue la ruta programada."),
            hint = LessonText("Select the whole character before attaching a guide. Keep orientation off and check the one-second start delay.", "Choisis le personnage entier. Garde l’orientation désactivée et vérifie le départ à une seconde.", "Selecciona el personaje entero. Desactiva orientación y revisa el inicio a un segundo."),
            tool = "Motion"
        ),
        PicoLesson(
            title = LessonText("Animate running poses", "Anime les poses de course", "Anima poses de carrera"),
            recipe = LessonText("Enter Zipp’s group and select one leg. Place its pivot at the hip. Add neutral, forward, back and return rotation keys, using small angles and smooth easing. Repeat gently for the tail at its base. Scrub: both must stay attached during the scheduled sprint.", "Entre dans Zipp et choisis une patte. Place le pivot à la hanche. Ajoute clés neutre, avant, arrière et retour avec de petits angles doux. Fais onduler la queue à sa base. Défile : les pièces restent attachées pendant le sprint.", "Entra en Zipp y elige una pata. Sitúa pivote en cadera. Añade claves neutra, adelante, atrás y regreso con ángulos pequeños y suaves. Repite en cola desde su base. Recorre: las piezas siguen unidas durante la carrera."),
            checkpoint = LessonText("Leg and tail rotate from their attachments without drifting.", "Patte et queue pivotent à leur attache sans dériver.", "Pata y cola giran desde sus uniones sin desplazarse."),
            hint = LessonText("Keep the same part selected. Place its pivot at the joint before adding rotation keys; scrub between poses.", "Garde la même pièce sélectionnée. Place le pivot à l’articulation avant les clés ; compare les poses.", "Mantén la misma pieza seleccionada. Sitúa el pivote en la unión antes de las claves; compara poses."),
            tool = "Keys"
        ),
        PicoLesson(
            title = LessonText("A quick blink before the race", "Un clignement avant la course", "Un parpadeo antes de correr"),
            recipe = LessonText("Create open, closed and open eye drawings as a frame sequence. Use onion skin to align them. Hold the open drawing longer, closing for two frames. Play the blink alongside the sprint and leg keys. Only the eye changes; the head should not jump or duplicate.", "Crée une séquence œil ouvert, fermé, ouvert. La pelure d’oignon aide à aligner. Garde l’œil ouvert plus longtemps, fermé deux images. Lis avec sprint et pattes : seul l’œil change, sans tête qui saute ou se double.", "Crea secuencia de ojo abierto, cerrado y abierto. Usa papel cebolla para alinear. Mantén abierto más tiempo y cerrado dos cuadros. Reproduce con carrera y patas: solo cambia ojo, sin saltar ni duplicar cabeza."),
            checkpoint = LessonText("The blink stays aligned during the sprint.", "Le clignement reste aligné pendant le sprint.", "El parpadeo queda alineado durante la carrera."),
            hint = LessonText("Duplicate a drawing before changing it. Onion skin helps align the eyes; keep the background out of the sequence.", "Duplique avant de modifier. La pelure d’oignon aligne les yeux ; garde le décor hors de la séquence.", "Duplica antes de cambiar. El papel cebolla alinea ojos; deja el fondo fuera de la secuencia."),
            tool = "Frames"
        ),
        PicoLesson(
            title = LessonText("Draw six frames of wind", "Dessine six images de vent", "Dibuja seis cuadros de viento"),
            recipe = LessonText("Make a separate six-drawing sequence behind Zipp. Draw short open wind streaks, then shift their position and width in each drawing. Preview at eight frames per second. Keep the course and character outside this sequence so the background never flickers.", "Crée une séquence séparée de six dessins derrière Zipp. Trace des traits de vent ouverts, puis décale positions et largeurs. Lis à huit images par seconde. Garde circuit et personnage hors de cette séquence pour éviter tout clignotement du fond.", "Crea seis dibujos separados detrás de Zipp. Dibuja trazos abiertos de viento y cambia posiciones y anchuras. Reproduce a ocho cuadros por segundo. Mantén pista y personaje fuera para que el fondo no parpadee."),
            checkpoint = LessonText("My wind drawings change while the course stays fixed.", "Mes dessins de vent changent et le circuit reste fixe.", "Mis dibujos de viento cambian y la pista queda fija."),
            hint = LessonText("Duplicate a drawing before changing it. Onion skin helps align the eyes; keep the background out of the sequence.", "Duplique avant de modifier. La pelure d’oignon aligne les yeux ; garde le décor hors de la séquence.", "Duplica antes de cambiar. El papel cebolla alinea ojos; deja el fondo fuera de la secuencia."),
            tool = "Frames"
        ),
        PicoLesson(
            title = LessonText("Save and share your race", "Enregistre et partage ta course", "Guarda y comparte tu carrera"),
            recipe = LessonText("Optionally import a short sound you have permission to use and align it with the start. Save the editable project first. Export a still and GIF or supported MP4, then open the actual file to check it. GIF has no audio and no soundtrack is bundled.", "Facultatif : importe un son autorisé et aligne-le sur le départ. Enregistre le projet modifiable. Exporte image puis GIF ou MP4 compatible et ouvre le fichier réel pour le vérifier. Le GIF est muet et aucun son n’est fourni.", "Opcional: importa sonido autorizado y alinéalo con la salida. Guarda el proyecto editable. Exporta imagen y GIF o MP4 compatible y abre el archivo real para revisarlo. GIF no tiene audio ni incluye música."),
            checkpoint = LessonText("My editable project and one real export are checked.", "Mon projet modifiable et un vrai export sont vérifiés.", "Mi proyecto editable y una exportación real están revisados."),
            hint = LessonText("Save the editable project first. GIF is silent; use supported MP4 for audio and inspect the exported file.", "Enregistre le projet modifiable. Le GIF est muet ; utilise MP4 pour le son et vérifie le fichier.", "Guarda el proyecto editable. GIF es mudo; usa MP4 compatible para sonido y revisa el archivo."),
            tool = "Sound"
        ),
        PicoLesson(
            title = LessonText("Your Cloud Circuit premiere", "La première de ton circuit", "El estreno de tu circuito"),
            recipe = LessonText("Play the whole race. Check silhouette, shell, wind badge opening, smooth guide, fixed scenery, leg pivots, blink and wind timing. Add your own colour or gate detail. Confirm your review to earn the Wind Director badge. Revisit lessons without losing drawings or rewards.", "Lis toute la course. Vérifie silhouette, carapace, badge ouvert, guide doux, décor fixe, pivots, clignement et vent. Ajoute une couleur ou un détail. Confirme ton bilan pour le badge Cinéaste du vent. Reviens sans perdre dessins ni récompenses.", "Reproduce toda la carrera. Revisa silueta, caparazón, hueco, guía suave, fondo fijo, pivotes, parpadeo y viento. Añade color o detalle propio. Confirma tu revisión para Cineasta del viento. Vuelve sin perder dibujos ni premios."),
            checkpoint = LessonText("I can present my race and explain a new skill.", "Je présente ma course et un nouvel apprentissage.", "Puedo presentar mi carrera y explicar una habilidad nueva."),
            hint = LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            tool = "Select"
        )
    )
}
