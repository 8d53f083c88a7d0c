/*
 * Holds a fixed, in-code catalogue of sixteen drawing and animation lessons that follow one
 * underwater story with Miro and Ilyane, exposed as a single read-only list. Each entry is a
 * PicoLesson built from four LessonText values plus one untranslated string, and each LessonText
 * carries the same wording in English, French and Spanish, always in that order. Nothing is loaded
 * or computed at run time. The list is assembled once when the object is first touched and is only
 * read afterwards, so every change to lesson content happens in this file.
 */
package app.zenveto.core.learn

/**
 * As a Kotlin object this is a single shared instance. Its properties are initialised once, on
 * first access to the object, and that initialisation is thread-safe on the JVM. All sixteen
 * lessons and their strings are therefore allocated together at that moment and reused by every
 * caller, and there is no per-screen copy to keep in sync.
 */
object MiroLessons {
    /**
     * Arguments are positional, in this order: title, step-by-step instructions, a first-person
     * self-check sentence, a short tip, and then a plain English word that names an editor mode
     * and is not localised. listOf keeps declaration order, so indices run from 0 to 15 and this
     * order is the only sequencing the data carries. Later texts depend on earlier ones: the fin
     * group built in the fourth entry gets its pivot in the twelfth, and the bubbles drawn in the
     * eighth are popped in the fourteenth. Reordering entries would therefore ask for work the
     * learner has not done yet.
     */
    val all: List<PicoLesson> = listOf(
        PicoLesson(
            LessonText("Explore the bubble observatory", "Explore l’observatoire des bulles", "Explora el observatorio de burbujas"),
            LessonText(
                "Open the finished example and play the eight-second story. Ilyane greets Miro, a coral creature with a glowing porthole. Watch the swimming route, fin wave, blink and bubble burst. Return to your own project; the reference never replaces it.",
                "Ouvre l’exemple et lis les huit secondes. Ilyane salue Miro, une créature corail au hublot lumineux. Observe trajet, nageoire, clignement et bulle éclatée. Reviens à ton projet : la référence ne le remplace jamais.",
                "Abre el ejemplo y reproduce los ocho segundos. Ilyane saluda a Miro, una criatura coral con una ventanilla luminosa. Observa ruta, aleta, parpadeo y burbuja. Vuelve a tu proyecto: la referencia nunca lo sustituye."),
            LessonText("I can name the route, keyframes and frame sequence.", "Je distingue trajet, images clés et séquence dessinée.", "Distingo ruta, claves y secuencia dibujada."),
            LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            "Select"
        ),
        PicoLesson(
            LessonText("Protect your reef", "Protège ton récif", "Protege tu arrecife"),
            LessonText(
                "Find the locked reef layer. Practise two-finger pan and zoom and leave room for two characters. Collapse the coach while drawing. Try selecting the sand: the locked scenery must stay fixed. Save this practice project before making changes.",
                "Repère le récif verrouillé dans Calques. Déplace et zoome avec deux doigts en gardant de la place pour deux personnages. Replie le guide pour dessiner. Le sable verrouillé doit rester fixe. Enregistre ton atelier avant de continuer.",
                "Busca el arrecife bloqueado en Capas. Practica desplazar y ampliar con dos dedos dejando sitio para dos personajes. Pliega la guía al dibujar. La arena bloqueada debe quedar fija. Guarda tu proyecto antes de continuar."),
            LessonText("The reef stays fixed while I change my view.", "Le récif reste fixe quand je change de vue.", "El arrecife queda fijo al cambiar la vista."),
            LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            "Select"
        ),
        PicoLesson(
            LessonText("Miro’s coral silhouette", "La silhouette corail de Miro", "La silueta coral de Miro"),
            LessonText(
                "Draw a closed rounded outline with a few anchors. Give Miro a coral-orange body and a lighter belly. Keep a wide base and a gently uneven crown; this is your original sea creature. Select, move and resize the silhouette, then compare Before and Result.",
                "Dessine un contour fermé arrondi avec peu de points. Donne à Miro un corps corail et un ventre clair. Garde une base large et un sommet doux : invente ta créature. Sélectionne, déplace et redimensionne, puis compare Avant et Résultat.",
                "Dibuja un contorno cerrado redondo con pocos puntos. Dale a Miro cuerpo coral y barriga clara. Mantén una base ancha y una corona suave: inventa tu criatura. Selecciona, mueve y cambia tamaño; compara Antes y Resultado."),
            LessonText("My closed silhouette moves independently.", "Ma silhouette fermée se déplace seule.", "Mi silueta cerrada se mueve sola."),
            LessonText("Use a few anchors, then drag handles. Close only a silhouette; keep motion and ribbon guides open.", "Utilise peu de points et ajuste les poignées. Ferme une silhouette, garde les guides ouverts.", "Usa pocos puntos y ajusta controles. Cierra siluetas, conserva abiertas las guías."),
            "Pen"
        ),
        PicoLesson(
            LessonText("Build fins around curves", "Construis des nageoires autour des courbes", "Construye aletas alrededor de curvas"),
            LessonText(
                "Draw an open bent guide from the body toward the right. Construct a wide rounded fin around it. Add four small curved swimming feet. Keep the fin in its own group and leave its guide editable; later its pivot will stay attached to Miro.",
                "Dessine un guide ouvert courbé vers la droite. Construis une nageoire large aux bouts arrondis. Ajoute quatre pieds courbes. Garde la nageoire dans son groupe et son guide modifiable : son pivot restera attaché à Miro.",
                "Dibuja una guía abierta curvada hacia la derecha. Construye una aleta ancha redondeada. Añade cuatro pies curvos. Conserva la aleta en su grupo y la guía editable: después su pivote quedará unido a Miro."),
            LessonText("The fin keeps its editable open guide.", "La nageoire garde son guide ouvert modifiable.", "La aleta conserva su guía abierta editable."),
            LessonText("Select the open centre curve first. Adjust width gently; the two endpoints remain the ribbon’s caps.", "Choisis le guide central ouvert. Ajuste sa largeur : les extrémités forment les bouts du ruban.", "Elige primero la curva central abierta. Ajusta anchura: los extremos forman las puntas."),
            "Construct"
        ),
        PicoLesson(
            LessonText("A crown of soft coral", "Une couronne de corail doux", "Una corona de coral suave"),
            LessonText(
                "Make three short branching curves above Miro’s head. Construct rounded coral stalks and vary their height. Avoid sharp spikes. Add a few freckles to the cheek side. Zoom out and check that the eyes will have clear space beneath the crown.",
                "Crée trois courbes ramifiées au-dessus de la tête. Construis des tiges de corail arrondies de hauteurs différentes. Évite les pointes. Ajoute quelques taches sur le côté. Recule : les yeux doivent avoir assez de place sous la couronne.",
                "Crea tres curvas ramificadas sobre la cabeza. Construye tallos redondeados de distintas alturas. Evita puntas. Añade unas pecas en un lado. Aleja la vista: los ojos deben tener espacio bajo la corona."),
            LessonText("Three rounded coral stalks form a clear crown.", "Trois tiges arrondies forment une couronne lisible.", "Tres tallos redondos forman una corona clara."),
            LessonText("Select the open centre curve first. Adjust width gently; the two endpoints remain the ribbon’s caps.", "Choisis le guide central ouvert. Ajuste sa largeur : les extrémités forment les bouts du ruban.", "Elige primero la curva central abierta. Ajusta anchura: los extremos forman las puntas."),
            "Construct"
        ),
        PicoLesson(
            LessonText("Cut a real porthole", "Découpe un vrai hublot", "Recorta una ventanilla real"),
            LessonText(
                "Overlap two circles of different sizes on the belly. Select both and Subtract the smaller cutter from the outer circle. Place aqua glass behind the ring. Keep the boolean sources editable; Undo, Redo and inspect the opening before adding a curved reflection.",
                "Superpose deux cercles de tailles différentes sur le ventre. Sélectionne les deux et soustrais le petit du grand. Place du verre turquoise derrière. Garde les sources booléennes. Annule, rétablis et vérifie le trou avant son reflet courbe.",
                "Superpón dos círculos de distinto tamaño en la barriga. Selecciona ambos y resta el pequeño del grande. Coloca cristal turquesa detrás. Conserva las fuentes booleanas. Deshaz, rehace y revisa el hueco antes de añadir su reflejo curvo."),
            LessonText("The ring has a true cutout and recoverable sources.", "L’anneau a un vrai trou et ses sources conservées.", "El anillo tiene un hueco real y fuentes conservadas."),
            LessonText("Subtract keeps the first shape and removes the second. Preview or swap order; Undo restores both sources.", "Soustraction conserve la première forme et retire la seconde. Prévisualise ou inverse ; Annuler restaure les sources.", "Restar conserva la primera forma y quita la segunda. Revisa o invierte; Deshacer restaura las fuentes."),
            "Combine"
        ),
        PicoLesson(
            LessonText("Give Miro a curious face", "Donne un regard curieux à Miro", "Dale a Miro una mirada curiosa"),
            LessonText(
                "Layer white eye ellipses, aqua irises, dark pupils and small highlights. Add a gentle open smile and warm cheeks. Keep eyes and smile separate from the body. Compare the expression at normal size, not only when zoomed in.",
                "Superpose blancs des yeux, iris turquoise, pupilles et reflets. Ajoute un sourire ouvert doux et des joues chaudes. Sépare yeux et sourire du corps. Vérifie l’expression à taille normale, pas seulement en zoomant.",
                "Superpón ojos blancos, iris turquesa, pupilas y brillos. Añade una sonrisa abierta suave y mejillas cálidas. Separa ojos y sonrisa del cuerpo. Comprueba la expresión a tamaño normal, no solo ampliada."),
            LessonText("My eyes and smile remain clear at normal zoom.", "Mes yeux et mon sourire restent lisibles sans zoom.", "Ojos y sonrisa se leen sin ampliar."),
            LessonText("Choose Ellipse or Rectangle first. Drag a clear silhouette, then resize with Select; keep both the shape and its outline readable.", "Choisis Ellipse ou Rectangle. Trace une silhouette claire puis ajuste avec Sélection ; garde forme et contour lisibles.", "Elige Elipse o Rectángulo. Dibuja una silueta clara y ajusta con Selección; conserva legibles forma y contorno."),
            "Shapes"
        ),
        PicoLesson(
            LessonText("Bubbles that catch the light", "Des bulles qui captent la lumière", "Burbujas que atrapan la luz"),
            LessonText(
                "Draw several circles of different sizes beside Miro, using thin bright outlines. Add one short curved gleam to each. Group a bubble with its reflection before moving it. Leave space between bubbles so their shapes stay readable.",
                "Dessine plusieurs cercles de tailles différentes près de Miro avec un contour clair fin. Ajoute un reflet courbe à chacun. Groupe chaque bulle avec son reflet avant de la déplacer. Espace-les pour garder des silhouettes lisibles.",
                "Dibuja círculos de varios tamaños junto a Miro con contornos claros finos. Añade un reflejo curvo a cada uno. Agrupa cada burbuja y su reflejo antes de moverla. Sepáralas para mantener siluetas claras."),
            LessonText("Each bubble moves with its own gleam.", "Chaque bulle bouge avec son reflet.", "Cada burbuja se mueve con su reflejo."),
            LessonText("Choose Ellipse or Rectangle first. Drag a clear silhouette, then resize with Select; keep both the shape and its outline readable.", "Choisis Ellipse ou Rectangle. Trace une silhouette claire puis ajuste avec Sélection ; garde forme et contour lisibles.", "Elige Elipse o Rectángulo. Dibuja una silueta clara y ajusta con Selección; conserva legibles forma y contorno."),
            "Shapes"
        ),
        PicoLesson(
            LessonText("Meet Ilyane the explorer", "Rencontre Ilyane l’explorateur", "Conoce a Ilyane el explorador"),
            LessonText(
                "Build Ilyane from a round helmet, face, curved hair, teal suit and golden flippers. Construct a bent greeting arm. Group the explorer separately from Miro and the reef. Move Ilyane without disturbing either. Add a personal explorer badge.",
                "Construis Ilyane avec casque rond, visage, cheveux courbes, combinaison turquoise et palmes dorées. Construis un bras qui salue. Groupe-le séparément de Miro et du récif. Déplace-le seul et invente son badge.",
                "Construye a Ilyane con casco redondo, rostro, pelo curvo, traje turquesa y aletas doradas. Construye un brazo saludando. Agrúpalo separado de Miro y del arrecife. Muévelo solo e inventa su insignia."),
            LessonText("Ilyane moves without disturbing Miro or the reef.", "Ilyane bouge sans déplacer Miro ni le récif.", "Ilyane se mueve sin alterar a Miro ni el arrecife."),
            LessonText("Group only the character parts. Enter its group for one limb; exit before moving the whole character.", "Groupe seulement le personnage. Entre pour une patte ; sors avant de déplacer le tout.", "Agrupa solo al personaje. Entra para una pata; sal antes de moverlo entero."),
            "Arrange"
        ),
        PicoLesson(
            LessonText("Shape a flowing current", "Affine un courant fluide", "Afina una corriente fluida"),
            LessonText(
                "Select the practice current and open Edit points. Move the middle anchor and adjust its handles until the curve flows gently. Compare Before and Result. Keep endpoints fixed and do not close the path. Use few anchors rather than adding corners.",
                "Sélectionne le courant d’exercice et ouvre Modifier les points. Déplace le point central et règle ses poignées pour une courbe douce. Compare Avant et Résultat. Garde les extrémités et le tracé ouvert. Préfère peu de points.",
                "Selecciona la corriente de práctica y abre Editar puntos. Mueve el punto central y sus controles para suavizar la curva. Compara Antes y Resultado. Mantén extremos y trazado abierto. Usa pocos puntos, sin añadir esquinas."),
            LessonText("My open curve is smooth with fixed endpoints.", "Ma courbe reste ouverte et ses extrémités fixes.", "Mi curva sigue abierta con extremos fijos."),
            LessonText("Select the path, then a single anchor. Move its handles first; keep the first and last anchor fixed.", "Choisis le tracé puis un point. Ajuste ses poignées ; garde les deux extrémités fixes.", "Elige el trazado y un punto. Ajusta controles y conserva fijos ambos extremos."),
            "Points"
        ),
        PicoLesson(
            LessonText("Schedule Miro’s swimming route", "Programme le trajet de Miro", "Programa la ruta de Miro"),
            LessonText(
                "Group Miro’s parts and draw a short curved motion guide. Attach only the character group. Schedule the start at one second and duration at three seconds, with smooth easing and ping-pong. Play and confirm Ilyane and the reef stay still.",
                "Groupe les pièces de Miro et dessine une courte trajectoire courbe. Attache seulement son groupe. Programme le départ à une seconde, durée trois secondes, accélération douce et aller-retour. Lis : Ilyane et le récif restent fixes.",
                "Agrupa las piezas de Miro y dibuja una ruta curva corta. Vincula solo su grupo. Programa inicio a un segundo, duración tres segundos, suavizado y vaivén. Reproduce: Ilyane y el arrecife quedan quietos."),
            LessonText("Only Miro follows the scheduled route.", "Seul Miro suit le trajet programmé.", "Solo Miro sigue la ruta programada."),
            LessonText("Select the whole character before attaching a guide. Keep orientation off and check the one-second start delay.", "Choisis le personnage entier. Garde l’orientation désactivée et vérifie le départ à une seconde.", "Selecciona el personaje entero. Desactiva orientación y revisa el inicio a un segundo."),
            "Motion"
        ),
        PicoLesson(
            LessonText("Make the fin wave", "Fais onduler la nageoire", "Haz ondular la aleta"),
            LessonText(
                "Select the fin group and place its pivot where it meets the body. Add a neutral key, a small upward turn, a downward turn and a return. Scrub through the timeline: the fin should wave, never detach or jump across the scene.",
                "Sélectionne la nageoire et place son pivot à son attache. Ajoute une clé neutre, un petit mouvement vers le haut, vers le bas et un retour. Parcours la timeline : la nageoire doit onduler sans se détacher ni sauter.",
                "Selecciona la aleta y coloca su pivote en la unión al cuerpo. Añade clave neutra, giro pequeño arriba, abajo y regreso. Recorre la línea de tiempo: debe ondular sin separarse ni saltar por la escena."),
            LessonText("The fin waves around its attachment without drifting.", "La nageoire ondule autour de son attache sans dériver.", "La aleta gira desde su unión sin desplazarse."),
            LessonText("Keep the same part selected. Place its pivot at the joint before adding rotation keys; scrub between poses.", "Garde la même pièce sélectionnée. Place le pivot à l’articulation avant les clés ; compare les poses.", "Mantén la misma pieza seleccionada. Sitúa el pivote en la unión antes de las claves; compara poses."),
            "Keys"
        ),
        PicoLesson(
            LessonText("Animate a curious blink", "Anime un clignement curieux", "Anima un parpadeo curioso"),
            LessonText(
                "Create open, closed and open eye drawings in a frame sequence. Use onion skin to align the eyes. Hold the open eyes longer and close them for just two frames. Compare the loop while the swimming motion plays; both animation systems can work together.",
                "Crée une séquence yeux ouverts, fermés, ouverts. La pelure d’oignon aide à aligner. Garde les yeux ouverts plus longtemps et ferme-les deux images seulement. Compare la boucle pendant la nage : les deux animations coexistent.",
                "Crea una secuencia ojos abiertos, cerrados, abiertos. Usa papel cebolla para alinear. Mantén abiertos más tiempo y ciérralos solo dos dibujos. Compara el bucle durante el nado: ambos sistemas de animación conviven."),
            LessonText("The blink stays aligned while Miro swims.", "Le clignement reste aligné pendant la nage.", "El parpadeo queda alineado durante el nado."),
            LessonText("Duplicate a drawing before changing it. Onion skin helps align the eyes; keep the background out of the sequence.", "Duplique avant de modifier. La pelure d’oignon aligne les yeux ; garde le décor hors de la séquence.", "Duplica antes de cambiar. El papel cebolla alinea ojos; deja el fondo fuera de la secuencia."),
            "Frames"
        ),
        PicoLesson(
            LessonText("Pop a bubble frame by frame", "Éclate une bulle image par image", "Explota una burbuja cuadro a cuadro"),
            LessonText(
                "Create a separate six-drawing sequence near the top bubble. Start with a small ring, then spread bright fragments outward and make them smaller. Preview at eight frames per second. Keep these drawings separate so the reef and characters do not flicker.",
                "Crée une séquence de six dessins près de la bulle du haut. Pars d’un petit anneau, écarte des fragments brillants et réduis-les. Lis à huit images par seconde. Sépare ces dessins pour ne pas faire clignoter décor et personnages.",
                "Crea seis dibujos cerca de la burbuja superior. Empieza con un anillo, separa fragmentos brillantes y redúcelos. Reproduce a ocho cuadros por segundo. Separa los dibujos para que fondo y personajes no parpadeen."),
            LessonText("The six bubble drawings change while the reef stays still.", "Les six dessins changent et le récif reste fixe.", "Los seis dibujos cambian y el arrecife queda fijo."),
            LessonText("Duplicate a drawing before changing it. Onion skin helps align the eyes; keep the background out of the sequence.", "Duplique avant de modifier. La pelure d’oignon aligne les yeux ; garde le décor hors de la séquence.", "Duplica antes de cambiar. El papel cebolla alinea ojos; deja el fondo fuera de la secuencia."),
            "Frames"
        ),
        PicoLesson(
            LessonText("Sound, save and share", "Son, sauvegarde et partage", "Sonido, guardado y compartir"),
            LessonText(
                "Optionally import a short sound you have permission to use and align it with the bubble pop. Save the editable project first. Export a still and a GIF or supported MP4, then open the actual file. GIF has no audio; no soundtrack is bundled.",
                "Facultatif : importe un son autorisé et aligne-le sur la bulle éclatée. Enregistre d’abord le projet modifiable. Exporte une image puis un GIF ou MP4 compatible et ouvre le fichier. Le GIF est muet ; aucun son n’est fourni.",
                "Opcional: importa sonido autorizado y alinéalo con la burbuja. Guarda primero el proyecto editable. Exporta una imagen y un GIF o MP4 compatible y abre el archivo real. GIF no tiene audio; no se incluye sonido."),
            LessonText("My editable project is saved and one export checked.", "Mon projet modifiable est enregistré et un export vérifié.", "Mi proyecto editable está guardado y un archivo revisado."),
            LessonText("Save the editable project first. GIF is silent; use supported MP4 for audio and inspect the exported file.", "Enregistre le projet modifiable. Le GIF est muet ; utilise MP4 pour le son et vérifie le fichier.", "Guarda el proyecto editable. GIF es mudo; usa MP4 compatible para sonido y revisa el archivo."),
            "Sound"
        ),
        PicoLesson(
            LessonText("Your underwater premiere", "Ta première sous-marine", "Tu estreno submarino"),
            LessonText(
                "Play the whole story. Check the porthole cutout, curve quality, fin pivot, blink and bubble timing. Add your own fish, colour or explorer detail. Confirm your checklist to earn the Reef Director badge. Revisit lessons freely without losing artwork or rewards.",
                "Lis toute l’histoire. Vérifie découpe du hublot, courbes, pivot, clignement et rythme des bulles. Ajoute poisson, couleur ou détail personnel. Confirme ton bilan pour le badge Cinéaste du récif. Reviens sans perdre dessins ni récompenses.",
                "Reproduce toda la historia. Revisa recorte, curvas, pivote, parpadeo y ritmo de burbujas. Añade un pez, color o detalle propio. Confirma tu revisión para la insignia Cineasta del arrecife. Vuelve sin perder dibujos ni premios."),
            LessonText("I can explain my story and a new skill I learned.", "Je présente mon histoire et un nouvel apprentissage.", "Puedo explicar mi historia y una habilidad nueva."),
            LessonText("Tap empty space to deselect. Preview the finished example without replacing your practice drawing.", "Touche le vide pour désélectionner. Consulte l’exemple sans remplacer ton dessin.", "Toca el fondo para deseleccionar. Mira el ejemplo sin sustituir tu dibujo."),
            "Select"
        )
    )
}
