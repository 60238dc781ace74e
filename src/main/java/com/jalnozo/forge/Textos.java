/*
 * Translates the app's visible strings into the device's system language, using the Portuguese
 * text itself as the lookup key. A static table holds one row per string, with columns in the
 * order of IDIOMAS. On the first request, tabela() picks one column from the default locale and
 * builds a key-to-text map, which is kept for the life of the process. t returns the translated
 * text, or the key itself when the key is unknown. f first translates the key the same way, then
 * uses the result as a format pattern with the caller's arguments.
 */
package com.jalnozo.forge;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Strings visíveis em sete idiomas, escolhidos pelo idioma do sistema do
 * aparelho.
 *
 * Cada linha da tabela traz as sete traduções na ordem de IDIOMAS: pt-BR,
 * en, es, fr, it, de, ja; o texto em português também serve de chave.
 * Faltando a tradução do idioma do sistema, vale a inglesa; uma chave
 * desconhecida volta como está.
 */
final class Textos {

    /**
     * The constructor is private and empty, so the class is never instantiated; every member is
     * static and is reached through t and f.
     */
    private Textos() {
    }

    /** Códigos de idioma, na ordem das colunas da tabela. */
    private static final String[] IDIOMAS = {"pt", "en", "es", "fr", "it", "de", "ja"};

    /**
     * Each row needs its Portuguese key in column 0, with the other languages following in the
     * same order as IDIOMAS. Any column may be left out or empty, and the English entry is then
     * used instead. Callers must pass the key exactly as written here, since a different case or
     * spacing is a different key: "AJUSTES" and "Ajustes" are separate rows. Leading and trailing
     * spaces are part of the text. Every column of a row must use the same placeholders, in the
     * same order and of the same types, because f passes the same arguments to whichever column
     * was chosen.
     */
    private static final String[][] T = {
        // pt-BR (também a chave), en, es, fr, it, de, ja
        {"Jogar", "Play", "Jugar", "Jouer", "Gioca", "Spielen", "プレイ"},
        {"Ajustes", "Settings", "Ajustes", "Paramètres", "Impostazioni", "Einstellungen", "設定"},
        {"Controles na tela", "On-screen controls", "Controles en pantalla",
                "Commandes tactiles", "Comandi su schermo", "Bildschirmsteuerung", "画面コントローラー"},

        {"PREPARANDO OS DADOS DO JOGO", "PREPARING GAME DATA",
                "PREPARANDO LOS DATOS DEL JUEGO", "PRÉPARATION DES DONNÉES DU JEU",
                "PREPARAZIONE DEI DATI DI GIOCO", "SPIELDATEN WERDEN VORBEREITET", "ゲームデータを準備中"},
        {"Só na primeira vez: tirando os arquivos de dentro das OBBs (cerca de 7 GB). Deixe o app aberto.",
                "First launch only: extracting the files from the OBBs (about 7 GB). Keep the app open.",
                "Solo la primera vez: extrayendo los archivos de los OBB (unos 7 GB). Deja la app abierta.",
                "Uniquement au premier lancement : extraction des fichiers des OBB (environ 7 Go). Laissez l'application ouverte.",
                "Solo al primo avvio: estrazione dei file dagli OBB (circa 7 GB). Lascia l'app aperta.",
                "Nur beim ersten Start: Dateien werden aus den OBBs entpackt (ca. 7 GB). App geöffnet lassen.",
                "初回のみ：OBB からファイルを展開しています（約 7 GB）。アプリを開いたままにしてください。"},
        {"lendo as OBBs...", "reading the OBBs...", "leyendo los OBB...",
                "lecture des OBB...", "lettura degli OBB...", "OBBs werden gelesen...", "OBB を読み込み中..."},
        {"%.1f / %.1f GB  ·  %d / %d arquivos%s",
                "%.1f / %.1f GB  ·  %d / %d files%s", "%.1f / %.1f GB  ·  %d / %d archivos%s",
                "%.1f / %.1f Go  ·  %d / %d fichiers%s", "%.1f / %.1f GB  ·  %d / %d file%s",
                "%.1f / %.1f GB  ·  %d / %d Dateien%s", "%.1f / %.1f GB  ·  %d / %d ファイル%s"},
        {"  ·  falta ~%d s", "  ·  ~%d s left", "  ·  faltan ~%d s",
                "  ·  encore ~%d s", "  ·  mancano ~%d s", "  ·  noch ~%d s", "  ·  残り約 %d 秒"},
        {"NÃO FOI POSSÍVEL PREPARAR", "COULD NOT PREPARE THE DATA",
                "NO SE PUDO PREPARAR", "PRÉPARATION IMPOSSIBLE", "IMPOSSIBILE PREPARARE",
                "VORBEREITUNG FEHLGESCHLAGEN", "準備できませんでした"},
        {"Tentar de novo", "Try again", "Reintentar", "Réessayer", "Riprova",
                "Erneut versuchen", "再試行"},
        {"Voltar", "Back", "Volver", "Retour", "Indietro", "Zurück", "戻る"},
        {"Salvar", "Save", "Guardar", "Enregistrer", "Salva", "Speichern", "保存"},
        {"Armazenamento do app indisponível.", "App storage unavailable.",
                "Almacenamiento de la app no disponible.", "Stockage de l'application indisponible.",
                "Memoria dell'app non disponibile.", "App-Speicher nicht verfügbar.", "アプリのストレージを利用できません。"},
        {"Faltam as OBBs do jogo. Copie main.14 e patch.14 para Android/obb/jp.konami.mgs2hd.shield/ e abra de novo.",
                "The game OBBs are missing. Copy main.14 and patch.14 to Android/obb/jp.konami.mgs2hd.shield/ and open the app again.",
                "Faltan los OBB del juego. Copia main.14 y patch.14 en Android/obb/jp.konami.mgs2hd.shield/ y vuelve a abrir.",
                "Les OBB du jeu sont absents. Copiez main.14 et patch.14 dans Android/obb/jp.konami.mgs2hd.shield/ puis relancez.",
                "Mancano gli OBB del gioco. Copia main.14 e patch.14 in Android/obb/jp.konami.mgs2hd.shield/ e riapri l'app.",
                "Die OBBs des Spiels fehlen. Kopiere main.14 und patch.14 nach Android/obb/jp.konami.mgs2hd.shield/ und starte neu.",
                "ゲームの OBB がありません。main.14 と patch.14 を Android/obb/jp.konami.mgs2hd.shield/ にコピーして再度開いてください。"},
        {"OBB ilegível: %s", "Unreadable OBB: %s", "OBB ilegible: %s",
                "OBB illisible : %s", "OBB illeggibile: %s", "OBB nicht lesbar: %s", "OBB を読み込めません: %s"},
        {"Espaço insuficiente: precisa de %.1f GB livres, há %.1f GB.",
                "Not enough space: %.1f GB free needed, %.1f GB available.",
                "Espacio insuficiente: se necesitan %.1f GB libres, hay %.1f GB.",
                "Espace insuffisant : %.1f Go libres requis, %.1f Go disponibles.",
                "Spazio insufficiente: servono %.1f GB liberi, disponibili %.1f GB.",
                "Zu wenig Speicher: %.1f GB frei nötig, %.1f GB verfügbar.",
                "空き容量が不足しています：%.1f GB 必要ですが、空きは %.1f GB です。"},
        {"O Android não liberou a pasta de cache do jogo. Apague só a pasta Android/data/jp.konami.mgs2hd.shield/cache pelo gerenciador de arquivos (o save e os dados ficam em files), reinicie o celular e abra o jogo de novo.",
                "Android did not provide the game's cache folder. Delete only the folder Android/data/jp.konami.mgs2hd.shield/cache with a file manager (your save and data are in files), restart the phone and open the game again.",
                "Android no liberó la carpeta de caché del juego. Borra solo la carpeta Android/data/jp.konami.mgs2hd.shield/cache con un gestor de archivos (la partida y los datos están en files), reinicia el teléfono y abre el juego de nuevo.",
                "Android n'a pas fourni le dossier de cache du jeu. Supprimez uniquement le dossier Android/data/jp.konami.mgs2hd.shield/cache avec un gestionnaire de fichiers (la sauvegarde et les données sont dans files), redémarrez le téléphone et rouvrez le jeu.",
                "Android non ha reso disponibile la cartella cache del gioco. Elimina solo la cartella Android/data/jp.konami.mgs2hd.shield/cache con un file manager (salvataggio e dati sono in files), riavvia il telefono e riapri il gioco.",
                "Android hat den Cache-Ordner des Spiels nicht bereitgestellt. Lösche nur den Ordner Android/data/jp.konami.mgs2hd.shield/cache mit einem Dateimanager (Spielstand und Daten liegen in files), starte das Handy neu und öffne das Spiel erneut.",
                "Android がゲームのキャッシュフォルダーを用意できませんでした。ファイルマネージャーで Android/data/jp.konami.mgs2hd.shield/cache フォルダーだけを削除し（セーブとデータは files にあります）、スマホを再起動してからもう一度ゲームを開いてください。"},
        // `%s` é o nome da pasta do jogo que faltou.
        {"O Android não liberou a pasta \"%s\" do jogo. Reinicie o celular e abra o jogo de novo.",
                "Android did not provide the game's \"%s\" folder. Restart the phone and open the game again.",
                "Android no liberó la carpeta \"%s\" del juego. Reinicia el teléfono y abre el juego de nuevo.",
                "Android n'a pas fourni le dossier « %s » du jeu. Redémarrez le téléphone et rouvrez le jeu.",
                "Android non ha reso disponibile la cartella \"%s\" del gioco. Riavvia il telefono e riapri il gioco.",
                "Android hat den Ordner „%s“ des Spiels nicht bereitgestellt. Starte das Handy neu und öffne das Spiel erneut.",
                "Android がゲームの「%s」フォルダーを用意できませんでした。スマホを再起動してからもう一度ゲームを開いてください。"},
        {"Falha ao extrair: %s", "Extraction failed: %s", "Error al extraer: %s",
                "Échec de l'extraction : %s", "Estrazione non riuscita: %s", "Entpacken fehlgeschlagen: %s",
                "展開に失敗しました: %s"},
        {"Não gravou o marcador: %s", "Could not write the marker file: %s",
                "No se pudo escribir el marcador: %s", "Impossible d'écrire le marqueur : %s",
                "Impossibile scrivere il marcatore: %s", "Markierungsdatei nicht schreibbar: %s",
                "マーカーを書き込めません: %s"},

        {"Toque num botão para escolher. Arraste para mover, pinça para mudar o tamanho.",
                "Tap a button to select it. Drag to move, pinch to resize.",
                "Toca un botón para elegirlo. Arrastra para moverlo, pellizca para cambiar el tamaño.",
                "Touchez un bouton pour le choisir. Glissez pour le déplacer, pincez pour le redimensionner.",
                "Tocca un pulsante per sceglierlo. Trascina per spostarlo, pizzica per ridimensionarlo.",
                "Tippe auf eine Taste, um sie zu wählen. Ziehen zum Verschieben, Zwei-Finger-Geste für die Größe.",
                "ボタンをタップして選択。ドラッグで移動、ピンチでサイズ変更。"},
        {"Tamanho geral  ", "Overall size  ", "Tamaño general  ", "Taille globale  ",
                "Dimensione generale  ", "Gesamtgröße  ", "全体サイズ  "},
        {"   Opacidade  ", "   Opacity  ", "   Opacidad  ", "   Opacité  ",
                "   Opacità  ", "   Deckkraft  ", "   不透明度  "},
        {"Restaurar padrão", "Restore defaults", "Restaurar valores", "Par défaut",
                "Ripristina", "Standard", "初期設定に戻す"},
        {"Nenhum selecionado. Toque num botão.",
                "Nothing selected. Tap a button.", "Nada seleccionado. Toca un botón.",
                "Aucune sélection. Touchez un bouton.", "Nessuna selezione. Tocca un pulsante.",
                "Nichts ausgewählt. Tippe auf eine Taste.", "未選択です。ボタンをタップしてください。"},
        {" — arraste para mover, pinça para o tamanho",
                " — drag to move, pinch to resize", " — arrastra para mover, pellizca para el tamaño",
                " — glissez pour déplacer, pincez pour la taille", " — trascina per spostare, pizzica per la dimensione",
                " — ziehen zum Verschieben, Geste für die Größe", " — ドラッグで移動、ピンチでサイズ"},

        {"Direcional", "D-pad", "Cruceta", "Croix directionnelle", "Croce direzionale",
                "Steuerkreuz", "十字キー"},
        {"Analógico esquerdo", "Left stick", "Stick izquierdo", "Stick gauche",
                "Levetta sinistra", "Linker Stick", "左スティック"},
        {"Analógico direito", "Right stick", "Stick derecho", "Stick droit",
                "Levetta destra", "Rechter Stick", "右スティック"},
        {"Botão %s", "%s button", "Botón %s", "Bouton %s", "Pulsante %s", "Taste %s",
                "%s ボタン"},
        {"JOGO", "GAME", "JUEGO", "JEU", "GIOCO", "SPIEL", "ゲーム"},
        {"TELA", "SCREEN", "PANTALLA", "ÉCRAN", "SCHERMO", "BILD", "画面"},
        {"VELOCIDADE", "SPEED", "VELOCIDAD", "VITESSE", "VELOCITÀ", "TEMPO", "速度"},
        {"AJUSTES", "SETTINGS", "AJUSTES", "PARAMÈTRES", "IMPOSTAZIONI", "EINSTELLUNGEN", "設定"},
        {"VÍDEO", "VIDEO", "VÍDEO", "VIDÉO", "VIDEO", "VIDEO", "ビデオ"},
        {"Limite de quadros", "Frame limit", "Límite de fotogramas", "Limite d'images",
                "Limite fotogrammi", "Bildratenlimit", "フレームレート上限"},
        {"Quantos quadros por segundo vão para a tela. Com velocidade constante o jogo anda sempre em 60; sem ela, 30 deixa o jogo na metade da velocidade e Sem limite pode acelerá-lo.",
                "How many frames per second reach the screen. With constant speed the game always runs at 60; without it, 30 halves the game speed and Unlimited can speed it up.",
                "Cuántos cuadros por segundo llegan a la pantalla. Con velocidad constante el juego siempre va a 60; sin ella, 30 deja el juego a mitad de velocidad y Sin límite puede acelerarlo.",
                "Combien d'images par seconde arrivent à l'écran. Avec la vitesse constante le jeu tourne toujours à 60 ; sans elle, 30 divise la vitesse du jeu par deux et Illimité peut l'accélérer.",
                "Quanti fotogrammi al secondo arrivano allo schermo. Con la velocità costante il gioco va sempre a 60; senza, 30 dimezza la velocità del gioco e Illimitato può accelerarlo.",
                "Wie viele Bilder pro Sekunde auf den Bildschirm kommen. Mit konstanter Geschwindigkeit läuft das Spiel immer mit 60; ohne sie halbiert 30 das Spieltempo und Unbegrenzt kann es beschleunigen.",
                "画面に表示する 1 秒あたりのフレーム数。速度固定がオンならゲームは常に 60 で進みます。オフだと 30 でゲーム速度が半分になり、無制限では速くなることがあります。"},
        {"Velocidade constante", "Constant speed", "Velocidad constante",
                "Vitesse constante", "Velocità costante", "Konstante Geschwindigkeit", "速度固定"},
        {"O jogo anda sempre na velocidade certa (60 passos por segundo). Se o aparelho não acompanhar, ou com o limite em 30, alguns quadros deixam de ser desenhados em vez de o jogo ficar lento.",
                "The game always runs at the right speed (60 steps per second). If the phone can't keep up, or with the limit at 30, some frames are not drawn instead of the game slowing down.",
                "El juego siempre va a la velocidad correcta (60 pasos por segundo). Si el teléfono no da abasto, o con el límite en 30, algunos cuadros no se dibujan en vez de que el juego se ralentice.",
                "Le jeu tourne toujours à la bonne vitesse (60 pas par seconde). Si le téléphone ne suit pas, ou avec la limite à 30, certaines images ne sont pas dessinées au lieu de ralentir le jeu.",
                "Il gioco va sempre alla velocità giusta (60 passi al secondo). Se il telefono non tiene il ritmo, o con il limite a 30, alcuni fotogrammi non vengono disegnati invece di rallentare il gioco.",
                "Das Spiel läuft immer mit der richtigen Geschwindigkeit (60 Schritte pro Sekunde). Kommt das Handy nicht mit, oder mit Limit 30, werden einige Bilder nicht gezeichnet, statt das Spiel zu verlangsamen.",
                "ゲームは常に正しい速度（1 秒あたり 60 ステップ）で進みます。端末が追いつかない場合や上限が 30 の場合は、ゲームを遅くする代わりに一部のフレームを描画しません。"},
        {"Sem limite", "Unlimited", "Sin límite", "Illimité", "Illimitato", "Unbegrenzt",
                "無制限"},
        {"Imagem", "Image", "Imagen", "Image", "Immagine", "Bild", "画面表示"},
        {"16:9 mantém a proporção do jogo. Esticar ocupa a tela toda, deformando um pouco.",
                "16:9 keeps the game's aspect ratio. Stretch fills the whole screen, distorting it slightly.",
                "16:9 mantiene la proporción del juego. Estirar ocupa toda la pantalla, deformando un poco.",
                "16:9 conserve les proportions du jeu. Étirer remplit l'écran, avec une légère déformation.",
                "16:9 mantiene le proporzioni del gioco. Allarga riempie lo schermo, deformando un po'.",
                "16:9 behält das Seitenverhältnis bei. Strecken füllt den Bildschirm, leicht verzerrt.",
                "16:9 はゲームの比率を保ちます。引き伸ばしは画面全体に表示し、少し歪みます。"},
        {"Esticar", "Stretch", "Estirar", "Étirer", "Allarga", "Strecken", "引き伸ばし"},
        {"Medidor de FPS", "FPS counter", "Contador de FPS", "Compteur de FPS",
                "Contatore FPS", "FPS-Anzeige", "FPS 表示"},
        {"No canto da tela: quadros por segundo na tela e a velocidade do jogo (100% = velocidade normal).",
                "In the corner of the screen: frames per second on screen and the game speed (100% = normal speed).",
                "En la esquina de la pantalla: fotogramas por segundo en pantalla y la velocidad del juego (100% = velocidad normal).",
                "Dans le coin de l'écran : images par seconde affichées et la vitesse du jeu (100 % = vitesse normale).",
                "Nell'angolo dello schermo: fotogrammi al secondo a schermo e la velocità del gioco (100% = velocità normale).",
                "In der Bildschirmecke: Bilder pro Sekunde auf dem Display und das Spieltempo (100 % = normales Tempo).",
                "画面の隅に表示：画面の 1 秒あたりのフレーム数とゲーム速度（100% = 通常速度）。"},
        {"GERAÇÃO DE QUADROS (LSFG)", "FRAME GENERATION (LSFG)",
                "GENERACIÓN DE FOTOGRAMAS (LSFG)", "GÉNÉRATION D'IMAGES (LSFG)",
                "GENERAZIONE FOTOGRAMMI (LSFG)", "BILDGENERIERUNG (LSFG)", "フレーム生成（LSFG）"},
        {"Geração de quadros", "Frame generation", "Generación de fotogramas",
                "Génération d'images", "Generazione fotogrammi", "Bildgenerierung", "フレーム生成"},
        {"Cria um quadro intermediário entre cada quadro do jogo: 60 viram 120 sem acelerar o jogo. Usa os shaders do Lossless Scaling (Steam) e acrescenta cerca de 1 quadro de atraso no controle.",
                "Creates an in-between frame for every game frame: 60 becomes 120 without speeding the game up. Uses the Lossless Scaling shaders (Steam) and adds about 1 frame of input lag.",
                "Crea un fotograma intermedio entre cada fotograma del juego: 60 pasan a 120 sin acelerar el juego. Usa los shaders de Lossless Scaling (Steam) y añade cerca de 1 fotograma de retraso en el control.",
                "Crée une image intermédiaire entre chaque image du jeu : 60 deviennent 120 sans accélérer le jeu. Utilise les shaders de Lossless Scaling (Steam) et ajoute environ 1 image de latence.",
                "Crea un fotogramma intermedio tra ogni fotogramma del gioco: 60 diventano 120 senza accelerare il gioco. Usa gli shader di Lossless Scaling (Steam) e aggiunge circa 1 fotogramma di ritardo.",
                "Erzeugt ein Zwischenbild zwischen den Spielbildern: aus 60 werden 120, ohne das Spiel zu beschleunigen. Nutzt die Shader von Lossless Scaling (Steam), ca. 1 Bild mehr Eingabeverzögerung.",
                "ゲームのフレーム間に中間フレームを作り、ゲームを速めずに 60 を 120 にします。Lossless Scaling（Steam）のシェーダーを使い、操作に約 1 フレームの遅延が加わります。"},
        {"Desligada", "Off", "Desactivada", "Désactivée", "Disattivata", "Aus", "オフ"},
        {"Precisão do movimento", "Motion accuracy", "Precisión del movimiento",
                "Précision du mouvement", "Precisione del movimento", "Bewegungsgenauigkeit",
                "動きの精度"},
        {"Menor deixa a GPU mais livre, com mais erro nas bordas de objetos rápidos.",
                "Lower frees up the GPU, with more errors around fast-moving objects.",
                "Menor libera la GPU, con más errores en los bordes de objetos rápidos.",
                "Plus bas soulage le GPU, avec plus d'erreurs autour des objets rapides.",
                "Più basso alleggerisce la GPU, con più errori ai bordi degli oggetti veloci.",
                "Niedriger entlastet die GPU, mit mehr Fehlern an schnellen Objekten.",
                "低いほど GPU の負荷が下がり、速い物体の縁に誤差が増えます。"},

        {"Importar", "Import", "Importar", "Importer", "Importa", "Importieren", "読み込む"},
        {"Instalado. Os shaders são lidos do seu arquivo, nunca executados.",
                "Installed. The shaders are read from your file, never executed.",
                "Instalado. Los shaders se leen de tu archivo, nunca se ejecutan.",
                "Installé. Les shaders sont lus depuis votre fichier, jamais exécutés.",
                "Installato. Gli shader vengono letti dal tuo file, mai eseguiti.",
                "Installiert. Die Shader werden aus deiner Datei gelesen, nie ausgeführt.",
                "インストール済み。シェーダーはファイルから読み取るだけで、実行はされません。"},
        {"Não instalado. Copie o Lossless.dll da pasta do Lossless Scaling no PC (Steam > Lossless Scaling > Gerenciar > Ver arquivos locais) para o celular e importe aqui.",
                "Not installed. Copy Lossless.dll from the Lossless Scaling folder on your PC (Steam > Lossless Scaling > Manage > Browse local files) to the phone and import it here.",
                "No instalado. Copia Lossless.dll de la carpeta de Lossless Scaling en el PC (Steam > Lossless Scaling > Administrar > Ver archivos locales) al móvil e impórtalo aquí.",
                "Non installé. Copiez Lossless.dll depuis le dossier de Lossless Scaling sur le PC (Steam > Lossless Scaling > Gérer > Parcourir les fichiers locaux) vers le téléphone et importez-le ici.",
                "Non installato. Copia Lossless.dll dalla cartella di Lossless Scaling sul PC (Steam > Lossless Scaling > Gestisci > Sfoglia i file locali) sul telefono e importalo qui.",
                "Nicht installiert. Kopiere Lossless.dll aus dem Lossless-Scaling-Ordner am PC (Steam > Lossless Scaling > Verwalten > Lokale Dateien durchsuchen) aufs Handy und importiere sie hier.",
                "未インストール。PC の Lossless Scaling フォルダー（Steam > Lossless Scaling > 管理 > ローカルファイルを閲覧）から Lossless.dll をスマホにコピーし、ここで読み込んでください。"},
        {"Sem seletor de arquivos: %s", "No file picker: %s",
                "Sin selector de archivos: %s", "Aucun sélecteur de fichiers : %s", "Nessun selettore di file: %s",
                "Keine Dateiauswahl: %s", "ファイル選択がありません: %s"},
        {"arquivo inacessível", "file not accessible", "archivo inaccesible",
                "fichier inaccessible", "file non accessibile", "Datei nicht zugänglich",
                "ファイルにアクセスできません"},
        {"Lossless.dll importado (%d KB).",
                "Lossless.dll imported (%d KB).", "Lossless.dll importado (%d KB).",
                "Lossless.dll importé (%d Ko).", "Lossless.dll importato (%d KB).",
                "Lossless.dll importiert (%d KB).", "Lossless.dll を読み込みました（%d KB）。"},
        {"Falhou: %s", "Failed: %s", "Falló: %s", "Échec : %s", "Non riuscito: %s",
                "Fehlgeschlagen: %s", "失敗しました: %s"},

        {"CONTROLES NA TELA", "ON-SCREEN CONTROLS", "CONTROLES EN PANTALLA",
                "COMMANDES TACTILES", "COMANDI SU SCHERMO", "BILDSCHIRMSTEUERUNG", "画面コントローラー"},
        {"Mostrar", "Show", "Mostrar", "Afficher", "Mostra", "Anzeigen", "表示"},
        {"Automático esconde os botões quando um controle Bluetooth ou USB está ligado.",
                "Automatic hides the buttons when a Bluetooth or USB controller is connected.",
                "Automático oculta los botones cuando hay un mando Bluetooth o USB conectado.",
                "Automatique masque les boutons quand une manette Bluetooth ou USB est connectée.",
                "Automatico nasconde i pulsanti quando è collegato un controller Bluetooth o USB.",
                "Automatisch blendet die Tasten aus, wenn ein Bluetooth- oder USB-Controller verbunden ist.",
                "自動：Bluetooth または USB コントローラー接続中はボタンを隠します。"},
        {"Automático", "Automatic", "Automático", "Automatique", "Automatico", "Automatisch", "自動"},
        {"Sempre", "Always", "Siempre", "Toujours", "Sempre", "Immer", "常に"},
        {"Nunca", "Never", "Nunca", "Jamais", "Mai", "Nie", "表示しない"},
        {"Opacidade dos botões", "Button opacity", "Opacidad de los botones",
                "Opacité des boutons", "Opacità dei pulsanti", "Tastendeckkraft", "ボタンの不透明度"},
        {"Mais baixo deixa os botões discretos por cima do jogo.",
                "Lower makes the buttons more discreet over the game.",
                "Más bajo hace los botones más discretos sobre el juego.",
                "Plus bas rend les boutons plus discrets sur le jeu.",
                "Più basso rende i pulsanti più discreti sopra il gioco.",
                "Niedriger macht die Tasten unauffälliger.", "低いほどボタンが目立たなくなります。"},
        {"Vibrar ao tocar", "Vibrate on touch", "Vibrar al tocar", "Vibrer au toucher",
                "Vibra al tocco", "Vibration bei Berührung", "タッチで振動"},
        {"Um toque curto de vibração em cada botão.",
                "A short vibration on every button press.", "Una vibración corta en cada botón.",
                "Une courte vibration à chaque bouton.", "Una breve vibrazione a ogni pulsante.",
                "Kurze Vibration bei jeder Taste.", "ボタンを押すたびに短く振動します。"},
        {"A posição e o tamanho de cada botão se ajustam em \"Controles na tela\", na tela inicial.",
                "Each button's position and size are adjusted in \"On-screen controls\" on the start screen.",
                "La posición y el tamaño de cada botón se ajustan en \"Controles en pantalla\", en la pantalla inicial.",
                "La position et la taille de chaque bouton se règlent dans « Commandes tactiles », sur l'écran d'accueil.",
                "Posizione e dimensione di ogni pulsante si regolano in \"Comandi su schermo\", nella schermata iniziale.",
                "Position und Größe jeder Taste stellst du unter „Bildschirmsteuerung“ auf dem Startbildschirm ein.",
                "各ボタンの位置とサイズは、スタート画面の「画面コントローラー」で調整できます。"},
    };

    // Tabela montada uma vez, no primeiro pedido.
    private static Map<String, String> tabela;

    /**
     * Builds the map once and then returns that same map on every later call. The method is
     * synchronized, so two threads arriving together cannot both build it, and every caller sees
     * the finished map. The language is read only during this first build. If the default locale
     * changes later, the map is not rebuilt and keeps the language chosen at the start. The map
     * holds one entry per distinct key, and each entry's value is already the text for the chosen
     * column.
     */
    private static synchronized Map<String, String> tabela() {
        // The fast path: once the map exists, no locale lookup or loop is repeated. Every t and f
        // call after the first costs one synchronized check and one hash lookup.
        if (tabela != null) {
            return tabela;
        }
        // getLanguage returns only the language part of the locale, without the region. So both
        // pt-BR and pt-PT give "pt" and select column 0. A locale with no language gives an empty
        // string, which matches no code in IDIOMAS.
        String lang = Locale.getDefault().getLanguage();
        // Column 1 is the English column. It stays selected whenever the loop below finds no
        // match. For example, a device set to Korean reports "ko", which is not in IDIOMAS, so
        // every string comes out in English.
        int col = 1; // fallback: inglês
        // Searches the language codes in order, so the index found is also the column number in T.
        // For example, "de" stops the loop at i = 5, and the German column is used.
        for (int i = 0; i < IDIOMAS.length; i++) {
            // The comparison is exact and case-sensitive. It relies on getLanguage returning the
            // same lowercase two-letter codes that IDIOMAS holds.
            if (IDIOMAS[i].equals(lang)) {
                // Because IDIOMAS and the table columns share the same order, this index can be
                // used directly as the column number.
                col = i;
                // Each code appears only once in IDIOMAS, so stopping at the first match loses
                // nothing.
                break;
            }
        }
        // The new map is filled in a local variable first. It is stored in the static field only
        // after every row has been added.
        Map<String, String> map = new HashMap<>();
        // Goes through every row of T, so each key gets exactly one entry. If two rows ever had
        // the same key, put would keep the later row's text.
        for (String[] linha : T) {
            // This bounds check lets a row have fewer columns than IDIOMAS has codes. A missing
            // column is treated as null instead of throwing ArrayIndexOutOfBoundsException. For
            // example, a row with only three entries, read with col 5 (German), yields null here.
            String traduzida = col < linha.length ? linha[col] : null;
            // A null or empty translation falls back to the English text in column 1. When col is
            // 0, the value stored is the key itself. For example, with col 5 the row {"Voltar",
            // "Back", ..., "Zurück", ...} is stored as "Voltar" → "Zurück". A row whose German
            // entry is "" would be stored as "Voltar" → "Back". The fallback reads linha[1]
            // without a check, so every row needs at least a key and an English entry.
            map.put(linha[0], traduzida == null || traduzida.isEmpty() ? linha[1] : traduzida);
        }
        // Only the finished map is stored in the field. A later call therefore never sees a map
        // that is still being filled.
        tabela = map;
        // Returns the map that was just stored. It is the same object every later call will return
        // from the check at the top.
        return tabela;
    }

    /** A string no idioma do sistema; na falta, em inglês, e por último a chave. */
    static String t(String chave) {
        // The translation step is a single map lookup. The language column was already chosen when
        // the map was built, so the current locale is not read again here.
        String s = tabela().get(chave);
        // When a string is not in the table, the key comes back unchanged and no exception is
        // thrown. So a misspelled key shows up as its Portuguese text, or as whatever text was
        // passed in. For example, t("Play") returns "Play", because only the Portuguese texts are
        // keys.
        return s != null ? s : chave;
    }

    /** Como String.format, com o texto da chave como formato. */
    static String f(String chave, Object... args) {
        // The pattern is the translated text from t, so each language can place the arguments in
        // its own word order. Numbers are formatted with the default locale, which is read again
        // on every call. That locale picks the decimal mark: "%.1f" with 2.5 gives "2.5" under
        // English and "2,5" under German. If the arguments do not match the pattern, for example
        // if one is missing, String.format throws an IllegalFormatException. If the key is
        // unknown, the key itself becomes the pattern, so any % it contains is read as a format
        // specifier.
        return String.format(Locale.getDefault(), t(chave), args);
    }
}
