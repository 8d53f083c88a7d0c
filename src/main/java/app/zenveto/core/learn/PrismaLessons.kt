/*
 * Holds the content of a drawing-and-animation course as one fixed, read-only list of sixteen
 * lessons, with no logic of its own. Each lesson is a PicoLesson made from four LessonText values
 * and a trailing tag string. Every LessonText takes three strings, written in English, French and
 * Spanish in that order. Nothing here picks a language or moves through the lessons; callers read
 * the list and choose among those strings themselves.
 */
package app.zenveto.core.learn

/** The complete sixteen-lesson Prisma course, authored in English, French and Spanish. */
object PrismaLessons {
    /**
     * The entries read in sequence, since later texts refer to work from earlier ones: the mane
     * paths in entry ten come from entry six, and the boolean result in entry ten comes from entry
     * eight. Reordering the list would break those references. Entries with the same final tag
     * also repeat the same fourth LessonText word for word. That tag is "Select" for entries one,
     * two and sixteen, "Shapes" for three and seven, "Construct" for four and six, and "Frames"
     * for thirteen and fourteen. Because these texts are copies and not shared values, a change to
     * one must be made in each copy.
     */
    val all = listOf(
        PicoLesson(
            LessonText("Welcome to the sky garden", "Bienvenue au jardin céleste", "Bienvenida al jardín celeste"),
            LessonText(
                "Open the finished example and play the eight-second scene. Follow Prisma’s glide, flowing mane, blink and garden sparkles. Notice that Cyrine and the scenery stay still. Return and start your own adventure: the reference is a separate copy.",
                "Ouvre l’exemple terminé et lis la scène de huit secondes. Observe le trajet de Prisma, sa crinière, son clignement et les étincelles. Cyrine et le décor restent fixes. Reviens commencer ton aventure : la référence est une copie séparée.",
                "Abre el ejemplo y reproduce la escena de ocho segundos. Observa la ruta de Prisma, su melena, parpadeo y destellos. Cyrine y el fondo quedan quietos. Vuelve e inicia tu aventura: el ejemplo es una copia separada."
            ),
            LessonText("I can describe three kinds of movement.", "Je peux décrire trois mouvements différents.", "Puedo describir tres movimientos distintos."),
            LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            "Select",
        ),
        PicoLesson(
            LessonText("Set up your garden", "Prépare ton jardin", "Prepara tu jardín"),
            LessonText(
                "Open Layers and find the locked scenery. Pan and zoom with two fingers. Collapse this lesson while drawing and reopen it by its heading. Your blank garden is ready; keep the background locked so you only edit your characters.",
                "Dans Calques, repère le décor verrouillé. Zoome et déplace la vue avec deux doigts. Replie la leçon pour dessiner et retrouve-la par son titre. Ton jardin est prêt ; garde le fond verrouillé pour ne modifier que tes personnages.",
                "En Capas busca el fondo bloqueado. Amplía y desplaza con dos dedos. Pliega la lección para dibujar y ábrela tocando su título. El jardín está listo; conserva el fondo bloqueado para editar solo tus personajes."
            ),
            LessonText("My view is comfortable and the garden stays fixed.", "Ma vue est confortable et le jardin reste fixe.", "La vista es cómoda y el jardín queda fijo."),
            LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            "Select",
        ),
        PicoLesson(
            LessonText("A soft peach silhouette", "Une silhouette pêche", "Una silueta melocotón"),
            LessonText(
                "Use Ellipse to make a wide peach body. Select it, resize the corners and place it above the meadow. Try rotating, Undo and Redo. Compare Before and Result; leave room at the right for a proud neck and head.",
                "Avec Ellipse, crée un corps pêche assez large. Sélectionne-le, ajuste les coins et place-le au-dessus de la prairie. Essaie rotation, Annuler et Rétablir. Compare Avant et Résultat ; garde de la place à droite pour le cou et la tête.",
                "Con Elipse crea un cuerpo ancho color melocotón. Selecciónalo, ajusta sus esquinas y colócalo sobre el prado. Prueba girar, Deshacer y Rehacer. Compara Antes y Resultado; deja espacio a la derecha para cuello y cabeza."
            ),
            LessonText("The body has a clear silhouette and moves independently.", "Le corps a une silhouette lisible et bouge seul.", "El cuerpo tiene una silueta clara y se mueve solo."),
            LessonText("Choose Ellipse or Rectangle first. Drag a clear silhouette, then resize with Select; keep both the shape and its outline readable.", "Choisis Ellipse ou Rectangle. Trace une silhouette claire puis ajuste avec Sélection ; garde forme et contour lisibles.", "Elige Elipse o Rectángulo. Dibuja una silueta clara y ajusta con Selección; conserva legibles forma y contorno."),
            "Shapes",
        ),
        PicoLesson(
            LessonText("Legs built from curves", "Des jambes autour des courbes", "Patas construidas con curvas"),
            LessonText(
                "Draw a gently bent open guide for a leg. Choose Construct, give it width and rounded ends. Make near and far legs, with darker far legs and rose hooves. Keep the guide simple; use the visual example to compare their spacing.",
                "Dessine un guide ouvert légèrement courbé pour une jambe. Dans Construire, donne-lui une largeur et des bouts arrondis. Ajoute les jambes proches et lointaines, plus foncées au fond, puis des sabots roses. Compare leur espacement dans l’exemple.",
                "Dibuja una guía abierta suavemente curvada para una pata. En Construir añade anchura y extremos redondos. Crea patas cercanas y lejanas, más oscuras detrás, y cascos rosa. Compara el espacio entre ellas en el ejemplo."
            ),
            LessonText("The legs remain separate editable parts.", "Les jambes restent des pièces modifiables séparées.", "Las patas siguen siendo piezas editables separadas."),
            LessonText("Select the open centre curve first. Adjust width gently; the two endpoints remain the ribbon’s caps.", "Choisis le guide central ouvert. Ajuste sa largeur : les extrémités forment les bouts du ruban.", "Elige primero la curva central abierta. Ajusta anchura: los extremos forman las puntas."),
            "Construct",
        ),
        PicoLesson(
            LessonText("Draw a kind face", "Dessine un visage doux", "Dibuja un rostro amable"),
            LessonText(
                "Use Pen to make a closed head outline and a tapered neck. Add a pointed ear and a small muzzle. Use only a few anchors, then soften the curves with Edit points. Preserve the silhouette rather than adding lots of corners.",
                "Avec Plume, dessine un contour de tête fermé et un cou effilé. Ajoute une oreille et un petit museau. Utilise peu de points, puis adoucis avec Modifier les points. Préserve la silhouette sans multiplier les coins.",
                "Con Pluma crea un contorno cerrado de cabeza y un cuello estrecho. Añade una oreja y un hocico. Usa pocos puntos y suaviza con Editar puntos. Conserva la silueta sin añadir muchas esquinas."
            ),
            LessonText("The head outline is closed and its curves are smooth.", "La tête est fermée et ses courbes sont douces.", "La cabeza está cerrada y sus curvas son suaves."),
            LessonText("Use a few anchors, then drag handles. Close only a silhouette; keep motion and ribbon guides open.", "Utilise peu de points et ajuste les poignées. Ferme une silhouette, garde les guides ouverts.", "Usa pocos puntos y ajusta controles. Cierra siluetas, conserva abiertas las guías."),
            "Pen",
        ),
        PicoLesson(
            LessonText("Weave the ribbon mane", "Tisse la crinière de rubans", "Teje la melena de cintas"),
            LessonText(
                "Draw long S-shaped open curves behind the neck and tail. Construct rounded ribbons from them. Alternate lilac, pink, turquoise and warm gold. Add a thin pale highlight along each strand. Select the mane as a group, keeping its editable guides.",
                "Dessine de longues courbes en S derrière le cou et la queue. Construis des rubans arrondis. Alterne lilas, rose, turquoise et or doux. Ajoute une fine lumière sur chaque mèche. Groupe la crinière sans perdre ses guides modifiables.",
                "Dibuja curvas abiertas en S detrás del cuello y la cola. Construye cintas redondeadas. Alterna lila, rosa, turquesa y dorado. Añade un brillo fino en cada mechón. Agrupa la melena conservando sus guías editables."
            ),
            LessonText("My ribbons have different colours and clear flowing curves.", "Mes rubans ont plusieurs couleurs et des courbes fluides.", "Mis cintas tienen varios colores y curvas fluidas."),
            LessonText("Select the open centre curve first. Adjust width gently; the two endpoints remain the ribbon’s caps.", "Choisis le guide central ouvert. Ajuste sa largeur : les extrémités forment les bouts du ruban.", "Elige primero la curva central abierta. Ajusta anchura: los extremos forman las puntas."),
            "Construct",
        ),
        PicoLesson(
            LessonText("Eyes with personality", "Des yeux expressifs", "Ojos con personalidad"),
            LessonText(
                "Layer a white ellipse, amber iris, deep pupil and tiny highlight. Add an eyelash and a curved smile, then three cheek gems. Zoom in for precision and zoom out to judge expression. The highlight must stay readable at normal size.",
                "Superpose une ellipse blanche, un iris ambré, une pupille et un petit reflet. Ajoute un cil, un sourire courbe et trois gemmes sur la joue. Zoome pour travailler, puis recule pour juger l’expression. Le reflet doit rester lisible.",
                "Superpón una elipse blanca, iris ámbar, pupila y brillo pequeño. Añade pestaña, sonrisa curva y tres gemas en la mejilla. Amplía para trabajar y aleja para revisar la expresión. El brillo debe leerse a tamaño normal."
            ),
            LessonText("The expression reads clearly when zoomed out.", "L’expression reste lisible en vue générale.", "La expresión se entiende al alejar la vista."),
            LessonText("Choose Ellipse or Rectangle first. Drag a clear silhouette, then resize with Select; keep both the shape and its outline readable.", "Choisis Ellipse ou Rectangle. Trace une silhouette claire puis ajuste avec Sélection ; garde forme et contour lisibles.", "Elige Elipse o Rectángulo. Dibuja una silueta clara y ajusta con Selección; conserva legibles forma y contorno."),
            "Shapes",
        ),
        PicoLesson(
            LessonText("Cut a magical star crest", "Découpe un médaillon étoilé", "Recorta una insignia estelar"),
            LessonText(
                "Overlap a small gold circle and star. Select both, open Combine and choose Subtract with the star as cutter. Inspect the opening and Undo once to check recovery. Try Union or Intersect on a duplicate, then keep the result you prefer.",
                "Superpose un petit cercle doré et une étoile. Sélectionne les deux, ouvre Combiner et Soustraction avec l’étoile comme découpe. Vérifie le trou et Annuler. Essaie Union ou Intersection sur une copie, puis garde ton résultat préféré.",
                "Superpón un círculo dorado y una estrella. Selecciona ambos y usa Combinar → Restar con la estrella como recorte. Revisa el hueco y Deshacer. Prueba Unión o Intersección en una copia y conserva tu resultado favorito."
            ),
            LessonText("I can restore the source shapes and explain the cutout.", "Je retrouve les formes sources et explique la découpe.", "Puedo recuperar las formas y explicar el recorte."),
            LessonText("Subtract keeps the first shape and removes the second. Preview or swap order; Undo restores both sources.", "Soustraction conserve la première forme et retire la seconde. Prévisualise ou inverse ; Annuler restaure les sources.", "Restar conserva la primera forma y quita la segunda. Revisa o invierte; Deshacer restaura las fuentes."),
            "Combine",
        ),
        PicoLesson(
            LessonText("Invite Cyrine into the scene", "Invite Cyrine dans la scène", "Invita a Cyrine a la escena"),
            LessonText(
                "Build Cyrine with a face ellipse, hair curves, lilac dress and a star wand. Use your own colours and details. Keep the human and pony in separate groups. Move Cyrine beside Prisma without moving the locked garden.",
                "Construis Cyrine avec une ellipse, des courbes pour les cheveux, une robe lilas et une baguette étoilée. Choisis tes détails. Garde Cyrine et Prisma dans des groupes séparés. Déplace Cyrine à côté du poney sans bouger le jardin.",
                "Construye a Cyrine con elipse facial, curvas de pelo, vestido lila y varita estelar. Elige tus detalles. Conserva a Cyrine y Prisma en grupos separados. Coloca a Cyrine junto al poni sin mover el jardín."
            ),
            LessonText("Cyrine and Prisma are two independent groups.", "Cyrine et Prisma sont deux groupes indépendants.", "Cyrine y Prisma son dos grupos independientes."),
            LessonText("Group only the character parts. Enter its group for one limb; exit before moving the whole character.", "Groupe seulement le personnage. Entre pour une patte ; sors avant de déplacer le tout.", "Agrupa solo al personaje. Entra para una pata; sal antes de moverlo entero."),
            "Arrange",
        ),
        PicoLesson(
            LessonText("Refine the silk curves", "Affine les courbes de soie", "Refina las curvas de seda"),
            LessonText(
                "Select one mane path and open Edit points. Move one anchor and its handles, comparing Before and Result. A constructed ribbon uses its guide; a boolean result must be converted to a path for point editing. Undo any change that breaks your silhouette.",
                "Sélectionne un tracé de crinière et ouvre Modifier les points. Déplace un point et ses poignées, compare Avant/Résultat. Un ruban construit utilise son guide ; convertis un booléen en tracé avant ses points. Annule si la silhouette se dégrade.",
                "Selecciona un trazado de la melena y abre Editar puntos. Mueve un punto y sus controles, comparando Antes/Resultado. La cinta usa su guía; convierte un booleano en trazado para editar puntos. Deshaz si empeora la silueta."
            ),
            LessonText("I reshape a curve without adding unwanted corners.", "Je modifie une courbe sans ajouter de coins inutiles.", "Modifico una curva sin añadir esquinas innecesarias."),
            LessonText("Select the path, then a single anchor. Move its handles first; keep the first and last anchor fixed.", "Choisis le tracé puis un point. Ajuste ses poignées ; garde les deux extrémités fixes.", "Elige el trazado y un punto. Ajusta controles y conserva fijos ambos extremos."),
            "Points",
        ),
        PicoLesson(
            LessonText("Guide Prisma through the garden", "Guide Prisma dans le jardin", "Guía a Prisma por el jardín"),
            LessonText(
                "Group Prisma’s pieces, choose Motion and draw a short, shallow curved route. Attach the pony group to it. Start around one second, use about three seconds and choose smooth easing and ping-pong. Play: the scenery and Cyrine must stay fixed.",
                "Groupe les pièces de Prisma, choisis Mouvement et dessine une courte trajectoire courbe. Attache le groupe. Commence vers une seconde, durée trois secondes, accélération douce et aller-retour. Lis : Cyrine et le décor doivent rester fixes.",
                "Agrupa las piezas de Prisma, elige Movimiento y dibuja una ruta curva corta. Vincula el grupo. Empieza cerca de un segundo, duración tres segundos, suavizado y vaivén. Reproduce: Cyrine y el fondo deben quedar fijos."
            ),
            LessonText("Only Prisma follows the scheduled route.", "Seule Prisma suit le trajet programmé.", "Solo Prisma sigue la ruta programada."),
            LessonText("Select the whole character before attaching a guide. Keep orientation off and check the one-second start delay.", "Choisis le personnage entier. Garde l’orientation désactivée et vérifie le départ à une seconde.", "Selecciona el personaje entero. Desactiva orientación y revisa el inicio a un segundo."),
            "Motion",
        ),
        PicoLesson(
            LessonText("Make the ribbons dance", "Fais danser les rubans", "Haz bailar las cintas"),
            LessonText(
                "In Keys, select the tail group and put its pivot near the attachment to the body. Add a neutral pose, a small rotation later and a return pose. Repeat gently for the mane and one front leg. Scrub slowly; movement must not detach the pieces.",
                "Dans Images clés, sélectionne la queue et place son pivot près du corps. Ajoute une pose neutre, une petite rotation plus tard, puis un retour. Recommence doucement pour la crinière et une jambe. Défile lentement : les pièces doivent rester attachées.",
                "En Claves selecciona la cola y sitúa el pivote junto al cuerpo. Añade pose neutra, giro pequeño después y regreso. Repite suavemente con melena y una pata. Recorre despacio: las piezas no deben separarse."
            ),
            LessonText("The tail sways around its base without drifting.", "La queue ondule autour de sa base sans dériver.", "La cola oscila desde su base sin desplazarse."),
            LessonText("Keep the same part selected. Place its pivot at the joint before adding rotation keys; scrub between poses.", "Garde la même pièce sélectionnée. Place le pivot à l’articulation avant les clés ; compare les poses.", "Mantén la misma pieza seleccionada. Sitúa el pivote en la unión antes de las claves; compara poses."),
            "Keys",
        ),
        PicoLesson(
            LessonText("A blink tells a story", "Un clignement raconte", "Un parpadeo cuenta una historia"),
            LessonText(
                "Create a small frame sequence for the eye. Draw open, closed and open eye frames. Use onion skin to keep alignment, hold the open drawing longer and the blink briefly. Place it over the face and compare against the example loop.",
                "Crée une petite séquence d’images pour l’œil : ouvert, fermé, ouvert. La pelure d’oignon aide l’alignement. Garde l’œil ouvert plus longtemps et le clignement bref. Place la séquence sur le visage et compare à la boucle.",
                "Crea una secuencia pequeña del ojo: abierto, cerrado, abierto. El papel cebolla ayuda a alinear. Mantén más tiempo el ojo abierto y breve el parpadeo. Coloca la secuencia en el rostro y compara con el bucle."
            ),
            LessonText("The blink stays aligned and feels quick and natural.", "Le clignement reste aligné, bref et naturel.", "El parpadeo queda alineado, breve y natural."),
            LessonText("Duplicate a drawing before changing it. Onion skin helps align the eyes; keep the background out of the sequence.", "Duplique avant de modifier. La pelure d’oignon aligne les yeux ; garde le décor hors de la séquence.", "Duplica antes de cambiar. El papel cebolla alinea ojos; deja el fondo fuera de la secuencia."),
            "Frames",
        ),
        PicoLesson(
            LessonText("Paint a sparkling trail", "Dessine une traînée magique", "Dibuja un rastro mágico"),
            LessonText(
                "Make a separate frame sequence above the garden. Draw a few coloured stars, duplicate the frame and move or resize them. Build at least four drawings and stagger the pattern. Keep the sparkles separate from the character so you can change their timing.",
                "Crée une séquence séparée au-dessus du jardin. Dessine quelques étoiles, duplique puis déplace ou redimensionne-les. Fais au moins quatre images en décalant le motif. Sépare les étincelles du personnage pour régler leur rythme.",
                "Crea una secuencia separada sobre el jardín. Dibuja estrellas, duplica y muévelas o cambia su tamaño. Haz al menos cuatro dibujos y alterna el patrón. Mantén los destellos separados del personaje para ajustar su ritmo."
            ),
            LessonText("My trail changes between drawings while the meadow stays still.", "Ma traînée change entre les images et la prairie reste fixe.", "El rastro cambia entre dibujos y el prado queda fijo."),
            LessonText("Duplicate a drawing before changing it. Onion skin helps align the eyes; keep the background out of the sequence.", "Duplique avant de modifier. La pelure d’oignon aligne les yeux ; garde le décor hors de la séquence.", "Duplica antes de cambiar. El papel cebolla alinea ojos; deja el fondo fuera de la secuencia."),
            "Frames",
        ),
        PicoLesson(
            LessonText("Give your scene a soundtrack", "Donne un son à ta scène", "Pon sonido a tu escena"),
            LessonText(
                "Optional: import a short sound you have permission to use. Trim it and align it with the magical moment. No audio is required or bundled. Save, export a still and a short GIF or supported MP4, then inspect the actual file. GIF has no sound.",
                "Facultatif : importe un son autorisé, découpe-le et aligne-le sur la magie. Aucun son n’est obligatoire ni fourni. Enregistre, exporte une image puis un GIF ou MP4 compatible, et vérifie le fichier. Le GIF n’a pas de son.",
                "Opcional: importa un sonido autorizado, recórtalo y alinéalo con la magia. No hay audio obligatorio ni incluido. Guarda, exporta una imagen y un GIF o MP4 compatible y revisa el archivo. El GIF no tiene sonido."
            ),
            LessonText("I keep an editable project and check one exported file.", "Je garde mon projet modifiable et vérifie un export.", "Conservo el proyecto editable y reviso una exportación."),
            LessonText("Save the editable project first. GIF is silent; use supported MP4 for audio and inspect the exported file.", "Enregistre le projet modifiable. Le GIF est muet ; utilise MP4 pour le son et vérifie le fichier.", "Guarda el proyecto editable. GIF es mudo; usa MP4 compatible para sonido y revisa el archivo."),
            "Sound",
        ),
        PicoLesson(
            LessonText("Your sky garden premiere", "La première de ton jardin", "El estreno de tu jardín"),
            LessonText(
                "Play from the beginning and check silhouettes, curves, fixed scenery, blink and ribbon motion. Add one personal detail: a flower, new colour or expression. Confirm your own checklist to earn the Sky Weaver badge; revisit any lesson without losing points or artwork.",
                "Lis depuis le début et vérifie silhouettes, courbes, décor fixe, clignement et rubans. Ajoute un détail personnel : fleur, couleur ou expression. Confirme ton autoévaluation pour le badge Tisseuse du ciel ; reviens sans perdre dessin ni points.",
                "Reproduce desde el inicio y revisa siluetas, curvas, fondo fijo, parpadeo y cintas. Añade un detalle propio: flor, color o expresión. Confirma tu revisión para la insignia Tejedora del cielo; vuelve sin perder dibujo ni puntos."
            ),
            LessonText("I can explain what I created and what I learned.", "Je peux expliquer ma création et un apprentissage.", "Puedo explicar mi creación y algo aprendido."),
            LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            "Select",
        ),
    )
}
