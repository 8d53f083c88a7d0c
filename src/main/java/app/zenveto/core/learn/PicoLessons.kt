/*
 * Holds the fixed, ordered set of Pico lessons as plain data, with no logic beyond building one
 * read-only list. Each PicoLesson pairs four LessonText values (title, recipe, checkpoint and
 * hint) with a tool name. Each LessonText takes three strings in the same positional order:
 * English, French, then Spanish. The lessons build on each other in sequence: view and select,
 * shapes, curves, boolean combine, point editing and grouping, then motion, keys, frames, sound
 * and export, and a final review. The list is created once, when the object is first initialized,
 * and nothing here changes it afterwards.
 */
package app.zenveto.core.learn

/**
 * All 16 Pico lessons, each with English, French and Spanish text.
 */
object PicoLessons {
    /**
     * Must equal the number of entries in all, which is currently 16. It is a separate literal and
     * is not computed from all.size, so adding or removing a lesson means changing both. Because
     * it is a const val, the compiler inlines it at each use, so reading it does not trigger
     * initialization of the object or construction of the list.
     */
    const val COUNT: Int = 16

    /**
     * List order is lesson order: index 0 is the introduction and index 15, the last, is the
     * premiere review. Later recipes rely on what earlier ones produced. For example, the group
     * made in the tenth entry is what the Motion lessons ask the learner to select, and the arm
     * pieces drawn in the fifth entry are what the Keys lesson rotates. Reordering entries would
     * break that sequence. Unlike the three-language texts, tool is one untranslated string. Ten
     * distinct values appear: Select (four times), Arrange, Combine and Motion (twice each), and
     * Shapes, Construct, Points, Keys, Frames and Sound (once each).
     */
    val all: List<PicoLesson> = listOf(
        PicoLesson(
            title = LessonText(
                "Meet your creative teammate",
                "Rencontre ton partenaire créatif",
                "Conoce a tu compañero creativo"
            ),
            recipe = LessonText(
                "Pico can draw a perfect square, but wants to learn imagination. Open the finished example from the lesson library and play its short loop. Notice what moves and what stays fixed. Return to the library and start your own workshop.",
                "Pico sait dessiner un carré parfait, mais veut apprendre à imaginer. Ouvre l’exemple terminé et lance sa boucle. Observe ce qui bouge et ce qui reste fixe. Reviens à la bibliothèque et commence ton atelier.",
                "Pico dibuja un cuadrado perfecto, pero quiere aprender a imaginar. Abre el ejemplo terminado y reproduce su bucle. Observa qué se mueve y qué queda fijo. Vuelve a la biblioteca e inicia tu taller."
            ),
            checkpoint = LessonText(
                "I can describe the beginning, the experiment and the happy ending.",
                "Je peux raconter le début, l’expérience et la fin heureuse.",
                "Puedo contar el inicio, el experimento y el final feliz."
            ),
            hint = LessonText(
                "Your drawing and the reference are separate projects. Opening a reference never replaces your work.",
                "Ton dessin et la référence sont des projets séparés. La référence ne remplace jamais ton travail.",
                "Tu dibujo y la referencia son proyectos separados. La referencia nunca reemplaza tu trabajo."
            ),
            tool = "Select"
        ),
        PicoLesson(
            title = LessonText("Make room to create", "Prépare ton atelier", "Prepara tu taller"),
            recipe = LessonText(
                "Your starter has a locked workshop and one editable mint body. Use two fingers to zoom and pan. Open Layers and inspect the background lock. Collapse this coach while drawing; tap its heading to bring it back.",
                "Ton départ contient un atelier verrouillé et un corps menthe modifiable. Zoome et déplace la vue avec deux doigts. Ouvre Calques et repère le verrou du décor. Replie ce guide pour dessiner ; touche son titre pour le retrouver.",
                "Tu inicio tiene un taller bloqueado y un cuerpo menta editable. Amplía y desplaza con dos dedos. Abre Capas y comprueba el bloqueo del fondo. Pliega esta guía para dibujar; toca el título para volver."
            ),
            checkpoint = LessonText(
                "The background stays still and I can recover a comfortable view.",
                "Le décor reste fixe et je retrouve une vue confortable.",
                "El fondo queda fijo y recupero una vista cómoda."
            ),
            hint = LessonText(
                "Zoom changes your view, not the artwork. Do not unlock the background to move Pico.",
                "Le zoom change la vue, pas le dessin. Inutile de déverrouiller le décor pour déplacer Pico.",
                "El zoom cambia la vista, no el dibujo. No desbloquees el fondo para mover a Pico."
            ),
            tool = "Select"
        ),
        PicoLesson(
            title = LessonText("Shape Pico’s body", "Forme le corps de Pico", "Da forma al cuerpo de Pico"),
            recipe = LessonText(
                "Select the mint body. Drag it to place Pico on the workbench. Use the corner handles to resize and the rotation handle to tilt gently. Try Undo and Redo. Keep space above for the head and beside it for the arms.",
                "Sélectionne le corps menthe. Place Pico sur l’établi. Redimensionne avec les poignées de coin et incline-le doucement avec la poignée de rotation. Essaie Annuler et Rétablir. Garde de la place pour la tête et les bras.",
                "Selecciona el cuerpo menta. Coloca a Pico sobre la mesa. Cambia su tamaño con las esquinas y gíralo suavemente con el control de rotación. Prueba Deshacer y Rehacer. Deja sitio para cabeza y brazos."
            ),
            checkpoint = LessonText(
                "Only the body moves, and Undo restores its previous pose.",
                "Seul le corps bouge et Annuler restaure sa pose.",
                "Solo se mueve el cuerpo y Deshacer recupera la pose."
            ),
            hint = LessonText(
                "Tap empty space to clear selection, then tap the body again. A locked background cannot be selected accidentally.",
                "Touche le vide pour désélectionner, puis le corps. Le décor verrouillé ne peut pas être sélectionné par accident.",
                "Toca un espacio vacío para deseleccionar y después el cuerpo. El fondo bloqueado no se selecciona por accidente."
            ),
            tool = "Select"
        ),
        PicoLesson(
            title = LessonText("Build a friendly screen face", "Crée un visage-écran amical", "Crea una cara de pantalla"),
            recipe = LessonText(
                "In Shapes choose a polygon with three sides for the head. Draw it above the body. Use Edit Points to soften its corners, then give it a charcoal fill. Add two cyan ellipses as eyes; make them large enough to read when zoomed out.",
                "Dans Formes, choisis un polygone à trois côtés pour la tête. Dessine-le au-dessus du corps. Adoucis ses coins avec Modifier les points, puis colore-le en anthracite. Ajoute deux ellipses cyan pour les yeux, lisibles même de loin.",
                "En Formas elige un polígono de tres lados para la cabeza. Dibújalo sobre el cuerpo. Suaviza las esquinas con Editar puntos y aplica relleno carbón. Añade dos elipses cian como ojos, legibles al alejar la vista."
            ),
            checkpoint = LessonText(
                "Pico has a clear face with two separately selectable eyes.",
                "Pico a un visage clair et deux yeux sélectionnables séparément.",
                "Pico tiene una cara clara y dos ojos seleccionables por separado."
            ),
            hint = LessonText(
                "Use a larger head rather than tiny details. Fill paints the inside; Outline paints the border.",
                "Préfère une grande tête aux détails minuscules. Remplissage colore l’intérieur ; Contour colore le bord.",
                "Prefiere una cabeza grande a detalles diminutos. Relleno pinta dentro; Contorno pinta el borde."
            ),
            tool = "Shapes"
        ),
        PicoLesson(
            title = LessonText("Draw an arm around a curve", "Construis un bras autour d’une courbe", "Construye un brazo sobre una curva"),
            recipe = LessonText(
                "Choose Construct and draw one curved centreline from shoulder toward hand. Adjust the width so it becomes a mint arm. In More choose round caps. Draw a second shorter curve for the forearm. Keep both pieces separate for later rotation.",
                "Choisis Construire et trace une ligne guide courbe de l’épaule vers la main. Règle la largeur pour obtenir un bras menthe. Dans Plus, choisis des extrémités arrondies. Trace une seconde courbe pour l’avant-bras. Garde les deux pièces séparées.",
                "Elige Construir y dibuja una guía curva desde el hombro hacia la mano. Ajusta el ancho para crear un brazo menta. En Más elige extremos redondos. Dibuja otra curva para el antebrazo. Mantén ambas piezas separadas."
            ),
            checkpoint = LessonText(
                "A visible guiding curve controls a filled arm silhouette.",
                "Une courbe guide contrôle la silhouette remplie du bras.",
                "Una curva guía controla la silueta rellena del brazo."
            ),
            hint = LessonText(
                "A centreline is not the outside border. Change width first, then edit its points.",
                "La ligne guide n’est pas le bord extérieur. Règle la largeur avant de modifier ses points.",
                "La guía no es el borde exterior. Cambia primero el ancho y luego sus puntos."
            ),
            tool = "Construct"
        ),
        PicoLesson(
            title = LessonText("Give the joints room", "Ajoute des articulations", "Añade articulaciones"),
            recipe = LessonText(
                "Draw copper circles at shoulders and elbows. Add dark wheel circles below the body and smaller cyan circles inside them. Use Arrange to put joints in front of arms. Keep each wheel and arm easy to select.",
                "Dessine des cercles cuivre aux épaules et aux coudes. Ajoute des roues foncées sous le corps et de petits cercles cyan à l’intérieur. Avec Organiser, place les articulations devant les bras. Garde chaque pièce facile à sélectionner.",
                "Dibuja círculos cobre en hombros y codos. Añade ruedas oscuras bajo el cuerpo y círculos cian pequeños dentro. Usa Organizar para poner las articulaciones delante de los brazos. Mantén cada pieza seleccionable."
            ),
            checkpoint = LessonText(
                "The arms overlap joints cleanly and the wheels sit under the body.",
                "Les bras et articulations se superposent proprement ; les roues sont sous le corps.",
                "Brazos y articulaciones se superponen bien; las ruedas quedan bajo el cuerpo."
            ),
            hint = LessonText(
                "Use Bring forward or Send backward instead of redrawing hidden pieces.",
                "Utilise Avancer ou Reculer plutôt que redessiner les pièces cachées.",
                "Usa Traer adelante o Enviar atrás en vez de redibujar las piezas ocultas."
            ),
            tool = "Arrange"
        ),
        PicoLesson(
            title = LessonText("Create a heart with Union", "Crée un cœur avec Union", "Crea un corazón con Unión"),
            recipe = LessonText(
                "On spare canvas space, overlap two small circles above a triangle pointing down. Select the three filled shapes with a selection box. In Combine choose Union and Apply. Move the heart onto Pico’s chest. Try Undo if its silhouette needs adjustment.",
                "Dans un espace libre, superpose deux petits cercles au-dessus d’un triangle pointé vers le bas. Sélectionne les trois formes remplies avec un cadre. Dans Combiner, choisis Union puis Appliquer. Place le cœur sur le torse de Pico. Annule si sa silhouette doit être ajustée.",
                "En un espacio libre superpone dos círculos pequeños sobre un triángulo hacia abajo. Selecciona las tres formas rellenas con un recuadro. En Combinar elige Unión y Aplicar. Pon el corazón en el pecho de Pico. Deshaz si debes ajustar la silueta."
            ),
            checkpoint = LessonText(
                "One heart silhouette replaces the overlapping shapes; sources remain recoverable.",
                "Une silhouette de cœur remplace les formes ; les sources restent récupérables.",
                "Una silueta de corazón sustituye las formas; las fuentes se pueden recuperar."
            ),
            hint = LessonText(
                "All operands must be closed, filled and in the same group. Restore sources lets you revise a live boolean.",
                "Les formes doivent être fermées, remplies et dans le même groupe. Restaurer les sources permet de revoir l’opération.",
                "Las formas deben estar cerradas, rellenas y en el mismo grupo. Restaurar fuentes permite revisar la operación."
            ),
            tool = "Combine"
        ),
        PicoLesson(
            title = LessonText("Cut a socket safely", "Découpe une ouverture", "Recorta una abertura"),
            recipe = LessonText(
                "Practise on a duplicate or spare rectangle, not your only body. Place a small circle over its edge. Select the rectangle first and circle second, choose Subtract, inspect the operand names and Apply. Undo, then try Intersect on two overlapping practice circles to compare results.",
                "Entraîne-toi sur une copie ou un rectangle libre, pas sur ton seul corps. Place un petit cercle sur son bord. Sélectionne le rectangle puis le cercle, choisis Soustraction, vérifie les noms puis Appliquer. Annule et essaie Intersection sur deux cercles superposés.",
                "Practica sobre una copia o un rectángulo aparte, no sobre tu único cuerpo. Pon un círculo sobre su borde. Selecciona primero el rectángulo y luego el círculo, elige Restar, revisa los nombres y aplica. Deshaz y prueba Intersección en dos círculos superpuestos."
            ),
            checkpoint = LessonText(
                "I can explain what Union, Subtract and Intersect each keep.",
                "Je sais expliquer ce que gardent Union, Soustraction et Intersection.",
                "Puedo explicar qué conservan Unión, Restar e Intersección."
            ),
            hint = LessonText(
                "Subtraction depends on order. Use Swap order if the wrong part disappears.",
                "La soustraction dépend de l’ordre. Utilise Inverser l’ordre si la mauvaise partie disparaît.",
                "Restar depende del orden. Usa Cambiar orden si desaparece la parte incorrecta."
            ),
            tool = "Combine"
        ),
        PicoLesson(
            title = LessonText("Make every curve intentional", "Affine chaque courbe", "Refina cada curva"),
            recipe = LessonText(
                "Select a path and choose Edit Points, then Zoom to points. Move an anchor a little and drag a handle to change curvature. Compare Corner and Smooth. Remove only a redundant point; Undo if the shape changes too much. A live boolean must be converted to a path before editing its result points.",
                "Sélectionne un tracé, choisis Modifier les points puis Zoom sur les points. Déplace un point et une poignée pour changer la courbure. Compare Coin et Lisse. Supprime seulement un point inutile ; annule si besoin. Convertis un résultat booléen en tracé avant de modifier ses points.",
                "Selecciona un trazado, elige Editar puntos y Acercar a los puntos. Mueve un punto y su control para cambiar la curva. Compara Esquina y Suave. Elimina solo un punto redundante; deshaz si hace falta. Convierte un booleano en trazado antes de editar sus puntos."
            ),
            checkpoint = LessonText(
                "I can reshape a curve without adding unwanted corners.",
                "Je peux remodeler une courbe sans ajouter de coins inutiles.",
                "Puedo modificar una curva sin añadir esquinas innecesarias."
            ),
            hint = LessonText(
                "Too many points make editing harder. Start with one small handle adjustment.",
                "Trop de points compliquent l’édition. Commence par un petit ajustement de poignée.",
                "Demasiados puntos dificultan la edición. Empieza ajustando un solo control."
            ),
            tool = "Points"
        ),
        PicoLesson(
            title = LessonText("Organize Pico’s performance", "Organise les mouvements de Pico", "Organiza los movimientos de Pico"),
            recipe = LessonText(
                "Select Pico’s parts and Group them with Arrange. Give the group a useful name in Layers. Enter the group to select an arm; set its pivot near the shoulder. Rotate the arm slightly while the rest stays still. Keep the workshop locked.",
                "Sélectionne les pièces de Pico puis Groupe-les avec Organiser. Nomme le groupe dans Calques. Entre dans le groupe pour choisir un bras ; place son pivot près de l’épaule. Tourne-le légèrement en gardant le reste fixe. Laisse le décor verrouillé.",
                "Selecciona las piezas de Pico y agrúpalas con Organizar. Nombra el grupo en Capas. Entra en el grupo, selecciona un brazo y sitúa su pivote cerca del hombro. Gíralo sin mover el resto. Deja bloqueado el taller."
            ),
            checkpoint = LessonText(
                "I can move all of Pico or just one arm deliberately.",
                "Je peux déplacer tout Pico ou seulement un bras.",
                "Puedo mover todo Pico o solo un brazo a propósito."
            ),
            hint = LessonText(
                "Exit the group before moving the whole character. Lock others can help isolate an object.",
                "Sors du groupe avant de déplacer tout le personnage. Verrouiller les autres peut aider.",
                "Sal del grupo antes de mover todo el personaje. Bloquear otros puede ayudar."
            ),
            tool = "Arrange"
        ),
        PicoLesson(
            title = LessonText("Draw a playful route", "Dessine un trajet amusant", "Dibuja una ruta divertida"),
            recipe = LessonText(
                "Switch to Animate and choose Motion. Select Pico’s group, then draw a short open route across the workbench. Play and scrub the timeline. Keep orientation off so the robot remains upright. Edit the guide to make a gentle curve without closing it.",
                "Passe en Animer puis Mouvement. Sélectionne le groupe de Pico et trace un court trajet ouvert sur l’établi. Lance la lecture et déplace la tête de lecture. Désactive l’orientation pour garder Pico droit. Modifie le guide sans le fermer.",
                "Pasa a Animar y Movimiento. Selecciona el grupo de Pico y dibuja una ruta abierta corta sobre la mesa. Reproduce y mueve el cabezal. Desactiva la orientación para mantenerlo erguido. Edita la guía sin cerrarla."
            ),
            checkpoint = LessonText(
                "Pico follows a curve while the workshop stays fixed.",
                "Pico suit une courbe pendant que l’atelier reste fixe.",
                "Pico sigue una curva y el taller queda fijo."
            ),
            hint = LessonText(
                "Draw the route while the character group is selected. If only an eye travels, Undo and select the group.",
                "Trace le trajet avec le groupe sélectionné. Si seul un œil voyage, annule et sélectionne le groupe.",
                "Dibuja la ruta con el grupo seleccionado. Si solo viaja un ojo, deshaz y selecciona el grupo."
            ),
            tool = "Motion"
        ),
        PicoLesson(
            title = LessonText("Time the surprise", "Règle le moment de la surprise", "Programa la sorpresa"),
            recipe = LessonText(
                "In Motion → More, set Start at to about 1 second and Duration to about 3 seconds. Choose Ease In Out and Ping-pong. Scrub before, during and after the movement. Adjust the start so the audience first has time to see Pico.",
                "Dans Mouvement → Plus, règle Début vers 1 seconde et Durée vers 3 secondes. Choisis Accélération-décélération et Aller-retour. Observe avant, pendant et après le mouvement. Laisse au public le temps de découvrir Pico.",
                "En Movimiento → Más, ajusta Inicio a 1 segundo y Duración a 3 segundos aproximadamente. Elige aceleración y desaceleración y vaivén. Revisa antes, durante y después. Da tiempo al público para descubrir a Pico."
            ),
            checkpoint = LessonText(
                "Pico waits before moving and eases smoothly into the action.",
                "Pico attend puis commence son mouvement en douceur.",
                "Pico espera y empieza a moverse suavemente."
            ),
            hint = LessonText(
                "A start delay is scheduled timing, not an interactive event trigger.",
                "Le délai est un déclenchement programmé, pas un événement interactif.",
                "El retraso es una programación temporal, no un evento interactivo."
            ),
            tool = "Motion"
        ),
        PicoLesson(
            title = LessonText("Give an arm a little acting", "Donne du jeu à un bras", "Dale expresión a un brazo"),
            recipe = LessonText(
                "Choose Keys and select an arm inside Pico’s group. At the start, use the transform controls to establish its pose. Move the playhead later and rotate the arm to wave, then move later again and settle it. Scrub through the diamonds to compare poses.",
                "Choisis Images clés et sélectionne un bras dans le groupe. Au début, fixe sa pose avec les commandes de transformation. Avance la tête de lecture et tourne le bras pour saluer, puis avance encore et repose-le. Observe les poses entre les losanges.",
                "Elige Claves y selecciona un brazo dentro del grupo. Al inicio establece la pose con los controles de transformación. Avanza el cabezal, gira el brazo para saludar y avanza de nuevo para bajarlo. Revisa las poses entre los rombos."
            ),
            checkpoint = LessonText(
                "The arm changes pose over time without moving the scenery.",
                "Le bras change de pose dans le temps sans bouger le décor.",
                "El brazo cambia de pose con el tiempo sin mover el fondo."
            ),
            hint = LessonText(
                "Keep the same arm selected. Use previous/next key to inspect its poses.",
                "Garde le même bras sélectionné. Utilise Clé précédente/suivante pour vérifier ses poses.",
                "Mantén seleccionado el mismo brazo. Usa Clave anterior/siguiente para revisar las poses."
            ),
            tool = "Keys"
        ),
        PicoLesson(
            title = LessonText("Draw Pico’s changing expression", "Dessine les expressions de Pico", "Dibuja las expresiones de Pico"),
            recipe = LessonText(
                "Choose Frames → New frame animation. Enter its drawing content. Draw a pair of curious eyes, duplicate the frame, and change them to happy arcs. Add a third blink. Enable onion skin, adjust frame holds and play. Keep this small exercise beside Pico if placing it on the face is difficult.",
                "Choisis Images → Nouvelle animation d’images. Entre dans son contenu. Dessine deux yeux curieux, duplique l’image et transforme-les en arcs joyeux. Ajoute un clignement. Active la pelure d’oignon, règle les durées et lance la lecture. Fais l’exercice à côté de Pico si le visage est trop petit.",
                "Elige Fotogramas → Nueva animación. Entra en su contenido. Dibuja ojos curiosos, duplica el fotograma y cámbialos a arcos felices. Añade un parpadeo. Activa papel cebolla, ajusta las duraciones y reproduce. Practica junto a Pico si la cara es pequeña."
            ),
            checkpoint = LessonText(
                "At least three drawings play as an expressive little loop.",
                "Au moins trois dessins forment une petite boucle expressive.",
                "Al menos tres dibujos forman un bucle expresivo."
            ),
            hint = LessonText(
                "Frame drawings and transform keyframes are different. Use onion skin to compare drawing positions.",
                "Les dessins image par image et les clés de transformation sont différents. La pelure d’oignon aide à comparer.",
                "Los dibujos por fotogramas y las claves de transformación son distintos. El papel cebolla ayuda a comparar."
            ),
            tool = "Frames"
        ),
        PicoLesson(
            title = LessonText("Add a sound and share", "Ajoute un son et partage", "Añade sonido y comparte"),
            recipe = LessonText(
                "Optional: in Sound, import a short recording you have permission to use, trim it and align it with the wave. No recording is bundled or required. Open Menu → Export and try a PNG, then a short video or GIF. Inspect the exported file and keep the editable project.",
                "Facultatif : dans Son, importe un court enregistrement autorisé, découpe-le et aligne-le sur le salut. Aucun son n’est fourni ni obligatoire. Dans Menu → Exporter, essaie un PNG puis une courte vidéo ou un GIF. Vérifie le fichier exporté et garde le projet modifiable.",
                "Opcional: en Sonido importa una grabación autorizada, recórtala y alinéala con el saludo. No se incluye ni exige audio. En Menú → Exportar prueba un PNG y luego un vídeo corto o GIF. Revisa el archivo exportado y conserva el proyecto editable."
            ),
            checkpoint = LessonText(
                "I have saved my project and inspected an exported picture or animation.",
                "Mon projet est enregistré et j’ai vérifié une image ou animation exportée.",
                "He guardado el proyecto y revisado una imagen o animación exportada."
            ),
            hint = LessonText(
                "A GIF has no sound. Use a supported MP4 export for audio. Sharing does not replace project saving.",
                "Un GIF n’a pas de son. Utilise un export MP4 compatible pour l’audio. Partager ne remplace pas enregistrer.",
                "Un GIF no tiene sonido. Usa una exportación MP4 compatible para audio. Compartir no sustituye guardar."
            ),
            tool = "Sound"
        ),
        PicoLesson(
            title = LessonText(
                "Your first creative premiere",
                "Ta première création en scène",
                "Tu primer estreno creativo"
            ),
            recipe = LessonText(
                "Play your story from the beginning. Check the silhouette, readable eyes, smooth route and fixed background. Give Pico one original flourish or a new expression. You made design choices rather than tracing a perfect answer. Confirm the checkpoint to earn your local Creative Heart badge.",
                "Rejoue ton histoire depuis le début. Vérifie la silhouette, les yeux, le trajet fluide et le décor fixe. Offre à Pico un geste ou une expression originale. Tu as fait tes propres choix. Confirme pour recevoir le badge local Cœur créatif.",
                "Reproduce desde el inicio. Revisa la silueta, los ojos, la ruta suave y el fondo fijo. Dale a Pico un gesto o expresión original. Has tomado tus propias decisiones. Confirma para ganar la insignia local Corazón creativo."
            ),
            checkpoint = LessonText(
                "I can show my creation and explain one thing I learned and one thing I invented.",
                "Je peux montrer ma création, expliquer un apprentissage et une invention.",
                "Puedo mostrar mi creación y explicar algo aprendido y algo inventado."
            ),
            hint = LessonText(
                "This is your own checklist, not automatic grading. You can revisit every lesson without losing your artwork or badge.",
                "C’est ton autoévaluation, pas une note automatique. Reviens aux leçons sans perdre ton dessin ni ton badge.",
                "Es tu propia revisión, no una calificación automática. Puedes volver sin perder el dibujo ni la insignia."
            ),
            tool = "Select"
        )
    )
}
