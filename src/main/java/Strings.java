/**
 * Holds the game's colours, menu texts, messages and default names as mutable static fields, each
 * starting with an English default that StringLoader.loadStrings may replace in its fixed read
 * order. Menu texts keep one item per line, separated by '\n'. HighScoreCanvas draws with the
 * colours and shares playerNames as its name table.
 */
public class Strings {

	/**
	 * Colours are 0xRRGGBB values, so colorBlue 0xff is pure blue; HighScoreCanvas derives
	 * 0xffaaaa from colorRed by ORing with 0xaaaaaa, and 0x550000 by ANDing with 0x555555.
	 */
	public static int colorRed = 0xff0000;
	public static int colorWhite = 0xffffff;
	public static int colorBackground = 0xa1edfb;
	public static int colorBlue = 0xff;
	
	public static String textPause = "Pause";
	public static String textSelect = "Select";
	public static String textOk = "OK";
	public static String textExit = "Exit";
	public static String textHelpMenu = "Help";
	public static String textBack = "Back";
	public static String textCancel = "Cancel";
	public static String textLoading = "Loading...";
	public static String textBilliards = "Billiards";
	
	// Main Menu
	public static String textMainMenu =
		"Start\n" +
		"Load Game\n" +
		"High Scores\n" +
		"Credits\n" +
		"Help\n" +
		"About\n" +
		"Exit";
	public static String textSelectGame = "Select Game";
	public static String textGameModes =
		"Single Player\n" +
		"Duel\n" +
		"VS. Computer";
	public static String textSelectSkill = "Select Skill";
	public static String textSkillLevels =
		"Regular\n" +
		"Advanced\n" +
		"Expert";

	public static String textError = "Error";
	public static String textLoadError = "Unable to load resources.";
	public static String textScoreLoadError = "Unable to load scores.\nScores will be lost.";
	public static String textScoreSaveError = "Unable to save scores.\nYour current score will be lost.";
	
	public static String textPlayer = "Player";

	/**
	 * Three rows of eight names, one row per rack count in HighScoreCanvas; that class writes into
	 * these same arrays when it loads or submits scores, so they hold the defaults only until
	 * then.
	 */
	public static String[][] playerNames = 
	{						
		{"Pavo", "Rilna", "Tesk", "Umba",
		 "Vorel","Wynde","Yarra","Zebb"},
		{"Brena","Calvo","Dorla","Emrik",
		 "Fenna","Wynde","Yarra","Zebb"},
		{"Gorim","Halde","Istor","Jorna",
		 "Kesp","Wynde","Yarra","Zebb"}			
	};

	public static String textHighScores = "HIGH SCORES";
	
	// help and help descriptions
	public static String textHelp = "Help";
	/**
	 * When loaded, this comes from a single resource line, so the breaks between paragraphs are
	 * written there as '&'.
	 */
	public static String helpBody =
		"In this traditional game of billiards you must sink the 15 object balls into any of the 6 pockets. To do this, you must strike the white cue ball with the cue stick. You can play alone, compete against a friend (Duel), or compete against a computer opponent.\n" +
		"Press <4> and <6> or use joystick  to select the angle of the cue.\n" +
		"Hold <3> or <5> or push joystick to pull back the cue stick. The longer you hold the stronger the shot. Release to shoot. Release and press quickly any Key to cancel the shot.\n" +
		"In either multi-player game, your turn continues as long as you sink at least one object ball. If you miss, or SCRATCH (sink the cue ball), your opponent takes over.\n" +
		"On a scratch, the cue ball is placed anywhere along a line near the bottom of the table. If any object ball was sunk, it goes back out on the table at the \"break spot\" (the dot directly below the center on the front ball when in break formation). The next player must shoot the cue ball across the line before hitting an object ball. The first player to sink 8 balls wins the game. In a single player game, you hone your skills by trying to sink all 15 object balls in as few strokes as possible.\n" +
		"Contact Zelvan Mobile Support at:" +
		" support@zelvan.example";

	// About and description
	public static String textAbout = "About";
	public static String textAboutVersion = "Billiards\nVersion " ;
	public static String aboutBody =
		"\n" +
		"©2002 Exclusively licensed to and published by Zelvan Corp." +
		" Zelvan, Zelvan Mobile and the respective logos are trademarks and/or registered trademarks of Zelvan Corp. " +
		"All Rights Reserved." +		
		"\n\n" +
		"7-19575-73044-0";

	// Pause menu
	public static String textTitle = "Billiards";
	public static String textPauseMenu =
			"Continue\n" +
			"Start\n" +
			"Save Game\n" +
			"Load Game\n" +
			"High Scores\n" +
			"Credits\n" +
			"About\n" +
			"Main Menu";

	/**
	 * Entries 0 and 1 are empty and are not loaded; StringLoader replaces entries 2 to 6.
	 */
	public static String[] messages = {
		"",
		"",
		"You WIN",
		"CPU Player WINS",
		"Player 1 WINS",
		"Player 2 WINS",
		"Score - "};
	
	
	public static String textOverwrite = "Do you want to overwrite the saved game?";
	public static String textScorePrefix = "Score: ";	
	public static String textGameOver = "GAME OVER";
	public static String textNoSave = "No game was saved.";
	public static String textSaveFailed = "Cannot save the game.";
	public static String textSaved = "Game saved.";
	public static String textSaveGame = "Save Game";
	public static String textCredits = "Credits";
	public static String textScratch = "Scratch";
	public static String textOptions = "Options";
	public static String textEnterName = "Enter your name";	
	/**
	 * Both arrays hold four lines, the last two blank; StringLoader writes all four indexes, so
	 * each must keep at least four entries.
	 */
	public static String[] scratchMessages = {
		"You must shoot past",
		"the line on a scratch.",
		"","" };
	public static String[] breakMessages = {
		"You must shoot past",
		"the line on a break.",
		"","" };
	public static String textMatchLength = "Length of match";
	public static String matchLengthMenu = 
		"1 Rack\n" + 
		"2 Racks\n" + 
		"3 Racks";
	public static String matchLengthMenuUnlimited = 
		"1 Rack\n" + 
		"2 Racks\n" + 
		"3 Racks\n" +
		"Unlimited";
	public static String breakMatchMenu = 
		"1 Rack\n" + 
		"Best 2 of 3";
	/**
	 * StringLoader never writes rankLabels or resultMessages, so they keep these English values.
	 */
	public static String[] rankLabels = { 
		"HIGHEST",
		"#2",
		"#3",
		"#4",
		"#5",
		"#6",
		"#7",
		"#8"};
	
	/**
	 * StringLoader fills indexes 0 to 4, so the array needs at least five entries.
	 */
	public static String[] praiseMessages = {
		"Excellent!",
		"Great Game!",
		"Good Game!",
		"Good Game!",
		"Good Game!"
	};
	
	/**
	 * Rows hold 6, 7 and 4 entries, the lengths StringLoader's indexes rely on; a shorter row
	 * makes loading throw and stop at that field.
	 */
	public static String[][] shotHelpLines = {
		{	"Press <4> <6> or use",
			"joystick to set",
			"the cue's direction.",
			"",
			"",""},
		{ "HOLD <3> or <5> or push", 
		  "joystick to pull",
		  "back the cue stick,",	  		
		  "RELEASE to shoot.",
		  "Hold longer for",
		  "more power.",			      
		  ""},
		 { "First player to sink",
		   "8 balls wins.","","" }		
	};
	
	
	/**
	 * Each top-level group holds three arrays: index 0 is empty, index 1 names the two players,
	 * and index 2 pairs a label with the CPU player; group 0 uses mixed case and group 1 capitals.
	 */
	public static String[][][] turnLabels = {
		{ new String[]{},
		  new String[]{"Player 1",
		  "Player 2"},
		  new String[]{"Wait...",
		  "CPU Player"}},
		{ new String[]{},
		  new String[]{"PLAYER 1",
		  "PLAYER 2"},
		  new String[]{"YOU",
		  "CPU PLAYER"}}};
	
	/**
	 * Indexed like the middle level of turnLabels, with index 0 empty.
	 */
	public static String turnMessages[][] = {
		new String[]{},
		{"Player 1's turn.",
		 "Player 2's turn." },
		{"Your turn.",
		 "CPU Player's turn."}
	};
	public static String[] orderLabels = {"1st",
	  "2nd",
	  "3rd" };	
	/**
	 * A one-element array that StringLoader fills at index 0.
	 */
	public static String[] rackMessage = { "Rack 'em up!" };
	public static String[][] resultMessages = {
		{"You WIN", "","" },
		{"CPU Player","WINS","","" },
		{"Player 1 WINS","","" },
		{"Player 2 WINS","","" }
	};
	
}
