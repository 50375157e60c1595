/**
 * One ball on the table. Positions and velocities are in table units, 1/256 pixel, with the origin
 * at the table's centre; a ball is 1024 units across. number 0 is the cue ball, and the number is
 * also the colour and palette index.
 */
public final class Ball {
   public int x;
   public int y;
   public int vx;
   public int vy;
   public int number;
   // Frames left while the ball sinks into a pocket.
   public int sinkTimer;
   // Set by fold: bit 1 when x was mirrored, bit 2 when y was. This is the corner pocket's index.
   public int quadrant;

   public Ball(int x, int y, int number) {
      this.x = x;
      this.y = y;
      this.number = number;
   }

   /**
    * Mirrors position and velocity into the quadrant x >= 0, y >= 0, so the cushion and pocket
    * checks only deal with one corner.
    */
   public void fold() {
      // Cleared first, so unfold leaves a ball that was already in the positive quadrant
      // unchanged.
      this.quadrant = 0;
      if (this.x < 0) {
         this.x = -this.x;
         this.vx = -this.vx;
         this.quadrant |= 1;
      }
      if (this.y < 0) {
         this.y = -this.y;
         this.vy = -this.vy;
         this.quadrant |= 2;
      }
   }

   public void unfold() {
      if ((this.quadrant & 1) != 0) {
         this.x = -this.x;
         this.vx = -this.vx;
      }
      if ((this.quadrant & 2) != 0) {
         this.y = -this.y;
         this.vy = -this.vy;
      }
      this.quadrant = 0;
   }

   /**
    * Bounces off a pocket's jaw point when the centre is within one radius (512) of it and the
    * ball moves toward it. The velocity is mirrored the same way moveBalls mirrors two balls.
    */
   public boolean bounceOff(int px, int py) {
      int dx = this.x - px;
      int dy = this.y - py;
      // The box test keeps dx and dy within 512 before squaring, so dx * dx + dy * dy stays well
      // inside int range.
      if (dx > 512 || dx < -512 || dy > 512 || dy < -512) {
         return false;
      }
      int distance2 = dx * dx + dy * dy;
      // 262144 is 512 squared. A zero distance would divide by zero below, and a dot product >= 0
      // means the ball is moving away from the point or past it.
      if (distance2 > 262144 || distance2 == 0 || dx * this.vx + dy * this.vy >= 0) {
         return false;
      }
      // Mirrors the velocity across the line through the point normal to (dx, dy), scaled back by
      // distance2. For example, dx 512 and dy 0 give A -262144 and B 0, so vx flips and vy is
      // kept.
      long reflectA = dy * dy - dx * dx;
      long reflectB = -2 * dx * dy;
      int newVx = (int)((this.vx * reflectA + this.vy * reflectB) / distance2);
      int newVy = (int)((this.vx * reflectB - this.vy * reflectA) / distance2);
      this.vx = newVx;
      this.vy = newVy;
      return true;
   }

   /**
    * True when a ball centred at (x, y) would overlap this one: centres closer than 1024.
    */
   public boolean overlaps(int x, int y) {
      int dx = this.x - x;
      int dy = this.y - y;
      // Same early box test as bounceOff. 1048576 is 1024 squared, two radii.
      if (dx >= 1024 || dx <= -1024 || dy >= 1024 || dy <= -1024) {
         return false;
      }
      return dx * dx + dy * dy < 1048576;
   }
}
