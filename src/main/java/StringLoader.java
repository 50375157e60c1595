/*
 * Fills the static text fields of Strings from a text resource, one line per field, in a fixed
 * order that the resource's lines must follow. loadStrings opens the resource and calls readString
 * once per field, and readString reads characters from the shared reader up to a newline or the
 * end of the stream. Any exception in loadStrings is printed and stops loading, so fields not yet
 * assigned keep their earlier values.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringLoader {
	
	/**
	 * line, reader and c are shared between the two methods; readString needs the reader that
	 * loadStrings sets up first.
	 */
	String line = "";
	
	InputStream stream;
	InputStreamReader reader;
	int c;
	

	// Reads one line; '&' stands for a line break inside the text
	private String readString() {
		this.line = null;
		System.gc();
		this.line = "";
		// The previous call ended with c at '\n' or -1, so c is reset to 0 to let the loop start.
		c = 0;
		try {
			// At end of stream read returns -1, which also ends the line, so a file that lacks a
			// final newline or ends early leaves the remaining fields empty.
			while (c != '\n' && c != -1) {
				 c = reader.read();
				  // '&' becomes '\n' and '\r' is dropped, so the characters Line one&Line two\r\n
				  // give "Line one\nLine two".
				  if (c == '&') {
					  line = line + '\n';
				  } else if (c != '\r'&& c != '\n' && c != -1) {
					  line = line + (char) c;
				  }
		    }
		} catch (Exception e) {
			// On a read error the trace is printed and the text read so far is returned.
			e.printStackTrace();
		}
		return line;
	}
	
	public void loadStrings(String fileName) {
		try {
			// If the resource is missing, getResourceAsStream returns null, building the reader
			// throws, and every field keeps its default; the reader decodes with the platform's
			// default character encoding.
			stream = this.getClass().
				   getResourceAsStream(fileName);
			reader = new InputStreamReader(stream);
			Strings.textPause = readString();
			Strings.textSelect = readString();
			Strings.textOk = readString();
			Strings.textExit = readString();
			Strings.textHelpMenu = readString();
			Strings.textBack = readString();
			Strings.textCancel = readString();
			Strings.textLoading = readString();
			Strings.textBilliards = readString();
			Strings.textMainMenu = readString();
			Strings.textSelectGame = readString();
			Strings.textGameModes = readString();
			Strings.textSelectSkill = readString();
			Strings.textSkillLevels = readString();
			Strings.textError = readString();
			Strings.textLoadError = readString();
			Strings.textScoreLoadError = readString();
			Strings.textScoreSaveError = readString();
			Strings.textPlayer = readString();
			Strings.textHighScores = readString();
			Strings.textHelp = readString();
			Strings.helpBody = readString();
			Strings.textAbout = readString();
			Strings.textAboutVersion = readString();
			Strings.aboutBody = readString();
			Strings.textTitle = readString();
			Strings.textPauseMenu = readString();
			// Only messages 2 to 6 come from the file; entries 0 and 1 keep their values.
			Strings.messages[2] = readString();
			Strings.messages[3] = readString();
			Strings.messages[4] = readString();
			Strings.messages[5] = readString();
			Strings.messages[6] = readString();
			Strings.textOverwrite = readString();
			Strings.textScorePrefix = readString();
			Strings.textGameOver = readString();
			Strings.textNoSave = readString();
			Strings.textSaveFailed = readString();
			Strings.textSaved = readString();
			Strings.textSaveGame = readString();
			Strings.textCredits = readString();
			Strings.textScratch = readString();
			Strings.textOptions = readString();
			Strings.textEnterName = readString();
			Strings.scratchMessages[0] = readString();
			Strings.scratchMessages[1] = readString();
			Strings.scratchMessages[2] = readString();
			Strings.scratchMessages[3] = readString();
			Strings.breakMessages[0] = readString();
			Strings.breakMessages[1] = readString();
			Strings.breakMessages[2] = readString();
			Strings.breakMessages[3] = readString();			
			Strings.textMatchLength = readString();
			Strings.matchLengthMenu = readString();
			Strings.matchLengthMenuUnlimited = readString();
			Strings.breakMatchMenu = readString();
			Strings.praiseMessages[0] = readString();
			Strings.praiseMessages[1] = readString();
			Strings.praiseMessages[2] = readString();
			Strings.praiseMessages[3] = readString();
			Strings.praiseMessages[4] = readString();
			System.gc();			
			// Indexes must fit the arrays in Strings: the rows of shotHelpLines hold 6, 7 and 4
			// entries, and an index past the end throws and stops loading at that field.
			Strings.shotHelpLines[0][0] = readString();
			Strings.shotHelpLines[0][1] = readString();
			Strings.shotHelpLines[0][2] = readString();
			Strings.shotHelpLines[0][3] = readString();
			Strings.shotHelpLines[0][4] = readString();
			Strings.shotHelpLines[0][5] = readString();
			Strings.shotHelpLines[1][0] = readString();
			Strings.shotHelpLines[1][1] = readString();
			Strings.shotHelpLines[1][2] = readString();
			Strings.shotHelpLines[1][3] = readString();
			Strings.shotHelpLines[1][4] = readString();
			Strings.shotHelpLines[1][5] = readString();
			Strings.shotHelpLines[1][6] = readString();
			Strings.shotHelpLines[2][0] = readString();
			Strings.shotHelpLines[2][1] = readString();
			Strings.shotHelpLines[2][2] = readString();
			Strings.shotHelpLines[2][3] = readString();
			// Only slots 1 and 2 of each turnLabels group are read; slot 0 is an empty array.
			Strings.turnLabels[0][1][0] = readString();
			Strings.turnLabels[0][1][1] = readString();
			Strings.turnLabels[0][2][0] = readString();
			Strings.turnLabels[0][2][1] = readString();
			Strings.turnLabels[1][1][0] = readString();
			Strings.turnLabels[1][1][1] = readString();
			Strings.turnLabels[1][2][0] = readString();
			Strings.turnLabels[1][2][1] = readString();
			Strings.turnMessages[1][0] = readString();
			Strings.turnMessages[1][1] = readString();
			Strings.turnMessages[2][0] = readString();
			Strings.turnMessages[2][1] = readString();
			Strings.orderLabels[0] = readString();
			Strings.orderLabels[1] = readString();
			Strings.orderLabels[2] = readString();
			Strings.rackMessage[0] = readString();
			// Once every field is read, the stream is closed and both references are cleared.
			stream.close();
			reader = null;
			stream = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
