/*
 * Runs a pool game on a MIDP canvas, with ball positions and speeds held as integers in 1/256
 * pixel and the table centre drawn at pixel 48,33. Key presses set aiming, cue-placement or
 * charging state, which inputRunnable applies on the display thread. A shot queues run(), which
 * steps moveBalls, applyFriction and updateTimers once per frame until nothing moves, and then
 * lets endShot score, respot and pass the turn. The computer plays on its own thread, paces itself
 * through waitFrame, and stops once computerThread no longer names it. saveState and loadState
 * write and read the fields in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PoolGame
extends Canvas
implements Runnable {
   /**
    * Static, so every instance shares it. While true, paint draws the HUD text below the table.
    * Each place that sets it also sets redrawCount to 1, so a visible canvas draws the HUD on two
    * paints (the count goes 1 to 0, then 0 to -1) before paint clears the flag.
    */
   private static boolean redraw;
   private static int redrawCount;
   /**
    * Vertical offset added to the HUD text rows; this class only ever sets it to 0.
    */
   private static int hudShift;
   /**
    * Indexed by level, 0 to 2, and read together with cornerPocketSizes, so a higher level gets
    * both a narrower middle pocket and a smaller corner allowance.
    */
   private static final int[] sidePocketWidths;
   private static final int[] cornerPocketSizes;
   private int sidePocketWidth;
   private int cornerPocketSize;
   private int rightLimit;
   private int bottomLimit;
   /**
    * Fixed bytes that loadSprites writes after the palette and at the very end of every sprite
    * image it builds.
    */
   private static final byte[] pngTrnsChunk;
   private static final byte[] pngEndChunk;
   /**
    * Each row is x, y and ball number. Row 0 is the cue ball at x 6016; the other fifteen form a
    * triangle toward negative x that widens by one ball every 1024 units.
    */
   private static final int[][] startPositions;
   /**
    * Sixteen, the number of rows above. A solo rack is cleared at startCount - 1 points, and a
    * versus rack is won at startCount / 2, which is 8.
    */
   public static final int startCount;
   /**
    * Pocket centres in table units. moveBalls passes ball.quadrant as the index of a corner
    * pocket, 0 to 3, while 4 and 5 are the middle pockets on the +y and -y cushions.
    */
   private static final int[][] pocketPositions;
   /**
    * Ninety entries for 0 to 89 degrees, which sineOf reads as unsigned. Callers shift products
    * with its results right by 8, treating each value as a fraction out of 256.
    */
   private static final byte[] sineTable;
   /**
    * One counter per pocket. It is 0 when idle; otherwise it is ball number * 14 + 1 plus the
    * frames elapsed, which gives paint both the animation frame and the ball's palette.
    */
   private int[] pocketStates;
   private Main main;
   private boolean visible = false;
   private final int screenWidth = this.getWidth();
   private final int screenHeight = this.getHeight();
   private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   private Random random = new Random();
   private static Image tableImage;
   private static Image handImage;
   private static Image[][] frameImages;
   /**
    * Balls on the table. The cue ball sits at index 0 while it is on the table, because pocketBall
    * removes it and respotBalls puts it back at index 0.
    */
   private Ball[] balls;
   /**
    * Balls sunk during the current shot, newest first; each shot and respotBalls empty it.
    */
   private Ball[] pocketedBalls;
   private boolean moving;
   /**
    * Bits set during movement: 1 for a ball contact, 2 for a cushion, 4 for a pocket. Each shot
    * clears it, and it is kept in the saved state.
    */
   private int flags;
   /**
    * inputRunnable acts only on every third call: animTick counts 0, 1, 2, and the work runs when
    * it reaches 2.
    */
   private int animTick = 0;
   /**
    * Counts the input ticks acted on since the last key press; the aim acceleration reads its bit
    * 1.
    */
   private int inputTick = 0;
   private boolean cueInHand;
   /**
    * Cue-in-hand movement per input tick along y: -256, 0 or 256, which is one pixel.
    */
   private int cueStep;
   /**
    * Aim in degrees, 0 to 359. The shot goes the opposite way, and paint draws the stick on this
    * side of the cue ball.
    */
   private int aimAngle;
   /**
    * Degrees added to aimAngle per input tick. A key press sets +1 or -1, holding the key grows it
    * toward 10, and it is 0 while no turn key is down.
    */
   private int aimStep;
   /**
    * Power meter, 0 to 48. Besides setting the force, it pushes the drawn stick back from the
    * ball.
    */
   private int power;
   /**
    * Positive while charging (+2 per tick), -10 while the meter drains before a shot, 0 otherwise.
    */
   private int chargeState;
   /**
    * Balls counted to each player in the current rack. In mode 0 only index 0 changes, because
    * turn stays 0.
    */
   private int[] scores = new int[2];
   /**
    * Racks won by each player in a match; paint draws one or two marks for them.
    */
   public int[] rackWins = new int[2];
   private int turn;
   /**
    * 0 is solo practice, 2 is play against the computer on turn 1, and with any other value two
    * players alternate.
    */
   public int mode;
   public int level;
   private boolean blinkOn = true;
   private boolean scratched;
   /**
    * True at the start of a rack and after a scratch. While it is set, shoot refuses aims from 90
    * to 270 degrees, so the cue ball must travel toward negative x, and paint draws a line across
    * the table.
    */
   private boolean breaking = true;
   /**
    * Turn banner, shown in every mode except 0 until a key dismisses it.
    */
   private boolean showTurnMsg;
   /**
    * Set when shoot refuses a shot while breaking; paint picks the break or the scratch text by
    * onBreakShot.
    */
   private boolean showWaitMsg;
   public int matchLength;
   public int racksPlayed;
   /**
    * Racks finished so far; read as an index into Strings.orderLabels before it is incremented.
    */
   private int pendingForce;
   /**
    * Number of a ball still sinking, drawn above the score in versus play, or -1 when none is.
    */
   private int shownBallIdx;
   /**
    * Shots over the whole game; this is the solo final score.
    */
   private int shots;
   /**
    * Fewest shots for a cleared solo rack. It stays Integer.MAX_VALUE until a rack is cleared,
    * which keeps the Best line hidden.
    */
   private int bestScore;
   /**
    * Shots in the current rack; resetTable sets it back to 0.
    */
   private int currentScore;
   /**
    * The only thread allowed to play the computer's turn. Replacing or clearing it makes waitFrame
    * throw in the old thread.
    */
   private Thread computerThread = null;
   /**
    * Index into Strings.shotHelpLines, or -1. Help starts at 0 for solo and at 2 for versus; a key
    * moves 0 to 1 and dismisses any page above 0.
    */
   private int messageIdx;
   private int soloGamesStarted = 0;
   private int versusGamesStarted = 0;
   private String[] messageLines = null;
   private String[] resultLines = null;
   /**
    * -1 normally. It runs 0 to 5 during the end-of-rack animation, and keyPressed ignores keys
    * meanwhile.
    */
   private int rackEndStep;
   private boolean showRackMsg;
   /**
    * True until the first shot of a rack ends; it chooses the break message over the scratch
    * message.
    */
   private boolean onBreakShot;
   /**
    * Launches counted before this one, as returned by bumpCounter; help pages show only while it
    * is below 5.
    */
   private static int launchCount;
   /**
    * Loaded from /sb.png and drawn as the rack-win marks in versus play.
    */
   static Image sideBarImage;
   /**
    * The computer tries aims with its shoot. Its pauseGate is switched off in hideNotify and on in
    * showNotify, and both waitFrame and the rack-end animation wait on it.
    */
   private BallSimulation simulator = new BallSimulation();
   /**
    * Input loop on the display thread. It re-queues itself with callSerially after each call, and
    * stops when a shot is moving, the canvas is hidden, no aim, move or charge is active, or the
    * drained meter fires the shot.
    */
   private Runnable inputRunnable = new Runnable() {
      public void run() {
         if (moving || !visible) {
            return;
         }
         if (animTick != 2) {
            ++animTick;
         } else {
            animTick = 0;
            ++inputTick;
            // Cue ball in hand moves by cueStep, skipping past any ball it would overlap.
            // If it would leave y -6400..6399, it returns to where it started.
            if (cueInHand && cueStep != 0) {
               Ball cue = balls[0];
               int startY = cue.y;
               do {
                  cue.y += cueStep;
               } while (overlapsAny(cue) && cue.y <= 6399 && cue.y >= -6400);
               if (cue.y > 6399 || cue.y < -6400) {
                  cue.y = startY;
               }
            } else if (aimStep != 0) {
               // Adding 360 before the modulo keeps the result in 0..359 when aimStep is negative;
               // for example, 0 plus -3 gives 357.
               aimAngle = (aimAngle + aimStep + 360) % 360;
               // Holding a turn key speeds up aiming. Every other group of two ticks, the aimStep
               // grows by one degree, up to 10 degrees per tick.
               if (Math.abs(aimStep) < 10 && (inputTick & 2) != 0) {
                  aimStep += aimStep < 0 ? -1 : 1;
               }
            } else if (chargeState > 0) {
               // At 2 per tick, the meter fills from 0 to 48 in 24 acted-on ticks.
               power += chargeState;
               if (power > 48) {
                  power = 48;
               }
            } else {
               // A negative chargeState drains the power meter. When it reaches zero the stored
               // pendingForce is fired.
               if (chargeState >= 0) return;
               // At 10 per tick, a full meter of 48 empties in five ticks: 38, 28, 18, 8, then
               // below zero.
               power += chargeState;
               if (power <= 0) {
                  power = 0;
                  chargeState = 0;
                  repaint();
                  // pendingForce was fixed at key release, so the meter level during the drain
                  // does not change the shot.
                  shootWithJitter(pendingForce);
                  return;
               }
            }
            repaint();
         }
         main.display.callSerially(this);
      }
   };
   /**
    * Handshake between waitFrame on the computer thread and repaintRunnable on the display thread.
    */
   Animator frameGate = new Animator();
   /**
    * Queued by waitFrame after a repaint. callSerially runs it only after pending repaints have
    * been served, so frameGate opens once that frame has been painted.
    */
   private Runnable repaintRunnable = new Runnable() {
      public void run() {
         frameGate.setReady(true);
      }
   };
   // Computer opponent: looks for a clear shot into a pocket, otherwise plays toward the other balls.
   private Runnable computerRunnable = new Runnable() {
      // Integer square root of dx² + dy², found by binary search between max(|dx|, |dy|) and |dx|
      // + |dy|. It returns the upper bound: dx 3, dy 4 gives 6, while dx 5, dy 0 gives 5 because
      // both bounds start equal.
      final int hypot(int dx, int dy) {
         int squared = dx * dx + dy * dy;
         int absX = dx >= 0 ? dx : -dx;
         int absY = dy >= 0 ? dy : -dy;
         int low = absX >= absY ? absX : absY;
         int high = absX + absY;
         while (high - low > 1) {
            int mid = (low + high) / 2;
            if (mid * mid > squared) {
               high = mid;
               continue;
            }
            low = mid;
         }
         return high;
      }

      public void run() {
         // While rackEndStep is 0 or more, this thread plays the end-of-rack animation instead
         // of a turn. It takes six ticks of 300 ms, and paint blinks the "Current" score on odd
         // counts. Then it either shows the final score or racks again.
         if (rackEndStep >= 0) {
            rackEndStep = 0;
            while (rackEndStep < 6) {
               repaint();
               simulator.pauseGate.waitTick();
               try {
                  Thread.sleep(300L);
               }
               catch (Exception e) {}
               ++rackEndStep;
            }
            rackEndStep = -1;
            // In the practice mode with matchLength below 3, the game ends after matchLength + 1
            // cleared racks.
            if (matchLength < 3 && racksPlayed == matchLength + 1) {
               resultLines = new String[1];
               resultLines[0] = "Final score: " + shots;
               repaint();
            } else {
               resetTable();
            }
            return;
         }

         // sumX and sumY collect object-ball positions for the fallback shot. Each target's
         // cue-to-ball line is kept as A x + B y + C = 0, with A = ball.y - cue.y and B = cue.x -
         // ball.x, so (-B, A) points from the cue to the ball.
         int sumX = 0;
         int sumY = 0;
         cueInHand = false;
         Ball cue = balls[0];
         for (int target = 1; target < balls.length; ++target) {
            Ball ball = balls[target];
            sumX += ball.x;
            sumY += ball.y;
            int lineA = ball.y - cue.y;
            int lineB = cue.x - ball.x;
            // After a scratch, balls on the +x side of the cue are skipped, in line with the rule
            // that the cue ball must not travel toward +x.
            if (scratched && lineB < 0) continue;
            int lineC = cue.y * ball.x - cue.x * ball.y;
            // startProj and endProj are minus the positions of the cue and of the ball along the
            // line. A point lies between them when -B x + A y plus startProj is positive and plus
            // endProj is negative.
            int startProj = lineB * cue.x - lineA * cue.y;
            int endProj = lineB * ball.x - lineA * ball.y;
            int distance = this.hypot(cue.x - ball.x, cue.y - ball.y);
            int angle = 0;
            int bestError = Integer.MAX_VALUE;
            // Finds the whole degree whose tangent best matches |A| / |B| by walking up until the
            // error stops falling; the two sign tests then move it into the right quadrant, giving
            // the direction from cue to ball. For a ball straight to the cue's left, A is 0 and B
            // is positive, so step 0 becomes 180.
            for (int step = 0; step < 90; ++step) {
               int error = Math.abs(Math.abs(lineB) * sineOf(step) - Math.abs(lineA) * cosineOf(step)) >> 8;
               if (error >= bestError) break;
               bestError = error;
               angle = step;
            }
            if (lineB > 0) {
               angle = 180 - angle;
            }
            if (lineA < 0) {
               angle = 360 - angle;
            }
            boolean clear = true;
            for (int other = 1; other < balls.length; ++other) {
               if (target == other) continue;
               Ball blocker = balls[other];
               // A ball blocks when its distance from the line, |A x + B y + C| / distance, is
               // under 1024 units, the distance at which moveBalls lets two balls touch, and it
               // also lies between the cue and the target.
               if (Math.abs(lineA * blocker.x + lineB * blocker.y + lineC) / distance < 1024
                     && -lineB * blocker.x + lineA * blocker.y + startProj > 0
                     && -lineB * blocker.x + lineA * blocker.y + endProj < 0) {
                  clear = false;
                  break;
               }
            }
            // With a clear line to the target, pockets are ranked by how far the ball-to-pocket
            // direction turns from the cue-to-ball direction, folded into 0..180 degrees.
            if (clear) {
               int[] pocketAngles = new int[PoolGame.pocketPositions.length];
               for (int pocket = 0; pocket < PoolGame.pocketPositions.length; ++pocket) {
                  int dx = pocketPositions[pocket][0] - ball.x;
                  int dy = pocketPositions[pocket][1] - ball.y;
                  int pocketAngle = 0;
                  int pocketError = Integer.MAX_VALUE;
                  for (int step = 0; step < 90; ++step) {
                     int error = Math.abs(Math.abs(dx) * sineOf(step) - Math.abs(dy) * cosineOf(step)) >> 8;
                     if (error >= pocketError) break;
                     pocketError = error;
                     pocketAngle = step;
                  }
                  if (dx < 0) {
                     pocketAngle = 180 - pocketAngle;
                  }
                  if (dy < 0) {
                     pocketAngle = 360 - pocketAngle;
                  }
                  int diff = (pocketAngle - angle + 360) % 360;
                  if (diff > 180) {
                     diff = 360 - diff;
                  }
                  pocketAngles[pocket] = diff;
               }
               // Tries pockets from the smallest turn upward. A pocket needing a cut of 45 degrees
               // or more ends the search, and each pocket that fails is set to Integer.MAX_VALUE
               // so the next one gets chosen.
               while (true) {
                  int smallest = Integer.MAX_VALUE;
                  int best = 0;
                  for (int pocket = 0; pocket < PoolGame.pocketPositions.length; ++pocket) {
                     if (smallest <= pocketAngles[pocket]) continue;
                     smallest = pocketAngles[pocket];
                     best = pocket;
                  }
                  if (smallest >= 45) break;
                  // The same line and between-test as above, now run from the target ball to the
                  // chosen pocket.
                  int pocketA = pocketPositions[best][1] - ball.y;
                  int pocketB = ball.x - pocketPositions[best][0];
                  int pocketC = ball.y * pocketPositions[best][0] - ball.x * pocketPositions[best][1];
                  int ballProj = pocketB * ball.x - pocketA * ball.y;
                  int pocketProj = pocketB * pocketPositions[best][0] - pocketA * pocketPositions[best][1];
                  int pocketDistance = this.hypot(ball.x - pocketPositions[best][0], ball.y - pocketPositions[best][1]);
                  boolean pathClear = true;
                  for (int other = 1; other < balls.length; ++other) {
                     if (target == other) continue;
                     Ball blocker = balls[other];
                     if (Math.abs(pocketA * blocker.x + pocketB * blocker.y + pocketC) / pocketDistance < 1024
                           && -pocketB * blocker.x + pocketA * blocker.y + ballProj > 0
                           && -pocketB * blocker.x + pocketA * blocker.y + pocketProj < 0) {
                        pathClear = false;
                        break;
                     }
                  }
                  if (pathClear) {
                     // shoot sends the cue ball opposite to the aim, so angle + 180 drives it
                     // straight at the target. The sweep shrinks with distance: 51200 / 12800
                     // gives 4 degrees, a target 2560 away gets 20, and beyond 51200 it is 0, so
                     // nothing is tried. Its sign depends on which side of the cue-to-ball line
                     // the pocket lies.
                     int from = (angle + 180) % 360;
                     int sweep = 51200 / distance;
                     if (pocketPositions[best][0] * lineA + pocketPositions[best][1] * lineB + lineC < 0) {
                        sweep = -sweep;
                     }
                     int direction = sweep < 0 ? -1 : 1;
                     int to = (from + sweep + 360) % 360;
                     for (int aim = from; aim != to; aim = (aim + direction + 360) % 360) {
                        // After a scratch, aims of 90 to 270 would send the cue ball toward +x,
                        // which shoot refuses while breaking is set.
                        if (scratched && aim >= 90 && aim <= 270) continue;
                        // Each aim in the sweep is tried with the simulator at force 2048. The
                        // first aim the simulator accepts is played. The aim is jittered by 0 or
                        // -1 degree, since nextInt() >> 31 is 0 or -1, and wrapped into 0..359;
                        // the force by -128..127, since nextInt() >> 24 gives that range.
                        if (simulator.shoot(balls, aim, 2048)) {
                           try {
                              aimAt((aim + (random.nextInt() >> 31) + 360) % 360);
                           }
                           catch (Exception e) {
                              return;
                           }
                           try {
                              Thread.sleep(500L);
                           }
                           catch (Exception e) {}
                           int force = 2048 + (random.nextInt() >> 24);
                           try {
                              // waitFrame throws once this thread is no longer computerThread, for
                              // example after resetTable or loadState clears it. The return
                              // ends the stale computer turn without shooting.
                              waitFrame();
                           }
                           catch (Exception e) {
                              return;
                           }
                           shoot(force);
                           return;
                        }
                        // Flipped on every rejected aim. The HUD reads blinkOn to blink the
                        // computer's label while it searches.
                        blinkOn ^= true;
                        try {
                           waitFrame();
                        }
                        catch (Exception e) {
                           return;
                        }
                     }
                  }
                  pocketAngles[best] = Integer.MAX_VALUE;
               }
            }
         }
         // Fallback when no pot is found: aim so that the cue ball travels toward the mean
         // position of the object balls.
         int towardX = sumX / (balls.length - 1) - cue.x;
         int towardY = sumY / (balls.length - 1) - cue.y;
         int direction = 0;
         int bestError = Integer.MAX_VALUE;
         for (int step = 0; step < 90; ++step) {
            int error = Math.abs(Math.abs(towardX) * sineOf(step) - Math.abs(towardY) * cosineOf(step)) >> 8;
            if (error >= bestError) break;
            bestError = error;
            direction = step;
         }
         if (towardX < 0) {
            direction = 180 - direction;
         }
         if (towardY < 0) {
            direction = 360 - direction;
         }
         int aim = (direction + 180) % 360;
         // nextInt() >> 25 ranges from -64 to 63, so the random aim lands in 296..359 or 0..63,
         // always outside the refused range of 90..270.
         if (scratched && aim >= 90 && aim <= 270) {
            aim = (360 + (random.nextInt() >> 25)) % 360;
         }
         try {
            aimAt(aim);
         }
         catch (Exception e) {
            return;
         }
         try {
            Thread.sleep(500L);
         }
         catch (Exception e) {}
         try {
            waitFrame();
         }
         catch (Exception e) {
            return;
         }
         // 2304 equals the force of a full meter: (48 / 6 + 1) << 8.
         shootWithJitter(2304);
      }
   };
   /**
    * One RGB triple per ball number, with index 0 for the cue ball; drawBall darkens each by a
    * quarter for the rim.
    */
   int[][] colors = new int[][]{{240, 240, 240}, {0, 0, 0}, {255, 0, 0}, {0, 64, 255}, {255, 200, 0}, {64, 255, 0}, {192, 0, 255}, {200, 200, 0}, {192, 0, 0}};

   /**
    * Reads nine 60-byte palettes and four stored frames from the resource "c", and builds each
    * frame once per palette, so frameImages[frame][palette] holds 4 by 9 images and paint picks
    * the palette by ball number. It calls stepper.advance five times.
    */
   public static void loadSprites(Stepper stepper) throws Throwable {
      DataInputStream dataInputStream = new DataInputStream(stepper.getClass().getResourceAsStream("c"));
      byte[][] palettes = new byte[9][];
      for (int i = 0; i < palettes.length; ++i) {
         palettes[i] = new byte[60];
         dataInputStream.readFully(palettes[i]);
      }
      stepper.advance();
      frameImages = new Image[4][];
      // Each frame is stored without palette; one PNG is built per palette by splicing the chunks in.
      for (int i = 0; i < 4; ++i) {
         short s = dataInputStream.readShort();
         // Buffer layout, in order: the first 33 stored bytes, a 60-byte gap for the palette,
         // pngTrnsChunk, the remaining s - 33 stored bytes, then pngEndChunk.
         byte[] png = new byte[s + palettes[0].length + pngTrnsChunk.length + pngEndChunk.length];
         dataInputStream.readFully(png, 0, 33);
         dataInputStream.readFully(png, 33 + palettes[0].length + pngTrnsChunk.length, s - 33);
         System.arraycopy(pngTrnsChunk, 0, png, 33 + palettes[0].length, pngTrnsChunk.length);
         System.arraycopy(pngEndChunk, 0, png, s + palettes[0].length + pngTrnsChunk.length, pngEndChunk.length);
         frameImages[i] = new Image[palettes.length];
         for (int j = 0; j < palettes.length; ++j) {
            // Only the palette bytes change from one image to the next, so one buffer is reused
            // and each createImage reads it as it is at that moment.
            System.arraycopy(palettes[j], 0, png, 33, palettes[0].length);
            frameImages[i][j] = Image.createImage(png, 0, png.length);
         }
         stepper.advance();
      }
      dataInputStream.close();
      sideBarImage = Image.createImage("/sb.png");
   }

   /**
    * Folds any angle into 0..359. It mirrors 90..179 onto the table as 179 - index, and reuses
    * 0..179 for 180..359 with the sign flipped. For example, -30 wraps to 330, index 150 becomes
    * 29, and the result is minus table entry 29.
    */
   static int sineOf(int angle) {
      int wrapped = angle % 360;
      if (wrapped < 0) {
         wrapped += 360;
      }
      int index = wrapped % 180;
      if (index > 89) {
         index = 179 - index;
      }
      int value = sineTable[index] & 255;
      if (wrapped > 179) {
         value = -value;
      }
      return value;
   }

   /**
    * Because of the fold in sineOf, cosineOf(0) reads table entry 89.
    */
   static int cosineOf(int angle) {
      return sineOf(angle + 90);
   }

   /**
    * The images are static and loaded only while still null; stepper.advance is called seven times
    * in all together with loadSprites, and every call records one more launch through bumpCounter.
    */
   public static void loadAssets(Stepper stepper) throws Throwable {
      if (tableImage == null) {
         tableImage = Image.createImage("/a.png");
      }
      stepper.advance();
      if (handImage == null) {
         handImage = Image.createImage("/b.png");
      }
      stepper.advance();
      PoolGame.loadSprites(stepper);
      launchCount = PoolGame.bumpCounter();
   }

   /**
    * pocketStates gets one slot per pocket, and main receives the canvas commands as their
    * listener.
    */
   public PoolGame(Main main) {
      this.pocketStates = new int[pocketPositions.length];
      this.main = main;
      this.addCommand(Main.pauseCommand);
      this.addCommand(Main.helpCommand);
      this.setCommandListener(main);
   }

   /**
    * Returns a new array one entry longer, with ball at index. Index runs from 0 to list.length,
    * so 0 prepends and list.length appends.
    */
   private Ball[] insertBall(Ball[] list, Ball ball, int index) {
      Ball[] result = new Ball[list.length + 1];
      System.arraycopy(list, 0, result, 0, index);
      System.arraycopy(list, index, result, index + 1, list.length - index);
      result[index] = ball;
      return result;
   }

   /**
    * Removes the first entry that is the same object as ball and returns a new array; if no entry
    * matches, the same array comes back.
    */
   private Ball[] removeBall(Ball[] list, Ball ball) {
      for (int i = 0; i < list.length; ++i) {
         if (list[i] != ball) continue;
         Ball[] result = new Ball[list.length - 1];
         System.arraycopy(list, 0, result, 0, i);
         System.arraycopy(list, i + 1, result, i, list.length - i - 1);
         return result;
      }
      return list;
   }

   public String scoreText() {
      return this.scores[0] + ":" + this.scores[1];
   }

   /**
    * level indexes the pocket tables, so it must be 0 to 2. Help pages show for the first two solo
    * and the first two versus games, and only while launchCount is under 5.
    */
   public void setupLevel(int mode, int level, int matchLength) {
      this.sidePocketWidth = sidePocketWidths[level];
      this.cornerPocketSize = cornerPocketSizes[level];
      // The limits are where the corner pockets begin, cornerPocketSize in from the corner. The
      // table's half-size is 12032 by 6912 units, in 1/256 pixel.
      this.rightLimit = 12032 - this.cornerPocketSize;
      this.bottomLimit = 6912 - this.cornerPocketSize;
      this.matchLength = matchLength;
      this.main.highScoreCanvas.clearScore();
      this.visible = false;
      this.mode = mode;
      this.level = level;
      this.moving = false;
      this.bestScore = Integer.MAX_VALUE;
      this.rackWins[0] = 0;
      racksPlayed = 0;
      this.rackWins[1] = 0;
      this.shots = 0;
      this.messageIdx = -1;
      this.turn = 0;
      this.showTurnMsg = mode != 0;
      if (launchCount < 5) {
         if (mode == 0) {
            if (this.soloGamesStarted < 2) {
               this.messageIdx = 0;
            }
            ++this.soloGamesStarted;
         } else {
            if (this.versusGamesStarted < 2) {
               this.messageIdx = 2;
            }
            ++this.versusGamesStarted;
         }
      }
      this.resetTable();
   }

   /**
    * Racks the balls again without touching the match totals (rackWins, racksPlayed, shots,
    * bestScore). Clearing computerThread cancels any computer turn in progress.
    */
   void resetTable() {
      int i;
      this.onBreakShot = true;
      this.messageLines = null;
      this.resultLines = null;
      this.computerThread = null;
      this.balls = new Ball[startCount];
      for (i = 0; i < startCount; ++i) {
         this.balls[i] = new Ball(startPositions[i][0], startPositions[i][1], startPositions[i][2]);
      }
      this.pocketedBalls = new Ball[0];
      for (i = 0; i < this.pocketStates.length; ++i) {
         this.pocketStates[i] = 0;
      }
      this.aimAngle = 0;
      this.cueInHand = true;
      this.scratched = false;
      this.breaking = true;
      redraw = true;
      redrawCount = 1;
      this.showWaitMsg = false;
      this.shownBallIdx = -1;
      this.scores[1] = 0;
      this.scores[0] = 0;
      this.blinkOn = true;
      this.currentScore = 0;
      this.rackEndStep = -1;
      this.showRackMsg = this.matchLength > 0;
      this.showTurnMsg = this.mode != 0;
      this.repaint();
   }

   /**
    * Physics loop, one stepPhysics per call. serviceRepaints paints that state before the call
    * re-queues itself, so the simulation advances once per frame. It stops when the canvas is
    * hidden or nothing moves, and showNotify restarts it.
    */
   public synchronized void run() {
      if (!this.visible) return;
      if (!this.moving) return;
      this.stepPhysics();
      if (!this.moving) {
         this.endShot();
         redraw = true;
         redrawCount = 1;
      }
      this.repaint();
      this.serviceRepaints();
      this.main.display.callSerially(this);
   }

   /**
    * Swings aimAngle the short way round, halving the remaining gap each frame until 1 degree is
    * left: a 90-degree turn moves 45, 22, 11, 6, 3, 1, 1, 1 over eight frames. If waitFrame
    * throws, the turn has been cancelled and the loop ends.
    */
   private void aimAt(int target) throws Exception {
      while (target != this.aimAngle) {
         int delta = (target - this.aimAngle + 360) % 360;
         if (delta > 180) {
            delta -= 360;
         }
         if (Math.abs(delta) > 1) {
            delta /= 2;
         }
         this.aimAngle = (this.aimAngle + delta + 360) % 360;
         this.waitFrame();
      }
   }

   /**
    * Blocks the computer thread until the next repaint has been served. It throws if another
    * thread has become computerThread, which is the only way a running computer turn is cancelled.
    */
   private void waitFrame() throws Exception {
      this.simulator.pauseGate.waitTick();
      if (this.computerThread != Thread.currentThread()) {
         throw new Exception();
      }
      // Clearing readiness before the repaint means only the runnable queued next can reopen the
      // gate, and it does so after this frame is painted.
      this.frameGate.setReady(false);
      this.repaint();
      this.main.display.callSerially(this.repaintRunnable);
      this.frameGate.waitReady();
   }

   /**
    * nextInt() >> 25 adds -64 to 63, so a force of 2304 becomes 2240 to 2367.
    */
   private void shootWithJitter(int force) {
      this.shoot(force + (this.random.nextInt() >> 25));
   }

   private void shoot(int force) {
      // A refused shot leaves the cue ball where it is and shows the break or scratch message
      // instead.
      if (this.breaking && this.aimAngle >= 90 && this.aimAngle <= 270) {
         this.showWaitMsg = true;
         this.repaint();
         return;
      }
      // The minus signs send the cue ball away from the stick that paint draws at aimAngle, and >>
      // 8 removes the 256 scale of sineOf.
      this.balls[0].vx = -(force * PoolGame.cosineOf(this.aimAngle)) >> 8;
      this.balls[0].vy = -(force * PoolGame.sineOf(this.aimAngle)) >> 8;
      this.moving = true;
      this.flags = 0;
      this.pocketedBalls = new Ball[0];
      this.scratched = false;
      this.breaking = false;
      ++this.shots;
      ++this.currentScore;
      this.repaint();
      // The physics steps run on the display thread: run() re-queues itself until motion stops.
      // The computer shoots from its own thread, and a step run there would hold this canvas's lock
      // in serviceRepaints while the display thread waits for it.
      this.main.display.callSerially(this);
   }

   /**
    * Solo play keeps turn 0. Otherwise the turn flips between 0 and 1 and the turn banner is
    * raised; dismissing it in keyPressed is what starts the computer on turn 1.
    */
   private void switchTurn() {
      if (this.mode == 0) return;
      this.turn ^= 1;
      this.showTurnMsg = true;
   }

   /**
    * Puts back every ball sunk on a scratched shot. The cue ball returns at index 0 near x 6016, y
    * 0, searching +y and then -y in steps of 256 within ±6400, and moving 512 toward +x if both
    * fail. Object balls go on y 0, searched from x -3840 toward -11520 in steps of 16, then from
    * -3840 toward +11520, and are appended to the list.
    */
   private void respotBalls() {
      for (int j = 0; j < this.pocketedBalls.length; ++j) {
         if (this.pocketedBalls[j].number == 0) {
            this.balls = this.insertBall(this.balls, new Ball(6016, 0, 0), 0);
            Ball cue = this.balls[0];
            while (true) {
               cue.y = 0;
               while (this.overlapsAny(cue) && cue.y <= 6399) {
                  cue.y += 256;
               }
               if (cue.y <= 6399) break;
               cue.y = 0;
               while (this.overlapsAny(cue) && cue.y >= -6400) {
                  cue.y -= 256;
               }
               if (cue.y >= -6400) break;
               cue.x += 512;
            }
            continue;
         }
         Ball ball = new Ball(0, 0, this.pocketedBalls[j].number);
         int stepX = -16;
         ball.x = -3840;
         while (ball.x < 11520) {
            if (ball.x < -11520) {
               ball.x = -3840;
               stepX = -stepX;
            }
            if (!this.overlapsAny(ball)) break;
            ball.x += stepX;
         }
         this.balls = this.insertBall(this.balls, ball, this.balls.length);
      }
      this.pocketedBalls = new Ball[0];
   }

   /**
    * Runs once motion ends. A shot with no pot passes the turn. A pot keeps the turn, and on the
    * computer's turn 1 in mode 2 its next shot starts at once unless the rack is over.
    */
   private void endShot() {
      this.onBreakShot = false;
      if (this.pocketedBalls.length == 0) {
         this.switchTurn();
         return;
      }
      if (this.scratched) {
         // By now updateTimers has counted every sunk object ball, because moving stays true until
         // each sinkTimer reaches 0; this line takes them back. Sinking the cue ball and two
         // others removes 2.
         this.scores[this.turn] = this.scores[this.turn] - (this.pocketedBalls.length - 1);
         this.respotBalls();
         this.cueInHand = true;
         this.breaking = true;
         redraw = true;
         redrawCount = 1;
         this.switchTurn();
         return;
      }
      if (this.mode == 0) {
         // A solo rack is cleared once all fifteen object balls have been counted.
         if (this.scores[0] == startCount - 1) {
            if (this.bestScore > this.currentScore) {
               this.bestScore = this.currentScore;
            }
            ++racksPlayed;
            if (this.matchLength > 0) {
               this.rackEndStep = 0;
               new Thread(this.computerRunnable).start();
            } else {
               this.main.highScoreCanvas.setScore(this.shots);
               this.resultLines = new String[1];
               this.resultLines[0] = "Final score: " + this.shots;
               this.repaint();
            }
            return;
         }
      } else if (this.scores[this.turn] >= startCount / 2) {
         if (this.matchLength == 0) {
            // Picks one of four result texts: 0 or 1 against the computer, 2 or 3 between players,
            // plus turn. The last two lines of that array are then overwritten with the outcome.
            this.resultLines = Strings.resultMessages[(this.mode == 2 ? 0 : 2) + this.turn];
            this.resultLines[this.resultLines.length - 2] = "the match!";
            this.resultLines[this.resultLines.length - 1] = this.scoreText();
         } else {
            // In a match the rack win is counted here, and keyPressed decides on the next key
            // whether two wins end the match.
            this.rackWins[this.turn]++;
            this.messageLines = Strings.resultMessages[(this.mode == 2 ? 0 : 2) + this.turn];
            this.messageLines[this.messageLines.length - 2] = "the " + Strings.orderLabels[racksPlayed] + " rack!";
            this.messageLines[this.messageLines.length - 1] = this.scoreText();
         }
         ++racksPlayed;
         return;
      }
      if (this.mode == 2 && this.turn == 1) {
         this.computerThread = new Thread(this.computerRunnable);
         this.computerThread.start();
      }
   }

   /**
    * Sets the sink timer to 14 frames and starts the pocket's animation with this ball's palette;
    * ball 5 gives state 71.
    */
   private void pocketBall(Ball ball, int pocket) {
      if (ball.number == 0) {
         this.scratched = true;
      }
      ball.sinkTimer = 14;
      this.pocketedBalls = this.insertBall(this.pocketedBalls, ball, 0);
      this.balls = this.removeBall(this.balls, ball);
      this.pocketStates[pocket] = ball.number * 14 + 1;
      this.flags |= 4;
   }

   /**
    * Four substeps per frame. Each moves every ball a quarter of its speed and then resolves
    * cushions, pockets and contacts, so a fast ball travels in shorter jumps between checks.
    */
   private void moveBalls() {
      for (int i = 0; i < 4; ++i) {
         int index = 0;
         while (index < this.balls.length) {
            Ball ball = this.balls[index];
            ball.x += ball.vx / 4;
            ball.y += ball.vy / 4;
            // Cushion and pocket checks work on coordinates folded into one quadrant.
            ball.fold();
            // Middle pocket zone: the ball is within sidePocketWidth of the centre line and on the
            // long cushion. Past y 6912 it drops into pocket 4 or 5; the folded quadrant's bit 2
            // picks the side.
            if (ball.x < this.sidePocketWidth && ball.y >= 6400) {
               if (ball.y > 6912) {
                  this.pocketBall(ball, (ball.quadrant & 2) / 2 + 4);
                  continue;
               }
               // Short of the pocket line, the ball meets the pocket jaw at (sidePocketWidth,
               // 6912).
               ball.bounceOff(this.sidePocketWidth, 6912);
               this.flags |= 2;
            } else if (ball.x >= this.rightLimit && ball.y >= this.bottomLimit) {
               if (ball.x + ball.y > 18944 - this.cornerPocketSize) {
                  this.pocketBall(ball, ball.quadrant);
                  continue;
               }
               if (!ball.bounceOff(this.rightLimit, 6912)) {
                  ball.bounceOff(12032, this.bottomLimit);
                  this.flags |= 2;
               }
            } else if (ball.x >= 11520 && ball.vx > 0) {
               ball.vx = -ball.vx;
               this.flags |= 2;
            } else if (ball.y >= 6400 && ball.vy > 0) {
               ball.vy = -ball.vy;
               this.flags |= 2;
            }
            ball.unfold();
            ++index;
         }
         // Each pair is tested once. Boxes of ±1024 reject far pairs before the squared distance
         // is checked against 1024², and identical positions are skipped so the division below
         // never sees zero.
         int count = this.balls.length;
         for (int j = 0; j < count; ++j) {
            Ball first = this.balls[j];
            for (int k = j + 1; k < count; ++k) {
               Ball second = this.balls[k];
               int dx = first.x - second.x;
               if (dx > 1024 || dx < -1024) continue;
               int dy = first.y - second.y;
               if (dy > 1024 || dy < -1024) continue;
               int dx2 = dx * dx;
               int dy2 = dy * dy;
               int distance2 = dx2 + dy2;
               if (distance2 > 1048576 || distance2 == 0) continue;
               // Works in the pair's mean-velocity frame, which for equal masses is the
               // centre-of-mass frame. Pairs already moving apart (offset dot relative velocity
               // positive) are left alone.
               int meanVx = (first.vx + second.vx) / 2;
               int meanVy = (first.vy + second.vy) / 2;
               int relVx = first.vx - meanVx;
               int relVy = first.vy - meanVy;
               if ((relVx == 0 && relVy == 0) || dx * relVx + dy * relVy > 0) continue;
               // Reflects the relative velocity across the line perpendicular to the offset, in
               // long so the products do not overflow int. Head-on along x with the first ball at
               // dx 1024, first vx -800 and second 0: mean -400, relative -400, reflected 400, so
               // the first ends at 0 and the second at -800, and the speeds swap.
               long reflectA = dy2 - dx2;
               long reflectB = -2 * dx * dy;
               int newVx = (int)((relVx * reflectA + relVy * reflectB) / distance2);
               int newVy = (int)((relVx * reflectB - relVy * reflectA) / distance2);
               second.vx = meanVx - newVx;
               second.vy = meanVy - newVy;
               first.vx = newVx + meanVx;
               first.vy = newVy + meanVy;
               this.flags |= 1;
            }
         }
      }
   }

   /**
    * Slows every ball by 48 units of speed per frame along its direction, using the same integer
    * square root as hypot; a ball at speed 48 or less stops. For vx 300 and vy 400 the root gives
    * 501, so vx drops by 28 to 272 and vy by 38 to 362. Returns whether any ball still moves.
    */
   private boolean applyFriction() {
      boolean anyMoving = false;
      int count = this.balls.length;
      for (int i = 0; i < count; ++i) {
         Ball ball = this.balls[i];
         int vx = ball.vx;
         int vy = ball.vy;
         int speed2 = vx * vx + vy * vy;
         int absX = vx >= 0 ? vx : -vx;
         int absY = vy >= 0 ? vy : -vy;
         int low = absX >= absY ? absX : absY;
         int high = absX + absY;
         while (high - low > 1) {
            int mid = (low + high) / 2;
            if (mid * mid > speed2) {
               high = mid;
               continue;
            }
            low = mid;
         }
         if (high <= 48) {
            ball.vy = 0;
            ball.vx = 0;
         } else {
            ball.vx -= vx * 48 / high;
            ball.vy -= vy * 48 / high;
         }
         if (ball.vx != 0 || ball.vy != 0) {
            anyMoving = true;
         }
      }
      return anyMoving;
   }

   /**
    * Advances the pocket animations through 14 states and then clears them, and counts down each
    * sinking ball. A ball whose timer reaches 0 scores for the player on turn unless it is the cue
    * ball. Returning true keeps run stepping, so a shot does not end while anything still
    * animates. shownBallIdx ends as the oldest ball still sinking, since the list is newest first.
    */
   private boolean updateTimers() {
      boolean active = false;
      for (int i = 0; i < this.pocketStates.length; ++i) {
         int state = this.pocketStates[i];
         if (state == 0) continue;
         // (state - 1) % 14 is the step within the ball's block: ball 5 runs from 71 to 84, and
         // 84, with remainder 13, resets to 0.
         if ((state - 1) % 14 == 13) {
            state = 0;
         } else {
            ++state;
            active = true;
         }
         this.pocketStates[i] = state;
      }
      this.shownBallIdx = -1;
      for (int i = 0; i < this.pocketedBalls.length; ++i) {
         if (this.pocketedBalls[i].sinkTimer <= 0) continue;
         this.pocketedBalls[i].sinkTimer--;
         if (this.pocketedBalls[i].sinkTimer == 0) {
            if (this.pocketedBalls[i].number != 0) {
               this.scores[this.turn]++;
            }
         } else {
            active = true;
            this.shownBallIdx = this.pocketedBalls[i].number;
         }
      }
      return active;
   }

   private void stepPhysics() {
      this.moveBalls();
      // The non-short-circuit | makes updateTimers run even when applyFriction already reports
      // motion.
      this.moving = this.applyFriction() | this.updateTimers();
   }

   /**
    * Draws the lines centred in a box with 3 pixels of padding around the widest line, with the
    * box's middle at y 33, the table's vertical centre.
    */
   private void drawMessage(Graphics g, String[] lines, boolean result) {
      Font font = this.smallFont;
      int height = lines.length * font.getHeight();
      int width = 0;
      for (int i = 0; i < lines.length; ++i) {
         int lineWidth = font.stringWidth(lines[i]);
         if (lineWidth > width) {
            width = lineWidth;
         }
      }
      g.setColor(Strings.colorBackground);
      g.fillRect((this.screenWidth - (width + 6)) / 2, 33 - (height + 6) / 2, width + 6, height + 6);
      g.setColor(0);
      g.drawRect((this.screenWidth - (width + 6)) / 2, 33 - (height + 6) / 2, width + 6, height + 6);
      g.setColor(Strings.colorBlue);
      g.setFont(font);
      int y = 33 - height / 2;
      for (int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], this.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
         y += font.getHeight();
      }
   }

   /**
    * Draw order: table, object balls, aim stick, cue ball over the stick, hand, then the HUD, the
    * pocket animations, and at most one message box chosen by priority.
    */
   public void paint(Graphics g) {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.setColor(14929532);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.breaking) {
         g.drawLine(69, 8, 69, 57);
      }
      for (int i = 0; i < this.balls.length; ++i) {
         Ball ball = this.balls[i];
         if (ball.number == 0) continue;
         // Screen position is the table unit shifted right by 8 plus the table centre at 48, 33; x
         // 6016 lands at pixel 71.
         this.drawBall(g, 0, ball.number, (ball.x >> 8) + 48, (ball.y >> 8) + 33);
      }
      if (!this.moving && !this.cueInHand && this.balls.length > 0) {
         g.setGrayScale(0);
         int dirX = PoolGame.cosineOf(this.aimAngle);
         int dirY = PoolGame.sineOf(this.aimAngle);
         // The stick starts on the aimAngle side of the cue ball, pulled back further as power
         // grows, and its length is 80 scaled by the 256ths of sineOf.
         int startX = (this.balls[0].x >> 8) + 48 + (dirX * this.power >> 8);
         int startY = (this.balls[0].y >> 8) + 33 + (dirY * this.power >> 8);
         g.drawLine(startX, startY, startX + (dirX * 80 >> 8), startY + (dirY * 80 >> 8));
      }
      if (this.balls.length > 0 && this.balls[0].number == 0) {
         this.drawBall(g, 0, 0, (this.balls[0].x >> 8) + 48, (this.balls[0].y >> 8) + 33);
      }
      if (this.cueInHand) {
         g.drawImage(handImage, (this.balls[0].x >> 8) + 48 - 7, (this.balls[0].y >> 8) + 33 - 18, Graphics.TOP | Graphics.LEFT);
      }
      // On redraw paints while visible, the strip from y 54 down is filled and outlined, and
      // redrawCount steps down toward the point where redraw clears.
      if (redraw & this.visible) {
         hudShift = 0;
         g.setColor(14929532);
         g.fillRect(0, 54, this.getWidth(), this.getHeight());
         g.setColor(0);
         g.drawRect(0, 54, this.getWidth(), this.getHeight());
         --redrawCount;
      }
      for (int i = 0; i < this.pocketStates.length; ++i) {
         int state = this.pocketStates[i];
         if (state <= 0) continue;
         // The frame rises 0, 1, 2, 3 and falls 2, 1, 0 over the 14 states, two states per frame,
         // and the palette row is the ball number; state 78 of ball 5 gives frame 3.
         int frame = (state - 1) % 14 / 2;
         if (frame > 3) {
            frame = 6 - frame;
         }
         g.drawImage(frameImages[frame][(state - 1) / 14], (pocketPositions[i][0] >> 8) + 48, (pocketPositions[i][1] >> 8) + 33, Graphics.HCENTER | Graphics.VCENTER);
      }
      g.setFont(this.smallFont);
      g.setColor(0);
      g.setColor(Strings.colorBlue);
      if (this.mode == 0) {
         this.main.highScoreCanvas.repaint();
         g.setFont(this.smallFont);
         if (redraw) {
            g.drawString(this.shots + " shots", 2, 68 + hudShift, Graphics.TOP | Graphics.LEFT);
         }
         if (this.matchLength > 0) {
            if (this.bestScore < Integer.MAX_VALUE && redraw) {
               g.drawString("Best: " + this.bestScore, 2, 56 + hudShift, Graphics.TOP | Graphics.LEFT);
            }
            if ((this.rackEndStep < 0 || (this.rackEndStep & 1) == 1) && redraw) {
               g.drawString("Current: " + this.currentScore, this.screenWidth - 2, 56 + hudShift, Graphics.TOP | Graphics.RIGHT);
            }
         }
      } else {
         String score = this.scoreText();
         Image sideBar = sideBarImage;
         if (redraw) {
            g.drawString(score, this.screenWidth / 2, 68 + hudShift, Graphics.HCENTER | Graphics.TOP);
         }
         if (this.shownBallIdx != -1) {
            g.drawImage(frameImages[0][this.shownBallIdx], this.screenWidth / 2, 66, Graphics.HCENTER | Graphics.BOTTOM);
         }
         // The rack-win marks sit 8 pixels left of the score and are mirrored on the right. One
         // win draws a mark at y 73; two draw marks at 70 and 76.
         int markX = (this.screenWidth - this.smallFont.stringWidth(score)) / 2 - 8;
         if (this.rackWins[0] == 1) {
            g.drawImage(sideBar, markX, 73, Graphics.HCENTER | Graphics.VCENTER);
         } else if (this.rackWins[0] == 2) {
            g.drawImage(sideBar, markX, 70, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(sideBar, markX, 76, Graphics.HCENTER | Graphics.VCENTER);
         }
         if (this.rackWins[1] == 1) {
            g.drawImage(sideBar, this.screenWidth - markX - 1, 73, Graphics.HCENTER | Graphics.VCENTER);
         } else if (this.rackWins[1] == 2) {
            g.drawImage(sideBar, this.screenWidth - markX - 1, 70, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(sideBar, this.screenWidth - markX - 1, 76, Graphics.HCENTER | Graphics.VCENTER);
         }
         String label = Strings.turnLabels[this.turn ^ 1][this.mode][0];
         // The left label is bold on turn 0 and the right label on turn 1.
         g.setFont(this.turn == 0 ? this.boldSmallFont : this.smallFont);
         if ((this.mode != 2 || this.moving || this.turn == 0 || this.blinkOn) && redraw) {
            g.drawString(label, 2, 56 + hudShift, Graphics.TOP | Graphics.LEFT);
         }
         label = Strings.turnLabels[this.turn][this.mode][1];
         g.setFont(this.turn == 1 ? this.boldSmallFont : this.smallFont);
         if (redraw) {
            g.drawString(label, this.screenWidth - 2, 56 + hudShift, Graphics.TOP | Graphics.RIGHT);
         }
      }
      if (this.scratched) {
         g.setColor(Strings.colorBlue);
         g.setFont(this.smallFont);
         if (redraw) {
            g.drawString(Strings.textScratch, this.screenWidth - 2, 68 + hudShift, Graphics.TOP | Graphics.RIGHT);
         }
      }
      // Only the first pending message in this order is drawn: help, rack, rack result, final
      // result, turn, wait. keyPressed dismisses them in its own order.
      if (this.messageIdx >= 0) {
         this.drawMessage(g, Strings.shotHelpLines[this.messageIdx], false);
      } else if (this.showRackMsg) {
         this.drawMessage(g, Strings.rackMessage, false);
      } else if (this.messageLines != null) {
         this.drawMessage(g, this.messageLines, true);
      } else if (this.resultLines != null) {
         this.drawMessage(g, this.resultLines, true);
      } else if (this.showTurnMsg) {
         String[] lines = new String[1];
         lines[0] = Strings.turnMessages[this.mode][this.turn];
         this.drawMessage(g, lines, false);
      } else if (this.showWaitMsg) {
         this.drawMessage(g, this.onBreakShot ? Strings.breakMessages : Strings.scratchMessages, false);
      }
      if (redrawCount < 0) {
         redraw = false;
      }
   }

   /**
    * Tests ball against every other entry in balls, skipping itself by identity; Ball.overlaps
    * decides whether two balls touch.
    */
   private boolean overlapsAny(Ball ball) {
      for (int i = 0; i < this.balls.length; ++i) {
         if (this.balls[i] == ball || !this.balls[i].overlaps(ball.x, ball.y)) continue;
         return true;
      }
      return false;
   }

   /**
    * While a message is up, the key dismisses it. Otherwise it sets aimStep, cueStep or
    * chargeState and starts inputRunnable, which applies them until keyReleased clears them.
    */
   protected void keyPressed(int keyCode) {
      this.repaint();
      if (keyCode == -14) {
         return;
      }
      try {
         // FIRE is ignored while redraw is set and acts as key 5 once it has cleared.
         if (this.getGameAction(keyCode) == FIRE && redraw) {
            return;
         }
         if (this.getGameAction(keyCode) == FIRE && !redraw) {
            keyCode = KEY_NUM5;
         }
      }
      catch (Exception e) {}
      // Any key pressed during the drain cancels the pending shot.
      if (this.chargeState < 0) {
         this.power = 0;
         this.chargeState = 0;
         this.repaint();
         return;
      }
      if (this.moving) {
         return;
      }
      if (this.rackEndStep >= 0) {
         return;
      }
      // Only keys 3 and 5 keep an ongoing charge; any other key resets the meter.
      if (keyCode != KEY_NUM5 && keyCode != KEY_NUM3) {
         this.power = 0;
         this.chargeState = 0;
      }
      this.aimStep = 0;
      this.cueStep = 0;
      if (!this.showTurnMsg && !this.showWaitMsg && this.messageIdx < 0 && !this.showRackMsg && this.resultLines == null && this.messageLines == null) {
         if (this.mode == 2 && this.turn != 0) {
            return;
         }
         // With the cue in hand, 1, 3, 5, 7 or 9 sets the cue ball down if it touches no ball.
         // These keys return here, so they never start a charge while the cue is in hand.
         if (this.cueInHand) {
            switch (keyCode) {
               case KEY_NUM7: 
               case KEY_NUM9: 
               case KEY_NUM1: 
               case KEY_NUM3: 
               case KEY_NUM5: {
                  if (!this.overlapsAny(this.balls[0])) {
                     this.cueInHand = false;
                     this.repaint();
                  }
                  return;
               }
            }
         }
         // 4 and LEFT raise aimAngle; 6 and RIGHT lower it.
         if (keyCode == KEY_NUM4) {
            if (!this.cueInHand) {
               this.aimStep = 1;
            }
         } else if (keyCode == KEY_NUM6) {
            if (!this.cueInHand) {
               this.aimStep = -1;
            }
         } else if (keyCode == KEY_NUM2) {
            if (this.cueInHand) {
               this.cueStep = -256;
            }
         } else if (keyCode == KEY_NUM8) {
            if (this.cueInHand) {
               this.cueStep = 256;
            }
         } else if (keyCode != KEY_NUM5) {
            if (keyCode == KEY_NUM3) {
               this.chargeState = 2;
            } else {
               try {
                  switch (this.getGameAction(keyCode)) {
                     case LEFT: {
                        if (this.cueInHand) break;
                        this.aimStep = 1;
                        break;
                     }
                     case RIGHT: {
                        if (this.cueInHand) break;
                        this.aimStep = -1;
                        break;
                     }
                     case UP: {
                        if (this.cueInHand) {
                           this.cueStep = -256;
                           break;
                        }
                        return;
                     }
                     case DOWN: {
                        if (this.cueInHand) {
                           this.cueStep = 256;
                           break;
                        }
                        return;
                     }
                     default: {
                        return;
                     }
                  }
               }
               catch (Throwable e) {}
            }
         } else {
            this.chargeState = 2;
         }
         // Restarting inputTick makes the aim acceleration start again from one degree per tick.
         this.inputTick = 0;
         this.main.display.callSerially(this.inputRunnable);
         return;
      }
      // Final result: return to the menu, passing 6 for solo, 2 or 3 against the computer, and 4
      // or 5 between players, by the player on turn.
      if (this.resultLines != null) {
         this.resultLines = null;
         if (this.mode == 0) {
            this.main.highScoreCanvas.setScore(this.shots);
            this.main.showMainMenu(6);
         } else {
            this.main.showMainMenu((this.mode == 2 ? 2 : 4) + this.turn);
         }
         return;
      }
      if (this.messageLines != null) {
         this.messageLines = null;
         // Two rack wins end the match, shown as rack totals; otherwise the next rack starts.
         if (this.rackWins[this.turn] == 2) {
            this.resultLines = Strings.resultMessages[(this.mode == 2 ? 0 : 2) + this.turn];
            this.resultLines[this.resultLines.length - 2] = "the match!";
            this.resultLines[this.resultLines.length - 1] = this.rackWins[0] + ":" + this.rackWins[1];
         } else {
            this.resetTable();
         }
      } else if (this.messageIdx >= 0) {
         // Solo help has pages 0 and 1; versus help has only page 2.
         if (this.messageIdx > 0) {
            this.messageIdx = -1;
         } else {
            ++this.messageIdx;
         }
      } else if (this.showRackMsg) {
         this.showRackMsg = false;
      } else if (this.showTurnMsg) {
         // Dismissing the turn banner is what starts the computer's turn.
         this.showTurnMsg = false;
         if (this.mode == 2) {
            if (this.turn == 1) {
               this.computerThread = new Thread(this.computerRunnable);
               this.computerThread.start();
            }
         }
      } else if (this.showWaitMsg) {
         this.showWaitMsg = false;
      }
      this.repaint();
   }

   /**
    * A released charge becomes pendingForce = (power / 6 + 1) << 8, because + binds before <<: a
    * full 48 gives 2304 and an empty meter gives 256. chargeState -10 then drains the meter and
    * fires.
    */
   protected void keyReleased(int keyCode) {
      this.repaint();
      if (keyCode == -14) {
         return;
      }
      this.aimStep = 0;
      this.cueStep = 0;
      if (this.chargeState > 0) {
         this.pendingForce = this.power / 6 + 1 << 8;
         this.chargeState = -10;
      } else {
         this.power = 0;
         this.chargeState = 0;
      }
   }

   /**
    * Resets held input and opens both gates. If a shot was in flight, including one restored by
    * loadState, it queues run again.
    */
   protected void showNotify() {
      this.visible = true;
      redraw = true;
      redrawCount = 1;
      this.power = 0;
      this.chargeState = 0;
      this.aimStep = 0;
      this.cueStep = 0;
      this.simulator.pauseGate.setRunning(true);
      this.frameGate.setReady(true);
      if (this.moving) {
         this.main.display.callSerially(this);
      }
   }

   /**
    * Clearing visible stops run and inputRunnable, and the simulator's pauseGate is closed.
    */
   protected void hideNotify() {
      this.visible = false;
      this.simulator.pauseGate.setRunning(false);
      this.aimStep = 0;
      this.cueStep = 0;
      this.main.onCanvasHidden(this);
   }

   /**
    * Fields are written in a fixed order that loadState reads back one for one. Strings are a
    * length followed by UTF-16 chars; each ball is x, y, number as a byte, vx, vy and sinkTimer.
    * Held input, pocket animations and the computer thread are not saved.
    */
   byte[] saveState() throws IOException {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
      dataOutputStream.writeBoolean(this.moving);
      dataOutputStream.writeInt(this.flags);
      dataOutputStream.writeBoolean(this.cueInHand);
      dataOutputStream.writeInt(this.aimAngle);
      dataOutputStream.writeInt(this.scores[0]);
      dataOutputStream.writeInt(this.scores[1]);
      dataOutputStream.writeInt(this.rackWins[0]);
      dataOutputStream.writeInt(this.rackWins[1]);
      dataOutputStream.writeInt(this.turn);
      dataOutputStream.writeInt(this.mode);
      dataOutputStream.writeBoolean(this.scratched);
      dataOutputStream.writeInt(this.level);
      dataOutputStream.writeBoolean(this.blinkOn);
      dataOutputStream.writeBoolean(this.breaking);
      dataOutputStream.writeBoolean(this.showTurnMsg);
      dataOutputStream.writeBoolean(this.onBreakShot);
      dataOutputStream.writeBoolean(this.showWaitMsg);
      dataOutputStream.writeInt(this.shownBallIdx);
      dataOutputStream.writeInt(this.matchLength);
      dataOutputStream.writeInt(racksPlayed);
      dataOutputStream.writeInt(this.pendingForce);
      dataOutputStream.writeInt(this.shots);
      dataOutputStream.writeInt(this.bestScore);
      dataOutputStream.writeInt(this.currentScore);
      dataOutputStream.writeInt(this.messageIdx);
      dataOutputStream.writeInt(this.rackEndStep);
      dataOutputStream.writeBoolean(this.showRackMsg);
      int lineCount = this.messageLines == null ? 0 : this.messageLines.length;
      dataOutputStream.writeInt(lineCount);
      for (int i = 0; i < lineCount; ++i) {
         dataOutputStream.writeInt(this.messageLines[i].length());
         dataOutputStream.writeChars(this.messageLines[i]);
      }
      lineCount = this.resultLines == null ? 0 : this.resultLines.length;
      dataOutputStream.writeInt(lineCount);
      for (int i = 0; i < lineCount; ++i) {
         dataOutputStream.writeInt(this.resultLines[i].length());
         dataOutputStream.writeChars(this.resultLines[i]);
      }
      dataOutputStream.writeInt(this.balls.length);
      for (int j = 0; j < this.balls.length; ++j) {
         Ball ball = this.balls[j];
         dataOutputStream.writeInt(ball.x);
         dataOutputStream.writeInt(ball.y);
         dataOutputStream.writeByte(ball.number);
         dataOutputStream.writeInt(ball.vx);
         dataOutputStream.writeInt(ball.vy);
         dataOutputStream.writeInt(ball.sinkTimer);
      }
      dataOutputStream.writeInt(this.pocketedBalls.length);
      for (int j = 0; j < this.pocketedBalls.length; ++j) {
         Ball ball = this.pocketedBalls[j];
         dataOutputStream.writeInt(ball.x);
         dataOutputStream.writeInt(ball.y);
         dataOutputStream.writeByte(ball.number);
         dataOutputStream.writeInt(ball.vx);
         dataOutputStream.writeInt(ball.vy);
         dataOutputStream.writeInt(ball.sinkTimer);
      }
      return byteStream.toByteArray();
   }

   /**
    * Reads the saveState layout in the same order, then resets what was not saved, rebuilds the
    * pocket geometry from level, and restarts the computer turn or the rack-end animation.
    */
   void loadState(byte[] data) throws IOException {
      DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
      this.moving = dataInputStream.readBoolean();
      this.flags = dataInputStream.readInt();
      this.cueInHand = dataInputStream.readBoolean();
      this.aimAngle = dataInputStream.readInt();
      this.scores[0] = dataInputStream.readInt();
      this.scores[1] = dataInputStream.readInt();
      this.rackWins[0] = dataInputStream.readInt();
      this.rackWins[1] = dataInputStream.readInt();
      this.turn = dataInputStream.readInt();
      this.mode = dataInputStream.readInt();
      this.scratched = dataInputStream.readBoolean();
      this.level = dataInputStream.readInt();
      this.blinkOn = dataInputStream.readBoolean();
      this.breaking = dataInputStream.readBoolean();
      this.showTurnMsg = dataInputStream.readBoolean();
      this.onBreakShot = dataInputStream.readBoolean();
      this.showWaitMsg = dataInputStream.readBoolean();
      this.shownBallIdx = dataInputStream.readInt();
      this.matchLength = dataInputStream.readInt();
      racksPlayed = dataInputStream.readInt();
      this.pendingForce = dataInputStream.readInt();
      this.shots = dataInputStream.readInt();
      this.bestScore = dataInputStream.readInt();
      this.currentScore = dataInputStream.readInt();
      this.messageIdx = dataInputStream.readInt();
      this.rackEndStep = dataInputStream.readInt();
      this.showRackMsg = dataInputStream.readBoolean();
      this.messageLines = null;
      int lineCount = dataInputStream.readInt();
      if (lineCount > 0) {
         this.messageLines = new String[lineCount];
      }
      for (int i = 0; i < lineCount; ++i) {
         int length = dataInputStream.readInt();
         // Each string is rebuilt one char at a time from its stored length.
         this.messageLines[i] = "";
         while (length-- > 0) {
            this.messageLines[i] += dataInputStream.readChar();
         }
      }
      this.resultLines = null;
      int resultCount = dataInputStream.readInt();
      if (resultCount > 0) {
         this.resultLines = new String[resultCount];
      }
      for (int i = 0; i < resultCount; ++i) {
         int length = dataInputStream.readInt();
         this.resultLines[i] = "";
         while (length-- > 0) {
            this.resultLines[i] += dataInputStream.readChar();
         }
      }
      this.balls = new Ball[dataInputStream.readInt()];
      for (int i = 0; i < this.balls.length; ++i) {
         this.balls[i] = new Ball(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readByte());
         this.balls[i].vx = dataInputStream.readInt();
         this.balls[i].vy = dataInputStream.readInt();
         this.balls[i].sinkTimer = dataInputStream.readInt();
      }
      this.pocketedBalls = new Ball[dataInputStream.readInt()];
      for (int i = 0; i < this.pocketedBalls.length; ++i) {
         this.pocketedBalls[i] = new Ball(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readByte());
         this.pocketedBalls[i].vx = dataInputStream.readInt();
         this.pocketedBalls[i].vy = dataInputStream.readInt();
         this.pocketedBalls[i].sinkTimer = dataInputStream.readInt();
      }
      for (int i = 0; i < this.pocketStates.length; ++i) {
         this.pocketStates[i] = 0;
      }
      this.cueStep = 0;
      this.aimStep = 0;
      this.power = 0;
      this.chargeState = 0;
      this.computerThread = null;
      // messageIdx was read above but is cleared here, so help pages are not restored.
      this.messageIdx = -1;
      this.sidePocketWidth = sidePocketWidths[this.level];
      this.cornerPocketSize = cornerPocketSizes[this.level];
      this.rightLimit = 12032 - this.cornerPocketSize;
      this.bottomLimit = 6912 - this.cornerPocketSize;
      if (!this.moving && this.mode == 2 && this.turn == 1) {
         this.computerThread = new Thread(this.computerRunnable);
         this.computerThread.start();
      } else if (this.rackEndStep >= 0) {
         new Thread(this.computerRunnable).start();
      }
   }

   /**
    * Reads the int in the first record of the "Counter" store, writes count + 1 back into that
    * record or adds a record, and returns the value before the increment. If anything fails it
    * returns what was read so far, which is 0 when nothing was read.
    */
   private static int bumpCounter() {
      RecordStore record = null;
      int count = 0;
      try {
         record = RecordStore.openRecordStore("Counter", true);
         RecordEnumeration recordEnumeration = record.enumerateRecords(null, null, false);
         if (recordEnumeration.hasNextElement()) {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordEnumeration.nextRecord()));
            count = dataInputStream.readInt();
         }
         recordEnumeration.reset();
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         new DataOutputStream(byteArrayOutputStream).writeInt(count + 1);
         byte[] bytes = byteArrayOutputStream.toByteArray();
         if (recordEnumeration.hasNextElement()) {
            record.setRecord(recordEnumeration.nextRecordId(), bytes, 0, bytes.length);
         } else {
            record.addRecord(bytes, 0, bytes.length);
         }
      }
      catch (Exception e) {}
      try {
         // In its own try, because record stays null when opening the store fails.
         record.closeRecordStore();
      }
      catch (Exception e) {}
      return count;
   }

   /**
    * Every call in this class passes size 0, which gives a 4-pixel disc: a rim at three quarters
    * of the colour (255 becomes 192), a 2-pixel fill in full colour, one full-colour pixel
    * down-right of centre and a white pixel up-left.
    */
   public void drawBall(Graphics g, int ballSize, int colorIndex, int cx, int cy) {
      cx -= 2;
      cy -= 2;
      int diam = ballSize * 3 + 4;
      int diam2 = ballSize * 3 + 2;

      g.setColor(colors[colorIndex][0] - (colors[colorIndex][0] >> 2),
            colors[colorIndex][1] - (colors[colorIndex][1] >> 2),
            colors[colorIndex][2] - (colors[colorIndex][2] >> 2));
      g.fillArc(cx, cy, diam, diam, 0, 360);

      g.setColor(colors[colorIndex][0], colors[colorIndex][1], colors[colorIndex][2]);
      g.fillArc(cx + 1, cy + 1, diam2, diam2, 0, 360);

      cx += 3; cy += 3;
      g.drawLine(cx, cy, cx, cy);

      g.setColor(255, 255, 255);
      g.drawLine(cx - 2, cy - 2, cx - 2, cy - 2);
   }

   static {
      redraw = true;
      redrawCount = 1;
      hudShift = 0;
      // Level 0 has the widest pockets: 2304 is 9 pixels of middle pocket and 2816 is an 11-pixel
      // corner allowance, and each further level narrows both by one pixel.
      sidePocketWidths = new int[]{2304, 2048, 1792};
      cornerPocketSizes = new int[]{2816, 2560, 2304};
      pngTrnsChunk = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
      pngEndChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
      startPositions = new int[][]{{6016, 0, 0}, {-3840, 0, 2}, {-4864, 512, 3}, {-4864, -512, 5}, {-5888, 1024, 6}, {-5888, 0, 1}, {-5888, -1024, 8}, {-6912, 1536, 7}, {-6912, 512, 5}, {-6912, -512, 2}, {-6912, -1536, 4}, {-7936, 2048, 4}, {-7936, 1024, 8}, {-7936, 0, 6}, {-7936, -1024, 7}, {-7936, -2048, 3}};
      startCount = PoolGame.startPositions.length;
      pocketPositions = new int[][]{{12032, 6912}, {-12032, 6912}, {12032, -6912}, {-12032, -6912}, {0, 6912}, {0, -6912}};
      sineTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99, 103, 107, 111, 115, 119, 123, 127, -125, -121, -118, -114, -110, -107, -103, -100, -96, -93, -89, -86, -83, -79, -76, -73, -70, -67, -64, -61, -58, -56, -53, -50, -48, -45, -43, -40, -38, -36, -33, -31, -29, -27, -25, -24, -22, -20, -18, -17, -15, -14, -13, -11, -10, -9, -8, -7, -6, -5, -5, -4, -3, -3, -2, -2, -2, -2, -2};
      launchCount = 0;
   }
}
