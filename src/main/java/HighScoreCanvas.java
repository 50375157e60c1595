/*
 * Keeps three tables of best scores, one for each value of nRacks, where a lower score ranks
 * higher, and stores them as one record in the "Scores" record store. A caller sets nRacks and a
 * score, may check qualifiesForScore or findRank, and then calls submitScore, which inserts the
 * score with the player name, shifts later entries down and saves. Load and save failures only set
 * saveError, which consumeSaveError reports once. When a new score takes first place, showNotify
 * starts a thread that repaints a blinking title for a few seconds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The canvas for the high-score screen
public final class HighScoreCanvas extends Canvas implements Runnable {
   private Main owner;
   /**
    * Only the first nEntries columns of each row are read, saved, ranked and drawn, and each
    * stored name takes exactly nameLength characters.
    */
   private static int nEntries = 3;
   public static int nameLength = 6;
   private String playerName = Strings.textPlayer;

   // You want to add rows? Add strings to the players name array
   // and add them just the same in scores!
   private int[][] scores =
   {
      {22,31,39,44,50,52,59,62},
      {42,56,71,93,109,114,121,125},
      {65,89,107,125,140,146,151,155},
   };

   /**
    * names refers to the same arrays as Strings.playerNames, so loading or submitting scores also
    * changes those defaults.
    */
   private String[][] names = Strings.playerNames;

   /**
    * Integer.MAX_VALUE marks that no score is pending: no entry is greater, so it never qualifies.
    */
   private int newScore = Integer.MAX_VALUE;
   /**
    * Row index of the latest inserted score, or -1; paint highlights only that row, and 0 starts
    * the blinking title.
    */
   public int newEntry = -1;

   private RecordStore store;
   public int nRacks = 0;

   public void setPlayerName(String newName) {
      // Newlines become spaces and the ends are trimmed; a blank result keeps the previous name.
      if(newName.replace('\n',' ').trim().length() != 0) {
         playerName = newName.replace('\n',' ').trim();
      }
   }

   public String getPlayerName() {
      return playerName;
   }

   public HighScoreCanvas(Main owner) throws Exception {
      this.owner = owner;
      addCommand(Main.okCommand);
      setCommandListener(owner);
      try {
         // The store is created if missing; if opening or loading throws, saveError is set and the
         // canvas is still built.
         store = RecordStore.openRecordStore("Scores", true);
         loadScores();
      } catch(Exception e) {
         saveError = true;
      }
   }

   protected void hideNotify() {
      blinkThread = null;
   }

   protected void showNotify() {
      blink = 0;
      // run loops only while blinkThread is the current thread, so clearing the field here or in
      // hideNotify ends any earlier blink thread.
      blinkThread = null;
      if(newEntry == 0) {
         blinkThread = new Thread(this);
         blinkThread.start();
      }
   }

   public void run() {
      // Each tick sleeps 500 ms and advances blink, so after six ticks, about three seconds, the
      // loop stops and paint shows the steady label.
      while(newEntry == 0 && blink < 6 && blinkThread == Thread.currentThread()) {
         try {
            Thread.sleep(500);
         } catch(Exception e) {}
         blink += 1;
         repaint();
      }
   }

   public void loadScores() throws Exception {
      // Only the first record is read; it holds 3 rows of nEntries entries, each a 4-byte int
      // followed by nameLength 2-byte chars, so 3 × 3 × 16 = 144 bytes. An empty store leaves the
      // defaults in place.
      RecordEnumeration rs = store.enumerateRecords(null, null, false);
      int[] ids = null;
      if(rs.hasNextElement()) {
         byte[] data = rs.nextRecord();
         DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
         for(int i = 0; i < 3; i++) {
            for(int x = 0; x < nEntries; x++) {
               scores[i][x] = ds.readInt();
               names[i][x] = "";
               for(int j = 0; j < nameLength; j++) {
                  names[i][x] += ds.readChar();
               }
            }
         }
         ds.close();
      }
   }

   public void saveScores() throws Exception {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bs);
      for(int i = 0; i < 3; i++) {
         for(int x = 0; x < nEntries; x++) {
            ds.writeInt(scores[i][x]);
            for(int y = 0; y < names[i][x].length(); y++) {
               ds.writeChar(names[i][x].charAt(y));
            }
            // Shorter names are padded with spaces up to nameLength, so each entry keeps the fixed
            // size loadScores reads back, padding included.
            for(int y = names[i][x].length(); y < nameLength; y++) {
               ds.writeChar(' ');
            }
         }
      }
      byte[] data = bs.toByteArray();
      ds.close();
      // The first existing record is overwritten in place; a record is added only when the store
      // is empty.
      RecordEnumeration rs = store.enumerateRecords(null, null, false);
      if(rs.hasNextElement()) {
         int id = rs.nextRecordId();
         store.setRecord(id, data, 0, data.length);
      } else {
         store.addRecord(data, 0, data.length);
      }
   }

   public boolean consumeSaveError() {
      boolean res = saveError;
      saveError = false;
      return res;
   }

   public void clearScore() {
      newScore = Integer.MAX_VALUE;
   }

   public void clearRank() {
      newEntry = -1;
   }

   public int getScore() {
      return newScore;
   }

   public void setScore(int n) {
      this.newScore = n;
   }

   public boolean qualifiesForScore() {
      for(int i = 0; i < nEntries; i++) {
         if(newScore < scores[nRacks][i]) {
            return true;
         }
      }
      return false;
   }

   public int findRank() {
      for(int i = 0; i < nEntries; i++) {
         if(newScore < scores[nRacks][i]) {
            return i;
         }
      }
      return -1;
   }

   /**
    * The first entry greater than newScore gives the rank, so a tie lands after the existing
    * entry. With a row of 22, 31, 39 and a score of 30, newEntry is 1, 31 moves to slot 2, 39
    * drops out and the row becomes 22, 30, 31.
    */
   public void submitScore() {
      newEntry = -1;
      for(int i = 0; i < nEntries; i++) {
         if(newScore < scores[nRacks][i]) {
            newEntry = i;
            break;
         }
      }
      if(newEntry == -1) {
         return;
      }
      for(int i = nEntries - 1; i > newEntry; i--) {
         scores[nRacks][i] = scores[nRacks][i - 1];
         names[nRacks][i] = names[nRacks][i - 1];
      }
      scores[nRacks][newEntry] = newScore;
      names[nRacks][newEntry] = playerName;
      // With the score reset, a repeated call finds no rank, sets newEntry back to -1 and inserts
      // nothing.
      clearScore();
      try {
         saveScores();
      } catch(Exception e) {
         saveError = true;
      }
   }

   private boolean saveError = false;
   private int blink = 0;
   private Thread blinkThread;

   public void paint(Graphics g) {
      int W = getWidth(), H = getHeight();

      String label = "";

      // Background.
      g.setColor(Strings.colorBackground);
      g.fillRect(0, 0, W, H);

      // Title bar.
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      g.setFont(font);
      // y starts at the bottom edge of the title bar and then advances one rowHeight per table
      // row.
      int titleHeight = g.getFont().getHeight() + 2, y = titleHeight - 1;

      g.setColor(Strings.colorRed);
      g.fillRect(0, 0, W, y);
      g.setColor(Strings.colorRed | 0xaaaaaa);
      g.drawRect(0, 0, W, titleHeight - 1);
      g.setColor(Strings.colorRed & 0x555555);
      g.drawLine(W - 1, titleHeight - 1, W - 1, 0);
      g.setColor(Strings.colorWhite);
      // 'New High Score' message for players who beat the best
      if (newEntry == 0) {
    	  // Even blink values show the label and odd ones hide it, so it flashes three times
    	  // before FIRST PLACE! stays.
    	  if (blink < 6) {
    		  if ( (blink & 1) == 0) {
        	     label = "NEW CHAMPION!";
        	     g.drawString(label, W / 2, 2, Graphics.TOP | Graphics.HCENTER);
    		  }    		     		  
    	  } else {
    		  label = "FIRST PLACE!";
      	      g.drawString(label, W / 2, 2, Graphics.TOP | Graphics.HCENTER);      		  
    	  }
      } else if(newEntry > 0) {
         // newEntry is zero-based, so 1 shows as NEW #2.
         label = "NEW #" + (newEntry + 1) + " Score!";
         g.drawString(label, W / 2, 2, Graphics.TOP | Graphics.HCENTER);
      } else {
         label = Strings.textHighScores;
         g.drawString(label, W / 2, 2, Graphics.TOP | Graphics.HCENTER);
      }

      g.setColor(0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

      // Table of high scores.
      int rowHeight = g.getFont().getHeight() + 2;

      // Area taken by the high-scores table.
      g.drawLine(0, y, W, y);
      g.drawLine(0, y + rowHeight * nEntries, 0, y);
      int nameColumnWidth = g.getFont().stringWidth("@@@@@@") + 4;
      g.drawLine(nameColumnWidth, y + rowHeight * nEntries, nameColumnWidth, y);
      g.drawLine(W - 1, y + rowHeight * nEntries, W - 1, 0);

      for(int i = 0; i < nEntries; i++, y += rowHeight) {
         label = "";

         // highlight all scores, or only the new-entry score
         if(newEntry < 0 || newEntry == i) {
            g.setColor(Strings.colorBlue);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
         }
         // all other scores
         else {
            g.setColor(0x4040ff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
         }

         label = Integer.toString(scores[nRacks][i]);
         g.drawString(label, W - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
         label = names[nRacks][i];
         g.drawString(label, 2, y + 2, Graphics.TOP | Graphics.LEFT);

         g.setColor(0);
         g.drawLine(0, y, W, y);
      }

      // Footer bar.
      g.setFont(font);
      g.setColor(Strings.colorRed);
      g.fillRect(0, y, W, titleHeight);
      g.setColor(Strings.colorWhite);
      // nRacks is zero-based too: 0 shows "1 rack" and 2 shows "3 racks".
      label = nRacks + 1 + " racks";
      if(nRacks == 0) {
         label = "1 rack";
      }
      g.drawString(label, W / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
   }
}
