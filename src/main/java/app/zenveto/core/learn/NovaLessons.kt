/*
 * Holds a fixed, ordered course of sixteen drawing-and-animation lessons as plain data, with no
 * logic beyond building one list. Each lesson is a PicoLesson made of four LessonText values and
 * one trailing string. Every LessonText carries the same wording in three languages, always in the
 * order English, French, Spanish. Within a lesson, the four texts are a title, the step-by-step
 * instructions, a first-person statement the learner can check off, and a short tip. The trailing
 * string is a single word, such as "Select", "Shapes", "Frames" or "Motion", and is usually the
 * name of a tool or mode that the instructions use.
 */
package app.zenveto.core.learn

/**
 * As a Kotlin object, this is a single shared instance, and its list is built once, on first
 * access to the object. Nothing here changes the lessons at run time, so every reader sees the
 * same sixteen entries in the same order.
 */
object NovaLessons {
    /**
     * The list is read-only as declared, and its order is the course order. Later lessons depend
     * on work from earlier ones, so moving an entry would make its instructions refer to steps the
     * learner has not done yet. For example, the wingbeat lesson tells the learner to enter the
     * Nova group that the flight lesson creates just before it. The final premiere lesson checks
     * the crescent, wing pivots, blink and wish lights made in earlier lessons. The trailing
     * strings are unchecked literals, and several of them repeat: "Select" and "Shapes" each
     * appear three times, and "Frames" appears twice. Because the compiler does not check them, a
     * misspelled value would still compile. When you edit a translation, change all three language
     * strings of that LessonText together, because each one says the same thing in its own
     * language.
     */
    val all: List<PicoLesson> = listOf(
        PicoLesson(
            LessonText("Enter Lantern Grove", "Entre dans le bosquet des lanternes", "Entra en la arboleda de faroles"),
            LessonText(
                "Open the finished example and play its eight-second loop. Diana meets Nova, an original leaf-winged moon creature. Notice the flight route, wing and tail keys, blinking eyes and drifting wish lights. Return to your practice drawing; the example is a separate copy.",
                "Ouvre l’exemple terminé et lis sa boucle de huit secondes. Diana rencontre Nova, une créature lunaire aux ailes-feuilles. Observe trajet, ailes et queue, clignement et lumières. Reviens à ton dessin : l’exemple est une copie séparée.",
                "Abre el ejemplo terminado y reproduce sus ocho segundos. Diana conoce a Nova, una criatura lunar con alas de hojas. Observa ruta, alas y cola, parpadeo y luces. Vuelve a tu dibujo: el ejemplo es una copia separada."
            ),
            LessonText("I can identify three different animation methods.", "Je distingue trois méthodes d’animation.", "Distingo tres métodos de animación."),
            LessonText("The whole creature travels; small groups rotate and drawings change.", "La créature voyage, les groupes pivotent et les dessins changent.", "La criatura viaja, los grupos giran y los dibujos cambian."),
            "Select"
        ),
        PicoLesson(
            LessonText("Prepare a peaceful workspace", "Prépare un atelier paisible", "Prepara un taller tranquilo"),
            LessonText(
                "Find the locked Lantern Grove layer. Pan and zoom with two fingers until the scene fits comfortably. Keep room for Diana on the left and Nova on the right. Collapse the lesson while creating, then tap its heading to return. Save your practice project.",
                "Repère le décor verrouillé. Déplace et zoome avec deux doigts pour une vue confortable. Garde Diana à gauche et Nova à droite. Replie la leçon pour créer, puis touche son titre pour la retrouver. Enregistre ton projet d’exercice.",
                "Busca el fondo bloqueado. Desplaza y amplía con dos dedos hasta una vista cómoda. Deja a Diana a la izquierda y Nova a la derecha. Pliega la lección al crear y toca su título para volver. Guarda tu proyecto de práctica."
            ),
            LessonText("My view is comfortable and the grove stays fixed.", "Ma vue est confortable et le décor reste fixe.", "Mi vista es cómoda y el fondo queda fijo."),
            LessonText("A locked background prevents accidental changes; the Close button stays above the lesson list.", "Le verrou évite les erreurs ; Fermer reste au-dessus de la liste.", "El bloqueo evita errores; Cerrar queda encima de la lista."),
            "Select"
        ),
        PicoLesson(
            LessonText("Build Nova’s moon silhouette", "Construis la silhouette lunaire de Nova", "Construye la silueta lunar de Nova"),
            LessonText(
                "Use ellipses for a pear-shaped mint body and a round head. Add two long leaf-shaped ears with Pen, a lilac belly and rounded paws. Select and resize these parts without moving the scenery. Keep a clear gap between the ears and space behind for the wings.",
                "Avec Ellipse, crée un corps menthe en poire et une tête ronde. Ajoute deux oreilles-feuilles avec Plume, un ventre lilas et des pattes rondes. Ajuste les pièces sans bouger le décor. Espace les oreilles et réserve la place des ailes.",
                "Con Elipse crea cuerpo menta en forma de pera y cabeza redonda. Añade orejas de hojas con Pluma, barriga lila y patas redondas. Ajusta las piezas sin mover el fondo. Separa las orejas y reserva sitio para las alas."
            ),
            LessonText("Nova has a readable silhouette with separate editable parts.", "Nova a une silhouette lisible et des pièces séparées.", "Nova tiene una silueta clara y piezas separadas."),
            LessonText("Use only a few anchors on each leaf; tiny details can wait.", "Utilise peu de points par feuille ; les détails attendront.", "Usa pocos puntos por hoja; los detalles pueden esperar."),
            "Shapes"
        ),
        PicoLesson(
            LessonText("Curl a tail around a guide", "Enroule une queue autour d’un guide", "Enrosca una cola alrededor de una guía"),
            LessonText(
                "Draw one open sweeping curve from the back of Nova toward the right, curling its tip inward. In Construct, give the guide a soft width and round caps. Add a thin highlight. Group tail and highlight, preserving the editable centre guide.",
                "Trace une courbe ouverte depuis le dos vers la droite, avec la pointe enroulée. Dans Construire, donne une largeur douce et des bouts ronds. Ajoute un reflet fin. Groupe queue et reflet sans perdre le guide central modifiable.",
                "Traza una curva abierta desde la espalda hacia la derecha, enroscando la punta. En Construir añade anchura suave y extremos redondos. Añade un brillo fino. Agrupa cola y brillo conservando la guía central editable."
            ),
            LessonText("My tail keeps its open editable guide.", "Ma queue garde son guide ouvert modifiable.", "Mi cola conserva su guía abierta editable."),
            LessonText("Avoid a tight knot at the tip; a broad curl is easier to edit.", "Évite le nœud serré : une grande boucle se modifie mieux.", "Evita un nudo apretado: una curva amplia se edita mejor."),
            "Construct"
        ),
        PicoLesson(
            LessonText("Unfold the leaf wings", "Déploie les ailes-feuilles", "Despliega las alas de hojas"),
            LessonText(
                "Behind the body, draw three closed leaf contours in lilac, mint and warm cream. Give each a thin curved vein. Group the leaves as one wing fan and place the pivot where the fan meets the shoulder. Leave the shapes separate inside the group.",
                "Derrière le corps, dessine trois feuilles fermées lilas, menthe et crème. Ajoute une nervure courbe fine. Groupe les feuilles en éventail et place le pivot à l’épaule. Garde les feuilles séparées dans ce groupe.",
                "Detrás del cuerpo dibuja tres hojas cerradas lila, menta y crema. Añade una vena curva fina. Agrúpalas en abanico y coloca el pivote en el hombro. Conserva las hojas separadas dentro del grupo."
            ),
            LessonText("The wing fan is grouped and its pivot sits at the shoulder.", "L’éventail est groupé et son pivot est à l’épaule.", "El abanico está agrupado y su pivote queda en el hombro."),
            LessonText("Use Arrange to place the fan behind the body, then exit the group.", "Place l’éventail derrière avec Organiser, puis sors du groupe.", "Sitúa el abanico detrás con Organizar y sal del grupo."),
            "Pen"
        ),
        PicoLesson(
            LessonText("Cut a crescent moon", "Découpe un croissant de lune", "Recorta una luna creciente"),
            LessonText(
                "Overlap two circles on the belly, shifting the smaller one slightly upward and right. Select both and Subtract the smaller cutter. Inspect the crescent opening and recover the source circles once with Undo. Redo and add three tiny moonseed jewels.",
                "Superpose deux cercles sur le ventre, le petit décalé en haut à droite. Sélectionne les deux et soustrais le petit. Observe l’ouverture, puis retrouve les cercles avec Annuler. Rétablis et ajoute trois petites gemmes lunaires.",
                "Superpón dos círculos en la barriga, el pequeño desplazado arriba a la derecha. Selecciona ambos y resta el pequeño. Revisa el hueco y recupera los círculos con Deshacer. Rehaz y añade tres joyas lunares pequeñas."
            ),
            LessonText("The crescent is a real cutout with recoverable sources.", "Le croissant est une vraie découpe aux sources conservées.", "La luna es un recorte real con fuentes conservadas."),
            LessonText("If the wrong circle disappears, Undo and check the cutter order.", "Si le mauvais cercle disparaît, annule et vérifie l’ordre.", "Si desaparece el círculo equivocado, deshaz y revisa el orden."),
            "Combine"
        ),
        PicoLesson(
            LessonText("Give Nova a gentle expression", "Donne une expression douce à Nova", "Dale a Nova una expresión amable"),
            LessonText(
                "Build white eye ellipses, honey irises, deep pupils and tiny moonlight highlights. Add a small nose, an open curved smile and rose cheeks. Keep eye parts together but separate from the body. Zoom out to check the expression at the real scene size.",
                "Construis blancs des yeux, iris miel, pupilles et reflets. Ajoute un petit nez, un sourire courbe ouvert et des joues roses. Groupe les yeux séparément du corps. Recule pour vérifier l’expression à taille normale.",
                "Construye ojos blancos, iris miel, pupilas y brillos. Añade nariz pequeña, sonrisa curva abierta y mejillas rosa. Agrupa los ojos separados del cuerpo. Aleja la vista para comprobar la expresión a tamaño normal."
            ),
            LessonText("The expression stays clear when zoomed out.", "L’expression reste lisible sans zoom.", "La expresión queda clara al alejar la vista."),
            LessonText("A small highlight is enough; keep the mouth open as a path.", "Un petit reflet suffit ; garde la bouche en tracé ouvert.", "Un brillo pequeño basta; conserva la boca como curva abierta."),
            "Shapes"
        ),
        PicoLesson(
            LessonText("Hang the paper lanterns", "Suspends les lanternes de papier", "Cuelga los faroles de papel"),
            LessonText(
                "Place six small lanterns between the trees. Use an ellipse, curved paper ribs, a straight hanging thread and a short tassel. Alternate peach and pale mint. Group each lantern’s pieces before arranging them at different heights; keep them separate from Nova.",
                "Place six lanternes entre les arbres. Utilise ellipse, nervures courbes, fil droit et petit pompon. Alterne pêche et menthe. Groupe chaque lanterne avant de varier les hauteurs ; sépare-les bien de Nova.",
                "Coloca seis faroles entre los árboles. Usa elipse, nervaduras curvas, hilo recto y borla corta. Alterna melocotón y menta. Agrupa cada farol antes de variar las alturas; mantenlos separados de Nova."
            ),
            LessonText("Each lantern moves as its own group.", "Chaque lanterne se déplace dans son groupe.", "Cada farol se mueve como un grupo propio."),
            LessonText("Leave enough dark sky around each lantern to show its silhouette.", "Garde du ciel sombre autour pour lire la silhouette.", "Deja cielo oscuro alrededor para leer la silueta."),
            "Shapes"
        ),
        PicoLesson(
            LessonText("Invite Diana the lantern keeper", "Invite Diana, gardienne des lanternes", "Invita a Diana, guardiana de faroles"),
            LessonText(
                "Build Diana with a face ellipse, plum hair curves, a golden coat, mint scarf and lilac boots. Construct her reaching arm around a bent guide. Group Diana separately from Nova and the grove. Move her beside Nova and add your own hairclip or coat detail.",
                "Construis Diana avec visage ovale, cheveux prune, manteau doré, écharpe menthe et bottes lilas. Construis le bras autour d’un guide courbe. Groupe Diana à part et déplace-la près de Nova. Personnalise sa barrette ou son manteau.",
                "Construye a Diana con rostro ovalado, pelo ciruela, abrigo dorado, bufanda menta y botas lila. Construye el brazo sobre una guía curva. Agrupa a Diana aparte y colócala junto a Nova. Personaliza su pinza o abrigo."
            ),
            LessonText("Diana moves without changing Nova or the scenery.", "Diana bouge sans modifier Nova ni le décor.", "Diana se mueve sin cambiar Nova ni el fondo."),
            LessonText("Exit Nova’s group before selecting Diana; keep the grove locked.", "Sors du groupe de Nova avant Diana ; garde le décor verrouillé.", "Sal del grupo de Nova antes de elegir a Diana; bloquea el fondo."),
            "Arrange"
        ),
        PicoLesson(
            LessonText("Polish a moonbeam curve", "Affine une courbe de rayon lunaire", "Afina una curva de rayo lunar"),
            LessonText(
                "Select the practice moonbeam and open Edit points. Move its middle anchor and adjust its handles into a calm arch. Compare Before and Result. Keep both endpoints in place and leave the path open. Do not add extra corners to make a smooth curve.",
                "Sélectionne le rayon d’exercice et ouvre Modifier les points. Déplace le point central et ses poignées pour une arche douce. Compare Avant et Résultat. Garde les extrémités fixes et la courbe ouverte, sans ajouter de coins.",
                "Selecciona el rayo de práctica y abre Editar puntos. Mueve el punto central y sus controles para crear un arco suave. Compara Antes y Resultado. Mantén extremos fijos y curva abierta, sin añadir esquinas."
            ),
            LessonText("My open curve is smoother and both endpoints stay fixed.", "Ma courbe ouverte est douce et ses bouts restent fixes.", "Mi curva abierta es suave y sus extremos siguen fijos."),
            LessonText("A curved handle changes direction; an anchor changes position.", "La poignée change la direction, le point change la position.", "El control cambia dirección; el punto cambia posición."),
            "Points"
        ),
        PicoLesson(
            LessonText("Schedule Nova’s moon flight", "Programme le vol lunaire de Nova", "Programa el vuelo lunar de Nova"),
            LessonText(
                "Group all of Nova’s parts, choose Motion and draw a short open flight route. Attach only the whole creature. Schedule a start at one second and a three-second trip, smooth easing and ping-pong. Play: Diana, lanterns and trees must remain still.",
                "Groupe toutes les pièces de Nova, choisis Mouvement et trace un trajet ouvert court. Attache seulement la créature entière. Départ à une seconde, durée trois secondes, douceur et aller-retour. Lis : Diana, lanternes et arbres restent fixes.",
                "Agrupa todas las piezas de Nova, elige Movimiento y dibuja una ruta abierta corta. Vincula solo la criatura completa. Inicio a un segundo, duración tres segundos, suavizado y vaivén. Reproduce: Diana, faroles y árboles quedan quietos."
            ),
            LessonText("Only Nova follows the scheduled flight path.", "Seule Nova suit le vol programmé.", "Solo Nova sigue el vuelo programado."),
            LessonText("Keep orientation off if Nova tips sideways; edit the guide, not the character.", "Désactive l’orientation si Nova bascule ; modifie le guide.", "Desactiva orientación si Nova se inclina; edita la guía."),
            "Motion"
        ),
        PicoLesson(
            LessonText("Animate a wingbeat and tail sway", "Anime les ailes et la queue", "Anima alas y cola"),
            LessonText(
                "Enter Nova’s group and select the wing fan. Set its pivot at the shoulder. Add neutral, open, folded and return rotation keys with smooth easing. Repeat gently for the tail using its base pivot. Scrub: both parts must stay attached while the whole character travels.",
                "Entre dans Nova et sélectionne les ailes. Place le pivot à l’épaule. Ajoute des clés neutre, ouverte, repliée et retour, avec douceur. Fais onduler la queue autour de sa base. Défile : les pièces restent attachées pendant le vol.",
                "Entra en Nova y selecciona las alas. Coloca pivote en el hombro. Añade claves neutra, abierta, plegada y regreso con suavizado. Repite en la cola desde su base. Recorre: las piezas siguen unidas durante el vuelo."
            ),
            LessonText("Wings and tail rotate around their attachments without drifting.", "Ailes et queue pivotent à leur attache sans dériver.", "Alas y cola giran desde sus uniones sin desplazarse."),
            LessonText("Start with small angles; a large rotation can cross the head.", "Commence par de petits angles pour ne pas traverser la tête.", "Empieza con ángulos pequeños para no cruzar la cabeza."),
            "Keys"
        ),
        PicoLesson(
            LessonText("Draw a sleepy blink", "Dessine un clignement rêveur", "Dibuja un parpadeo soñador"),
            LessonText(
                "Make an open, closed and open eye frame sequence. Use onion skin to keep the eyes aligned. Hold the open drawing longer and close for two frames only. Play the blink with the flight and wing keys; the face must not slide or duplicate.",
                "Crée une séquence yeux ouverts, fermés, ouverts. La pelure d’oignon garde l’alignement. Tiens le dessin ouvert plus longtemps, fermé deux images seulement. Lis avec vol et ailes : le visage ne doit ni glisser ni se doubler.",
                "Crea secuencia de ojos abiertos, cerrados y abiertos. Usa papel cebolla para alinear. Mantén abiertos más tiempo y cerrados solo dos cuadros. Reproduce con vuelo y alas: el rostro no debe deslizarse ni duplicarse."
            ),
            LessonText("The blink stays aligned during the flight.", "Le clignement reste aligné pendant le vol.", "El parpadeo queda alineado durante el vuelo."),
            LessonText("Put only the changing eye drawings in this sequence, not the whole head.", "Mets seulement les yeux changeants dans la séquence.", "Pon solo los ojos cambiantes en la secuencia, no la cabeza."),
            "Frames"
        ),
        PicoLesson(
            LessonText("Release six drawings of lantern wishes", "Libère six dessins de vœux lumineux", "Libera seis dibujos de deseos luminosos"),
            LessonText(
                "Create a separate six-drawing sequence of small star lights between Diana and Nova. In each drawing shift their heights and vary their size, as if the lantern wishes float upward. Preview at eight frames per second. Leave the forest and lantern bodies outside this sequence.",
                "Crée une séquence séparée de six dessins de lumières entre Diana et Nova. Décale leurs hauteurs et tailles pour faire monter les vœux. Lis à huit images par seconde. Garde la forêt et les lanternes hors de cette séquence.",
                "Crea seis dibujos separados de luces entre Diana y Nova. Cambia alturas y tamaños como deseos que suben desde faroles. Previsualiza a ocho cuadros por segundo. Conserva bosque y faroles fuera de esta secuencia."
            ),
            LessonText("Six changing light drawings play while the grove stays fixed.", "Six dessins lumineux changent et le bosquet reste fixe.", "Seis dibujos de luz cambian y el bosque queda fijo."),
            LessonText("Keep only a few lights per drawing so the movement stays readable.", "Limite les lumières par dessin pour un mouvement lisible.", "Usa pocas luces por dibujo para un movimiento claro."),
            "Frames"
        ),
        PicoLesson(
            LessonText("Save your scene and check an export", "Enregistre et vérifie un export", "Guarda y revisa una exportación"),
            LessonText(
                "Optionally import a short sound you are allowed to use and align it with the first wish light. Save the editable project first. Export a still and an animated GIF or supported MP4, then open the actual file. GIF is silent and no soundtrack is bundled.",
                "Facultatif : importe un son autorisé et aligne-le sur la première lumière. Enregistre d’abord le projet modifiable. Exporte une image et un GIF animé ou MP4 compatible, puis ouvre le fichier réel. Le GIF est muet ; aucun son fourni.",
                "Opcional: importa sonido autorizado y alinéalo con la primera luz. Guarda primero el proyecto editable. Exporta imagen y GIF animado o MP4 compatible y abre el archivo real. GIF es silencioso y no incluye sonido."
            ),
            LessonText("My project remains editable and one real export is checked.", "Mon projet reste modifiable et un vrai export est vérifié.", "Mi proyecto sigue editable y revisé una exportación real."),
            LessonText("Keep the editable project as well as the movie; they serve different purposes.", "Garde le projet modifiable en plus du film.", "Conserva el proyecto editable además de la película."),
            "Sound"
        ),
        PicoLesson(
            LessonText("Your Lantern Grove premiere", "La première de ton bosquet", "El estreno de tu arboleda"),
            LessonText(
                "Play from the beginning. Check the crescent opening, smooth curves, fixed scenery, wing pivots, blink and wish lights. Add one personal detail or colour. Confirm your own review to earn the Moonlight Director badge. Return to earlier lessons without losing artwork or rewards.",
                "Lis depuis le début. Vérifie croissant, courbes, décor fixe, pivots, clignement et lumières. Ajoute un détail ou une couleur personnelle. Confirme ton bilan pour le badge Cinéaste lunaire. Reviens aux leçons sans perdre dessins ni récompenses.",
                "Reproduce desde el principio. Revisa luna, curvas, fondo fijo, pivotes, parpadeo y luces. Añade detalle o color propio. Confirma tu revisión para la insignia Cineasta lunar. Vuelve a las lecciones sin perder dibujos ni premios."
            ),
            LessonText("I can present my story and explain a new skill.", "Je présente mon histoire et un nouvel apprentissage.", "Puedo presentar mi historia y explicar una habilidad nueva."),
            LessonText("Your own style matters more than matching the example exactly.", "Ton style compte plus qu’une copie exacte.", "Tu estilo importa más que copiar exactamente el ejemplo."),
            "Select"
        )
    )
}
