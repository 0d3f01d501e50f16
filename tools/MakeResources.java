/*
 * builds the game's resource files under src/main/resources: flat-colour png images, silent midi
 * files, the language archive L.mbf and the data archive BF.mbf. main runs one section method per
 * part of the game. each section goes through the format helpers at the end: images and midi go
 * straight to disk, while sheet tables, animations, level areas and enemy lists go into the shared
 * archive map. that map keeps insertion order, so BF.mbf lists entries in the order the sections
 * ran, and it is written only after every section has filled it. the texts are checked against the
 * fields declared in Texts.java.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

// writes every binary resource of the game into src/main/resources: run from the project root
// with "java tools/MakeResources.java". art is a blank placeholder (flat single-colour images at the
// sizes the drawing code uses), music is silent midi; texts, sheets, animations and levels are below.
public class MakeResources {
	/**
	 * a relative path, resolved against the working directory, which is why the tool must run from
	 * the project root.
	 */
	static final File OUT = new File("src/main/resources");

	// the data files packed into BF.mbf, in order
	static final Map<String, byte[]> archive = new LinkedHashMap<>();

	/**
	 * the archive map starts empty and only the sections fill it, so the final write must come
	 * after every section. moving it earlier would leave BF.mbf without the later sections'
	 * entries.
	 */
	public static void main(final String[] args) throws Exception {
		// creates the output tree first, so each Files.write below has an existing folder to write
		// into.
		OUT.mkdirs();
		// languages keeps its own map and writes L.mbf itself, so its entries never reach BF.mbf.
		languages();
		menus();
		story();
		play();
		levels();
		endings();
		// the entry order in BF.mbf follows the order of the calls above: menus, story, play,
		// levels, then endings.
		Files.write(new File(OUT, "BF.mbf").toPath(), mbf(archive));
	}

	//-----------------------------------------------------------------------------
	//  TEXTS: name, english, french
	//-----------------------------------------------------------------------------

	static final String[][] TEXTS = {
		{"hintAmmoLow", "Six bullets left. Shoot the clips that enemies drop.", "Plus que six balles. Tirez sur les chargeurs que laissent les ennemis."},
		{"hintScopeLow", "Your scope is running out of time.", "Votre lunette n'a presque plus de temps."},
		{"hintLastLife", "Careful, this is your last life!", "Attention, c'est votre derniere vie !"},
		{"hintScore1", "Nice shot, more points for you.", "Joli tir, encore des points."},
		{"hintScore2", "Points are always welcome.", "Les points sont toujours bons a prendre."},
		{"hintKill1", "One less to worry about.", "Un de moins."},
		{"hintKill2", "Clean and quick, well done.", "Net et rapide, bravo."},
		{"hintBonus", "That will help you hold on.", "Voila qui aide a tenir."},
		{"briefing1", "Your mission: clear the area of every gunman before they shoot you.", "Votre mission : eliminer chaque tireur avant qu'il ne vous touche."},
		{"briefing2", "Move the sight with the arrows and fire with %.", "Deplacez le viseur avec les fleches et tirez avec %."},
		{"briefing3", "Hold % or @ to look through the scope while its time lasts.", "Maintenez % ou @ pour regarder dans la lunette tant qu'il reste du temps."},
		{"briefing4", "Press % to pause. Good luck!", "Appuyez sur % pour la pause. Bonne chance !"},
		{"hintBoss", "Here comes the boss. It takes several hits.", "Voici le chef. Il faut plusieurs tirs."},
		{"hintFirstBonus", "An enemy dropped a bonus. Shoot it before it fades!", "Un ennemi a laisse un bonus. Tirez dessus avant qu'il disparaisse !"},
		{"story1Text1", "The harbour town", "La ville du port"},
		{"story1Text2", "The harbour town is a quiet place by the sea.", "La ville du port est un endroit calme au bord de la mer."},
		{"story1Text3", "Its people fish, trade and sing in the market square.", "Ses habitants pechent, commercent et chantent sur la place du marche."},
		{"story1Text4", "They look after each other.", "Ils veillent les uns sur les autres."},
		{"story1Text5", "Until the gang came.", "Jusqu'a l'arrivee de la bande."},
		{"story1Text6", "The mayor:", "Le maire :"},
		{"story1Text7", "We need the best shot in the country.", "Il nous faut le meilleur tireur du pays."},
		{"story1Text8", "Two days later, you arrive at dawn.", "Deux jours plus tard, vous arrivez a l'aube."},
		{"story1Text9", "The mayor:", "Le maire :"},
		{"story1Text10", "The gang holds the docks. Clear them and the town will breathe again.", "La bande tient les quais. Nettoyez-les et la ville respirera."},
		{"story1Text11", "You:", "Vous :"},
		{"story1Text12", "Keep the coffee warm.", "Gardez le cafe au chaud."},
		{"story1Text13", "I will be back before it is cold.", "Je serai de retour avant qu'il refroidisse."},
		{"story2Text1", "The docks are quiet", "Les quais sont calmes"},
		{"story2Text2", "The gang falls back to the market square.", "La bande se replie sur la place du marche."},
		{"story2Text3", "A witness:", "Un temoin :"},
		{"story2Text4", "They are up on the roofs and behind the stalls.", "Ils sont sur les toits et derriere les etals."},
		{"story2Text5", "On to the market.", "En route pour le marche."},
		{"story3Text1", "The market is free", "Le marche est libre"},
		{"story3Text2", "The gang takes people from the street and runs to the station.", "La bande prend des passants et fuit vers la gare."},
		{"story3Text3", "A police officer:", "Un policier :"},
		{"story3Text4", "Mind the hostages. Aim for the gunmen only.", "Attention aux otages. Visez seulement les tireurs."},
		{"story4Text1", "The station is safe", "La gare est sure"},
		{"story4Text2", "The hostages are home. Their captors flee to the hills.", "Les otages sont rentres. Leurs geoliers fuient vers les collines."},
		{"story4Text3", "A new trail", "Une nouvelle piste"},
		{"story4Text4", "Their first chief waits in the old mill.", "Leur premier chef attend au vieux moulin."},
		{"story4Text5", "On to the mill.", "En route pour le moulin."},
		{"story5Text1", "The mill", "Le moulin"},
		{"story5Text2", "The first chiefs are down.", "Les premiers chefs sont tombes."},
		{"story5Text3", "Only the fort on the cliff is left.", "Il ne reste que le fort sur la falaise."},
		{"story5Text4", "The gang gathers there for a last stand.", "La bande s'y rassemble pour un dernier combat."},
		{"story5Text5", "The mayor:", "Le maire :"},
		{"story5Text6", "This is the last of them. End it.", "Ce sont les derniers. Finissez-en."},
		{"story5Text7", "You:", "Vous :"},
		{"story5Text8", "One more box of bullets, please.", "Une boite de balles de plus, s'il vous plait."},
		{"story5Text9", "The fort", "Le fort"},
		{"story5Text10", "The walls are high and the chiefs are many.", "Les murs sont hauts et les chefs nombreux."},
		{"story5Text11", "Make every shot count.", "Que chaque tir compte."},
		{"endingText1", "The fort has fallen", "Le fort est tombe"},
		{"endingText2", "The gang is gone", "La bande n'est plus"},
		{"endingText3", "The mayor:", "Le maire :"},
		{"endingText4", "The town owes you everything. Stay as long as you like.", "La ville vous doit tout. Restez autant qu'il vous plaira."},
		{"endingText5", "You:", "Vous :"},
		{"endingText6", "Thanks, but another town is waiting.", "Merci, mais une autre ville m'attend."},
		{"summaryTitle", "Mission complete", "Mission accomplie"},
		{"finalScoreLabel", "Final score", "Score final"},
		{"totalAccuracyLabel", "Total accuracy", "Precision totale"},
		{"rankEasy", "Rank: steady hand", "Rang : main sure"},
		{"rankNormal", "Rank: sharpshooter", "Rang : tireur d'elite"},
		{"rankHard", "Rank: legend", "Rang : legende"},
		{"softNext", "Next", "Suite"},
		{"endingTitle", "The end", "Fin"},
		{"creditHeading1", "A game by", "Un jeu de"},
		{"creditLine1", "The Lucky team", "L'equipe Lucky"},
		{"creditLine2", "for mobile phones", "pour telephones mobiles"},
		{"pressAnyKey", "Press any key", "Appuyez sur une touche"},
		{"helpKey2", "%: aim up", "% : viser en haut"},
		{"helpKey8", "%: aim down", "% : viser en bas"},
		{"helpKey4", "%: aim left", "% : viser a gauche"},
		{"helpKey6", "%: aim right", "% : viser a droite"},
		{"helpKey1", "%: up and left", "% : en haut a gauche"},
		{"helpKey3", "%: up and right", "% : en haut a droite"},
		{"helpKey7", "%: down and left", "% : en bas a gauche"},
		{"helpKey9", "%: down and right", "% : en bas a droite"},
		{"helpKey5", "%: fire", "% : tirer"},
		{"helpKeyStarHash", "% or @: hold for the scope", "% ou @ : maintenir pour la lunette"},
		{"helpKey0", "%: pause", "% : pause"},
		{"helpText1", "An extra life.", "Une vie de plus."},
		{"helpText2", "More clips of bullets.", "Des chargeurs en plus."},
		{"helpText3", "More time in the scope.", "Du temps de lunette en plus."},
		{"helpText4", "50 points.", "50 points."},
		{"helpText5", "100 points.", "100 points."},
		{"helpText6", "250 points.", "250 points."},
		{"helpText7", "Each enemy shoots when its countdown ends. Get it first.", "Chaque ennemi tire a la fin de son compte a rebours. Tirez avant."},
		{"helpText8", "Bullets come back slowly up to six. Clips give you more.", "Les balles reviennent lentement jusqu'a six. Les chargeurs en donnent plus."},
		{"helpText9", "Hidden items lie around each level. Shoot them for points.", "Des objets caches trainent dans chaque niveau. Tirez dessus pour des points."},
		{"helpText10", "Never shoot a hostage: it costs a life.", "Ne tirez jamais sur un otage : cela coute une vie."},
		{"helpTitle1", "Keys", "Touches"},
		{"helpTitle2", "Bonuses", "Bonus"},
		{"helpTitle3", "How to play", "Comment jouer"},
		{"softBack", "Back", "Retour"},
		{"highScoresTitle", "High scores", "Meilleurs scores"},
		{"enterNamePrompt", "New high score! Enter your name", "Nouveau record ! Entrez votre nom"},
		{"softOk", "OK", "OK"},
		{"difficultyTitle", "Difficulty", "Difficulte"},
		{"newGameLabel", "New game", "Nouvelle partie"},
		{"continueLabel", "Continue", "Continuer"},
		{"highScoresLabel", "High scores", "Meilleurs scores"},
		{"helpLabel", "Help", "Aide"},
		{"soundOnLabel", "Sound: on", "Son : oui"},
		{"soundOffLabel", "Sound: off", "Son : non"},
		{"vibrationOnLabel", "Vibration: on", "Vibreur : oui"},
		{"vibrationOffLabel", "Vibration: off", "Vibreur : non"},
		{"aboutLabel", "About", "A propos"},
		{"exitLabel", "Exit", "Quitter"},
		{"softMenu", "Main menu", "Menu principal"},
		{"hintsOnLabel", "Hints: on", "Conseils : oui"},
		{"hintsOffLabel", "Hints: off", "Conseils : non"},
		{"easyLabel", "Easy", "Facile"},
		{"normalLabel", "Normal", "Normal"},
		{"hardLabel", "Hard", "Difficile"},
		{"aboutTitle", "About", "A propos"},
		{"aboutGameName", "Lucky", "Lucky"},
		{"versionLabel", "Version", "Version"},
		{"creditLine3", "Five levels, one rifle.", "Cinq niveaux, un fusil."},
		{"creditLine4", "Made with care.", "Fait avec soin."},
		{"creditHeading2", "Credits", "Generique"},
		{"creditHeading3", "Design", "Conception"},
		{"creditLine5", "The Lucky team", "L'equipe Lucky"},
		{"creditHeading4", "Code", "Programmation"},
		{"creditLine6", "The Lucky team", "L'equipe Lucky"},
		{"creditHeading5", "Art", "Graphismes"},
		{"creditLine7", "Placeholder art", "Graphismes provisoires"},
		{"creditHeading6", "Music", "Musique"},
		{"creditLine8", "Placeholder music", "Musique provisoire"},
		{"creditLine9", "Silent for now", "Muette pour l'instant"},
		{"creditHeading7", "Levels", "Niveaux"},
		{"creditLine10", "The docks, the market,", "Les quais, le marche,"},
		{"creditLine11", "the station, the mill, the fort", "la gare, le moulin, le fort"},
		{"creditHeading8", "Texts", "Textes"},
		{"creditLine12", "English", "Anglais"},
		{"creditLine13", "French", "Francais"},
		{"creditLine14", "The Lucky team", "L'equipe Lucky"},
		{"creditHeading9", "Testing", "Tests"},
		{"creditLine15", "Everyone who played", "Tous ceux qui ont joue"},
		{"creditHeading10", "Host", "Hote"},
		{"creditLine16", "MicroEmulator", "MicroEmulator"},
		{"creditHeading11", "Thanks to", "Merci a"},
		{"creditLine17", "the harbour town", "la ville du port"},
		{"creditLine18", "the mayor", "le maire"},
		{"creditLine19", "the market sellers", "les marchands"},
		{"creditLine20", "the station master", "le chef de gare"},
		{"creditLine21", "the miller", "le meunier"},
		{"creditLine22", "the fort keeper", "le gardien du fort"},
		{"creditLine23", "the hostages", "les otages"},
		{"creditLine24", "and you", "et vous"},
		{"creditHeading12", "No animals", "Aucun animal"},
		{"creditLine25", "were harmed", "n'a ete blesse"},
		{"creditLine26", "in the making", "pendant la creation"},
		{"creditLine27", "of this", "de ce"},
		{"creditLine28", "game", "jeu"},
		{"endingMessage", "You finished the game. Well done!", "Vous avez fini le jeu. Bravo !"},
		{"contactHeading", "Contact", "Contact"},
		{"contactLine", "See the README", "Voir le README"},
		{"endingPrompt", "The town is safe", "La ville est sauvee"},
		{"continuePrompt", "Continue?", "Continuer ?"},
		{"continueText", "Back to work!", "Au travail !"},
		{"gameOverText", "Game over", "Partie terminee"},
		{"pausedText", "Paused", "Pause"},
		{"level1Title", "Level 1", "Niveau 1"},
		{"level1Subtitle", "The docks", "Les quais"},
		{"level2Title", "Level 2", "Niveau 2"},
		{"level2Subtitle", "The market", "Le marche"},
		{"level3Title", "Level 3", "Niveau 3"},
		{"level3Subtitle", "The station", "La gare"},
		{"level4Title", "Level 4", "Niveau 4"},
		{"level4Subtitle", "The mill", "Le moulin"},
		{"level5Title", "Level 5", "Niveau 5"},
		{"level5Subtitle", "The fort", "Le fort"},
		{"loading", "Loading...", "Chargement..."},
		{"levelAccuracyLabel", "Accuracy", "Precision"},
		{"itemsLabel", "Items found", "Objets trouves"},
		{"bonusHeading", "Bonus", "Bonus"},
		{"itemBonusLabel", "Items", "Objets"},
		{"levelBonusLabel", "Level", "Niveau"},
		{"totalLabel", "Total", "Total"},
	};

	// L.mbf: the chooser's cursor, then a flag and the texts of each language
	static void languages() throws IOException {
		// a separate map from archive, since these entries belong in L.mbf rather than BF.mbf;
		// insertion order fixes the cursor first, then each flag followed by its texts.
		final Map<String, byte[]> files = new LinkedHashMap<>();
		// this 8 by 8 image and the flags are encoded in memory by png and packed into the
		// archive, instead of being written to disk as image does.
		files.put("s.png", png(8, 8, 0xffffff00));
		files.put("en.png", png(40, 26, 0xff2040a0));
		// column 1 of TEXTS is english and column 2 is french, so en.loc and fr.loc hold the same
		// names in the same order.
		files.put("en.loc", loc(1));
		files.put("fr.png", png(40, 26, 0xffe0e0e0));
		files.put("fr.loc", loc(2));
		Files.write(new File(OUT, "L.mbf").toPath(), mbf(files));
	}

	// one utf string per field of Texts, in the order the class declares them
	static byte[] loc(final int column) throws IOException {
		final Map<String, String> texts = new LinkedHashMap<>();
		// copies one column into a name-keyed map. if a name appeared twice in TEXTS, the later
		// row would replace the earlier one.
		for (final String[] t : TEXTS) texts.put(t[0], t[column]);
		// the regex picks up each "public static String name;" declaration in source order. the
		// output then follows the class's field order, not the order of TEXTS, and the file is
		// read from a path relative to the project root.
		final Matcher m = Pattern.compile("public static String (\\w+);").matcher(new String(Files.readAllBytes(new File("src/main/java/Texts.java").toPath()), "UTF-8"));
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		while (m.find()) {
			// remove rather than get, so a text is used at most once. whatever is left over
			// afterwards is exactly the set of unused names. a field declared twice finds nothing
			// on its second match and fails below.
			final String text = texts.remove(m.group(1));
			// a field with no row in TEXTS stops the build instead of shifting every later string
			// by one slot.
			if (text == null) throw new IllegalStateException("no text for " + m.group(1));
			// writeUTF writes a two-byte length and then modified UTF-8. the texts here are plain
			// ASCII, so each takes one byte a character.
			out.writeUTF(text);
		}
		// the reverse check: a row in TEXTS whose name matches no field also fails. this keeps the
		// two lists in step both ways.
		if (!texts.isEmpty()) throw new IllegalStateException("unused texts " + texts.keySet());
		return bytes.toByteArray();
	}

	//-----------------------------------------------------------------------------
	//  MENUS
	//-----------------------------------------------------------------------------

	static void menus() throws IOException {
		// soft keys: ok, next, back
		sheet("bar.tar", 0xffffffff, 12, 10, 12, 10, 12, 10);
		// image writes a single png straight to disk, with no sheet table in the archive.
		image("lc.png", 120, 60, 0xff3060c0);
		image("tmt.png", 120, 60, 0xffc03030);
		// title: 0 and 2 small pictures, 1 the logo, 3 the bottom strip, 4 the menu arrow, 5 the left half of the picture (7 mirrors it)
		sheet("bss.tss", 0xffffe080, 40, 30, 150, 50, 40, 28, 176, 20, 8, 10, 88, 45);
		// help icons, also the six bonus kinds: life, scope time, clips, 50, 100 and 250 points
		sheet("bbs.tbs", 0xff40c040, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20);
		// the menu music is an empty track; see midi.
		midi("mi");
	}

	//-----------------------------------------------------------------------------
	//  STORY AND LEVEL INTRO
	//-----------------------------------------------------------------------------

	static void story() throws IOException {
		// frame 0's height is the picture area; the other frames are drawn beside or over it by paintStory
		sheet("bc1.tc1", 0xff806040, 160, 80, 60, 80, 60, 80, 60, 70);
		// each call gives the image name after the dot, tc2 here, and stores its module table as
		// "bc2.tc2.ts" in the archive.
		sheet("bc2.tc2", 0xff608040, 70, 80, 50, 60, 120, 80);
		sheet("bc3.tc3", 0xff406080, 150, 80);
		sheet("bc4.tc4", 0xff804060, 150, 80, 100, 80);
		sheet("bc5.tc5", 0xff408080, 100, 70, 30, 20, 80, 60, 80, 40, 150, 70);
		sheet("bc6.tc6", 0xff808040, 150, 80);
		// one picture a level
		sheet("bth.tth", 0xffc08040, 120, 60, 120, 60, 120, 60, 120, 60, 120, 60);
	}

	//-----------------------------------------------------------------------------
	//  PLAY
	//-----------------------------------------------------------------------------

	// enemy boxes from setEnemyBounds: left, right, top, bottom for each type
	static final int[][] BOXES = {
		{-10, 15, -45, 0}, {-12, 15, -48, 0}, {-11, 11, -23, 0}, {-17, 13, -46, 0}, {-27, 18, -65, 0},
		{-12, 9, -22, 0}, {-6, 5, -9, 1}, {-27, 1, -67, 0}, {-16, 17, -65, 0}, {-5, 6, -20, 0},
		{-17, 17, -71, 1}, {-14, 1, -28, -12}, {-14, 1, -40, -24}, {-14, 1, -45, -29}, {-14, 1, -55, -39},
	};

	// loadEnemyAnims' tables: the sheet and the animation names of each type
	static final int[] SHEET_OF_TYPE = {0, 9, 0, 13, 14, 2, 2, 12, 10, 8, 11, 4, 4, 4, 4};
	/**
	 * parallel to SHEET_OF_TYPE and BOXES, indexed by enemy type 0 to 14. types 11 to 13 share
	 * sheet 4 with type 14 but get their own animation numbers 5, 6 and 7, and types 5 and 6 share
	 * sheet 2.
	 */
	static final int[] ANIM_OF_TYPE = {0, 9, 1, 13, 14, 2, 3, 12, 10, 8, 11, 4, 5, 6, 7};

	/**
	 * fills the archive with the hud sheet and its animations, hidden items, every enemy sheet and
	 * animation, then writes the scope overlay and five silent tunes to disk.
	 */
	static void play() throws IOException {
		// 38 modules, translucent so the scene shows through the sight: 0-1 sight, 2 arrow, 3-7 and 11 hud icons
		// and the enemy timer box, 8 a bullet, 9-10 hint icons, 12-21 digits, 22-25 shot, 26-29 hit,
		// 30-35 the three muzzle flashes, 36-37 bullet holes
		sheet("bin.tin", 0xc0ffff00, 22, 22, 22, 22, 6, 9, 20, 20, 14, 14, 17, 17, 18, 18, 21, 26, 3, 3, 24, 30, 24, 30, 5, 5,
				6, 11, 6, 11, 6, 11, 6, 11, 6, 11, 6, 11, 6, 11, 6, 11, 6, 11, 6, 11,
				8, 8, 12, 12, 16, 16, 20, 20, 6, 6, 10, 10, 14, 14, 10, 10, 10, 10, 14, 14, 8, 8, 12, 12, 6, 6, 9, 9, 5, 5, 4, 4);
		// each centred frame places a square module's anchor at half its size; for example
		// centred(100, 22, 8) gives {100, 22, 4, 4}, 100 ms of module 22 with its anchor at 4, 4.
		anim("ashhe", centred(100, 22, 8), centred(100, 23, 12), centred(100, 24, 16), centred(100, 25, 20));
		anim("ahten", centred(100, 26, 6), centred(100, 27, 10), centred(100, 28, 14), centred(100, 29, 10));
		// the muzzle flashes have two frames, the second held for 200 ms rather than 100.
		anim("ashenfg", centred(100, 30, 10), centred(200, 31, 14));
		anim("ashenmg", centred(100, 32, 8), centred(200, 33, 12));
		anim("ashenbg", centred(100, 34, 6), centred(200, 35, 9));
		// the six bonus kinds on the help icons: each can be shot while it plays
		for (int k = 0; k < 6; k++) anim("abs" + (k + 1), new int[] {3000, k, 12, 10}, new int[] {1000, k, 12, 12});
		// hidden items: each kind k has an idle module 3k, a moved one 3k+1 and a found one 3k+2
		sheet("bmi.tmi", 0xffe0c000, 17, 32, 17, 30, 21, 36, 17, 32, 17, 30, 21, 36, 17, 32, 17, 30, 21, 36);
		// k is 0, 1 or 2, matching the three kinds of 18-value module triples in bmi.tmi. for k =
		// 2 the idle animation alternates modules 6 and 7, and the found one shows 8 and then 6.
		for (int k = 0; k < 3; k++) {
			// names join the kind and a state digit, for example "ami10" and "ami11" for kind 1.
			anim("ami" + k + "0", new int[] {500, 3 * k, 8, 16}, new int[] {500, 3 * k + 1, 8, 14});
			anim("ami" + k + "1", new int[] {300, 3 * k + 2, 10, 18}, new int[] {300, 3 * k, 8, 16});
		}
		enemies();
		// the scope view: transparent with an outline
		final BufferedImage scope = new BufferedImage(176, 208, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = scope.createGraphics();
		g.setColor(Color.BLACK);
		// four 4 pixel bars along the top, bottom, left and right edges form the outline.
		g.fillRect(0, 0, 176, 4);
		g.fillRect(0, 204, 176, 4);
		g.fillRect(0, 0, 4, 208);
		g.fillRect(172, 0, 4, 208);
		// a 2 pixel vertical line at x 87 to 88 and a horizontal one at y 103 to 104 cross at the
		// centre of the 176 by 208 view. each stops 20 pixels short of the edges.
		g.fillRect(87, 20, 2, 168);
		g.fillRect(20, 103, 136, 2);
		g.dispose();
		// encoded in memory and written as a file, not put into the archive.
		Files.write(new File(OUT, "ll.png").toPath(), encode(scope));
		for (final String name : new String[] {"mc", "se", "sl", "sb", "sy"}) midi(name);
	}

	// a frame of a square module centred on the anchor
	static int[] centred(final int duration, final int module, final int size) {
		// size / 2 rounds down, so an odd size such as 9 anchors at 4, 4.
		return new int[] {duration, module, size / 2, size / 2};
	}

	// each enemy sheet holds, for each type on it, its box and the box's lower half (the hostage holder adds the hostage);
	// sd shows the enemy rising, ht shakes it, dh leaves it down and ot shows the hostage hit
	static void enemies() throws IOException {
		// walks all 15 sheet numbers. only 10 of them (0, 2, 4 and 8 to 14) appear in
		// SHEET_OF_TYPE, and the others are skipped below.
		for (int s = 0; s < 15; s++) {
			final List<Integer> sizes = new ArrayList<>();
			for (int t = 0; t < 15; t++) {
				// a sheet collects the modules of every type mapped to it, in type order. the
				// module indices therefore depend on which earlier types share the sheet.
				if (SHEET_OF_TYPE[t] != s) continue;
				final int[] b = BOXES[t];
				// each module takes two ints in sizes, so m is the index the next module gets. for
				// type 0, box {-10, 15, -45, 0} gives w 26, h 46, half 23, and m 0, since type 0
				// is the first on sheet 0.
				final int w = b[1] - b[0] + 1, h = b[3] - b[2] + 1, half = (h + 1) / 2, m = sizes.size() / 2;
				// the anchor offsets undo the box's left and top edges. for type 0 that is dx 10
				// and dy 45, and halfDy = 23 - 1 - 0 = 22, so the lower-half module ends on the
				// same bottom line as the full box.
				final int dx = -b[0], dy = -b[2], halfDy = half - 1 - b[3];
				sizes.add(w); sizes.add(h);
				sizes.add(w); sizes.add(half);
				final String name = "aen" + ANIM_OF_TYPE[t];
				// type 7 is alone on sheet 12, so its modules are 0 (the box), 1 (the lower half)
				// and 2 (the hostage).
				if (t == 7) {
					// the hostage stands right of the holder: -6..21, -61..0
					sizes.add(28); sizes.add(62);
					// frames with seven values carry two keys: the holder and then the hostage at
					// offset 6, 61. those offsets are the negated top-left corner -6, -61, taken
					// the same way as dx and dy from a box.
					anim(name + "sd", new int[] {200, m + 1, dx, halfDy, m + 2, 6, 61}, new int[] {200, m, dx, dy, m + 2, 6, 61});
					anim(name + "ht", new int[] {200, m, dx + 2, dy, m + 2, 6, 61}, new int[] {200, m, dx, dy, m + 2, 6, 61});
					anim(name + "dh", new int[] {1000, m + 1, dx, halfDy, m + 2, 6, 61});
					// only the holder gets an "ot" animation. it first shows the holder alone for
					// 300 ms and then both.
					anim(name + "ot", new int[] {300, m, dx, dy}, new int[] {300, m, dx, dy, m + 2, 6, 61});
					continue;
				}
				// the rising animation shows the lower half and then the whole box. "ht" shifts
				// the anchor by 2 for one frame to shake it, and "dh" holds the half for a second.
				anim(name + "sd", new int[] {200, m + 1, dx, halfDy}, new int[] {200, m, dx, dy});
				anim(name + "ht", new int[] {200, m, dx + 2, dy}, new int[] {200, m, dx, dy});
				anim(name + "dh", new int[] {1000, m + 1, dx, halfDy});
			}
			// sheets no type maps to get neither a table nor an image.
			if (sizes.isEmpty()) continue;
			final int[] all = new int[sizes.size()];
			for (int i = 0; i < all.length; i++) all[i] = sizes.get(i);
			// the colour step stays inside the low two bytes. for s 14, 0xffc02020 + 0xa870 gives
			// 0xffc0c890, so alpha and red are unchanged on every sheet.
			sheet("ben" + s + ".ten" + s, 0xffc02020 + s * 0x0c08, all);
		}
	}

	//-----------------------------------------------------------------------------
	//  LEVELS
	//-----------------------------------------------------------------------------

	static final int W = 24, H = 20;

	// spawn points: 0-7 the windows, 8-11 the street, 12-13 the roof
	static final int[] SPAWNS = {
		64, 143, 144, 143, 224, 143, 304, 143, 64, 207, 144, 207, 224, 207, 304, 207,
		40, 272, 120, 272, 250, 272, 340, 272, 100, 80, 280, 80,
	};

	/**
	 * the three tile sheets are shared by all five levels; each level then adds its area and three
	 * enemy lists to the archive.
	 */
	static void levels() throws IOException {
		// the tile sheets: a wall, the street, and water in two frames
		sheet("blw.tlw", 0xff909090, 16, 16);
		sheet("blg.tlg", 0xff806040, 16, 16);
		// two modules: a 16 by 16 water frame and a 16 by 10 one.
		sheet("bla.tla", 0xff2060c0, 16, 16, 16, 10);
		// sky colour, hidden items (x, y, kind), then the three enemy lists (spawn point, type)
		level(1, 0xff80c0ff, new int[] {180, 288, 0, 330, 150, 0},
				new int[] {0, 0, 1, 1, 9, 2}, new int[] {3, 0, 10, 2, 5, 1}, new int[] {2, 1, 8, 0, 6, 2, 4, 0});
		// each enemy list holds (spawn point, type) pairs; here the first list places type 3 at
		// spawn 0, type 9 at spawn 5, and so on. spawns must lie within 0 to 13 and types within 0
		// to 14.
		level(2, 0xffffc080, new int[] {60, 288, 1, 250, 150, 1},
				new int[] {0, 3, 9, 5, 2, 4, 11, 6}, new int[] {1, 4, 10, 6, 6, 3, 8, 5}, new int[] {4, 5, 3, 3, 9, 6, 7, 4});
		level(3, 0xffa0a0c0, new int[] {330, 288, 0, 100, 214, 1},
				new int[] {1, 7, 10, 9, 4, 8, 6, 10}, new int[] {5, 7, 8, 8, 2, 10, 11, 9}, new int[] {3, 7, 9, 9, 0, 10, 7, 8});
		level(4, 0xffc0ffc0, new int[] {200, 288, 2, 60, 214, 2},
				new int[] {0, 1, 9, 3, 5, 8, 12, 11, 13, 12}, new int[] {2, 3, 10, 1, 7, 8, 13, 11, 12, 12},
				new int[] {4, 8, 8, 1, 3, 3, 12, 12, 13, 11});
		level(5, 0xffff8080, new int[] {120, 288, 2, 300, 214, 0},
				new int[] {1, 4, 9, 10, 12, 13, 13, 14}, new int[] {6, 10, 11, 4, 13, 13, 12, 14, 12, 11},
				new int[] {0, 4, 2, 10, 12, 14, 13, 13});
	}

	// a level: a building with windows over a street with water, the sky behind; walls and street take bullet holes
	static void level(final int n, final int sky, final int[] items, final int[]... lists) throws IOException {
		// the whole area is built in memory and stored as "glvN.area" in the archive. its field
		// order has to match the reader byte for byte.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// the map size in tiles (24 by 20) and the tile size in pixels. the layer below repeats
		// both.
		out.writeShort(W);
		out.writeShort(H);
		out.writeByte(16);
		out.writeByte(16);
		// tile map: 5 tiles (wall, street, two water frames, the water animation), one animation, three sheets
		out.writeShort(W);
		out.writeShort(H);
		// the 5, the 1 and the 3 are the tile, animation and sheet counts given above; each sheet
		// name that follows is followed by its own bytes.
		out.write(new byte[] {16, 16, 5, 0, 0, 1, 3});
		out.writeUTF("blw.tlw");
		out.write(new byte[] {1, 0, 0, 0});
		out.writeUTF("blg.tlg");
		out.write(new byte[] {1, 0, 0, 0});
		out.writeUTF("bla.tla");
		out.write(new byte[] {2, 0, 0, 1, 0, 1, 2});
		// the water animation: frame 0 then 1, 400 ms each
		out.writeByte(0);
		out.writeShort(400);
		out.writeByte(1);
		out.writeShort(400);
		// tiles holds one signed byte per cell in row-major order, y * W + x. -1 means an empty
		// cell, stored as 0xff.
		final byte[] tiles = new byte[W * H], holes = new byte[W * H];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int tile = -1;
				// the wall fills rows 5 to 15 and columns 2 to 21, minus window holes in rows 7,
				// 8, 11 and 12. for example x 8, y 11 gives (11 - 7) % 4 = 0 and (8 - 3) % 5 = 0,
				// so that cell stays empty and the room rectangle shows through.
				if (y >= 5 && y <= 15 && x >= 2 && x < 22 && !((y - 7) % 4 < 2 && y >= 7 && y <= 12 && (x - 3) % 5 < 2)) tile = 0;
				// rows 16 and below override the wall test. they are street, except that rows 18
				// and 19 take tile 4, the animated water, wherever x % 6 is 0 or 1.
				if (y >= 16) tile = y >= 18 && (x % 6 < 2) ? 4 : 1;
				tiles[y * W + x] = (byte)tile;
				// hole layer: 1 on wall, 2 on street, and 0 on water and empty cells, so only
				// walls and the street take bullet holes.
				holes[y * W + x] = (byte)(tile == 0 ? 1 : tile == 1 ? 2 : 0);
			}
		}
		out.write(tiles);
		out.write(holes);
		// rectangles, drawn in order: the sky, then the rooms behind the windows
		out.writeByte(2);
		// the sky covers the whole map, 384 by 320 pixels, and is drawn first so everything else
		// lands on top of it.
		rect(out, 0, 0, W * 16, H * 16, sky);
		// spans pixels 32 to 352 and 80 to 256, which is tile columns 2 to 21 and rows 5 to 15:
		// exactly the wall area, so every window hole opens onto it.
		rect(out, 32, 80, 320, 176, 0xff303030);
		// spawn points and hidden items
		out.writeByte(SPAWNS.length / 2 + items.length / 3);
		for (int i = 0; i < SPAWNS.length; i += 2) {
			// spawn 0 at 64, 143 falls in tile 4, 8, one of the window holes, and the street
			// spawns at y 272 fall in row 17.
			out.writeShort(SPAWNS[i]);
			out.writeShort(SPAWNS[i + 1]);
			// spawn points carry their index 0 to 13 as the tag.
			out.writeByte(i / 2);
		}
		for (int i = 0; i < items.length; i += 3) {
			out.writeShort(items[i]);
			out.writeShort(items[i + 1]);
			// item kinds are offset by 128, so tags 128 to 130 can never clash with spawn indices.
			out.writeByte(128 + items[i + 2]);
		}
		// names like "glv3.area" and, below, "es31" to "es33" for level 3; the list number runs
		// from 1 to 3.
		archive.put("glv" + n + ".area", bytes.toByteArray());
		for (int v = 0; v < 3; v++) {
			// each value is cast to a byte, so every spawn index and type must fit in 0 to 255.
			final byte[] list = new byte[lists[v].length];
			for (int i = 0; i < list.length; i++) list[i] = (byte)lists[v][i];
			archive.put("es" + n + (v + 1), list);
		}
	}

	/**
	 * writes one rectangle as four signed 16 bit values and then its 32 bit ARGB colour.
	 */
	static void rect(final DataOutputStream out, final int x, final int y, final int w, final int h, final int argb) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(argb);
	}

	//-----------------------------------------------------------------------------
	//  CONTINUE AND ENDING
	//-----------------------------------------------------------------------------

	static void endings() throws IOException {
		// two modules of 50 by 90 and 50 by 80. the animations below anchor each at its bottom
		// centre, 25 across and its full height down.
		sheet("bgo.tgo", 0xffffffff, 50, 90, 50, 80);
		anim("ago", new int[] {500, 0, 25, 90}, new int[] {500, 1, 25, 80});
		// four 300 ms frames that alternate the two modules, starting with the shorter one.
		anim("ago1", new int[] {300, 1, 25, 80}, new int[] {300, 0, 25, 90}, new int[] {300, 1, 25, 80}, new int[] {300, 0, 25, 90});
		midi("ml");
		image("nd.png", 176, 120, 0xff604020);
		midi("me");
	}

	//-----------------------------------------------------------------------------
	//  FORMATS
	//-----------------------------------------------------------------------------

	// a flat single-colour png
	static byte[] png(final int w, final int h, final int argb) throws IOException {
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = img.createGraphics();
		// the second argument keeps the alpha byte, so a value like 0xc0ffff00 gives a translucent
		// image instead of an opaque one.
		g.setColor(new Color(argb, true));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return encode(img);
	}

	static byte[] encode(final BufferedImage img) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// ImageIO ships a png writer, so this writes into the in-memory stream.
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	static void image(final String name, final int w, final int h, final int argb) throws IOException {
		// written directly to the output folder, with no archive entry.
		Files.write(new File(OUT, name).toPath(), png(w, h, argb));
	}

	// a sheet "b.t": b.t.ts in the archive names the image t.png and packs each module's x, y, width and height;
	// the modules are given as width, height pairs and all sit at the image's top left corner
	static void sheet(final String name, final int argb, final int... sizes) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// everything after the first dot becomes the image name. "bar.tar" gives "tar", so the
		// image file is tar.png and the table is "bar.tar.ts".
		final String imageName = name.substring(name.indexOf('.') + 1);
		// the image takes the largest width and the largest height. starting at 1 keeps it at
		// least 1 by 1 even if no sizes are given.
		int w = 1, h = 1;
		out.writeUTF(imageName);
		// the module count is one byte, so a sheet holds at most 255 modules.
		out.writeByte(sizes.length / 2);
		for (int i = 0; i < sizes.length; i += 2) {
			// the table value puts the width above the height's 8 bits; 22 by 22 packs to 22 * 256
			// + 22 = 5654. a height of 256 or more would spill into the width's bits.
			out.writeInt(sizes[i] << 8 | sizes[i + 1]);
			w = Math.max(w, sizes[i]);
			h = Math.max(h, sizes[i + 1]);
		}
		archive.put(name + ".ts", bytes.toByteArray());
		// one flat image for the sheet, so every module covers the same corner pixels.
		image(imageName + ".png", w, h, argb);
	}

	// an animation: each frame is its duration in ms, then index, dx, dy for each of its key frames
	static void anim(final String name, final int[]... frames) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// f.length / 3 counts the keys of a frame, because the leading duration is dropped by the
		// division. for {200, m, dx, dy} that is 4 / 3 = 1, and for a seven-value hostage frame it
		// is 2.
		int keys = 0;
		for (final int[] f : frames) keys += f.length / 3;
		// every animation starts with a false flag.
		out.writeBoolean(false);
		out.writeByte(frames.length);
		out.writeByte(keys);
		for (final int[] f : frames) {
			out.writeShort(f[0]);
			out.writeByte(f.length / 3);
			// reads the frame as triples from index 1. writeByte keeps only the low 8 bits, so
			// module indices and offsets must fit in one byte.
			for (int i = 1; i < f.length; i += 3) {
				out.writeByte(f[i]);
				out.writeByte(f[i + 1]);
				out.writeByte(f[i + 2]);
			}
		}
		// stored as "name.anm"; the enemy ones become, for example, "aen0sd".
		archive.put(name + ".anm", bytes.toByteArray());
	}

	// a valid midi file with one silent track
	static void midi(final String name) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		// standard MIDI header: a chunk length of 6, format 0, a single track and 96 ticks per
		// quarter note.
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		// the track chunk is exactly the four event bytes below.
		out.writeInt(4);
		// after 96 ticks, end of track
		out.write(new byte[] {0x60, (byte)0xff, 0x2f, 0x00});
		Files.write(new File(OUT, name + ".mid").toPath(), bytes.toByteArray());
	}

	// an archive: a header word, the entry count, each entry's name, size and offset (counted from 4 before the
	// data), then the data's length plus 8 and the data
	static byte[] mbf(final Map<String, byte[]> files) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// the header word is written as 0.
		out.writeInt(0);
		out.writeInt(files.size());
		// the first offset is 4 and each entry adds its length. for two entries of 10 and 6 bytes
		// the offsets are 4 and 14, leaving offset at 20.
		int offset = 4;
		for (final Map.Entry<String, byte[]> e : files.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeInt(e.getValue().length);
			out.writeInt(offset);
			offset += e.getValue().length;
		}
		// offset - 4 is the total data length, so the example above writes 16 + 8 = 24.
		out.writeInt(offset - 4 + 8);
		// the data is written in the same order as the table, since both iterate the same ordered
		// map; their offsets therefore line up.
		for (final byte[] data : files.values()) out.write(data);
		return bytes.toByteArray();
	}
}
