public class BallSimulation {

  private Ball balls[];
  private boolean moving;
  private int flags;
  private int collisionCount;
  private int cushionCount;
  public Animator pauseGate = new Animator();

  private Ball[] removeBall(Ball vectors[], Ball toRemove) {
    for (int i = 0; i < vectors.length; i++) {
      if (vectors[i] == toRemove) {
        Ball result[] = new Ball[vectors.length - 1];
        System.arraycopy(vectors, 0, result, 0, i);
        System.arraycopy(vectors, i + 1, result, i, vectors.length - i - 1);
        return result;
      }
    }
    return vectors;
  }

  private void pocketBall(Ball vector, int n) {
    balls = removeBall(balls, vector);
    flags |= 4;
    if (vector.number == 0) {
      flags |= 8;
    } else {
      collisionCount = cushionCount = -100;
    }
  }

  private void simulate() {
    // four sub-steps per call
    for (int i = 0; i < 4; i++) {
      int j = 0;
      while (j < balls.length) {
        Ball curVect1 = balls[j];
        Ball proposed = curVect1;
        // Moves the shared instance in place, since the copy above is a reference; the velocity is
        // split over the four sub-steps, so a vx of 100 advances x by 25 per sub-step.
        proposed.x += curVect1.vx / 4;
        proposed.y += curVect1.vy / 4;
        proposed.fold();
        // Corner zone near the left of the far edge: past 0x1d80 the ball is pocketed, otherwise
        // it may bounce off the jaw point.
        if (proposed.x < 0x800 && proposed.y >= 0x1b80) {
          if (proposed.y > 0x1d80) {
            pocketBall(proposed, (proposed.quadrant & 2) / 2 + 4);
            // the array shrank, so this index now holds the next ball
            continue;
          } else if (proposed.bounceOff(0x800, 0x1d80)) {
            flags |= 2;
            cushionCount++;
          }
        } else if (proposed.x >= 0x2580 && proposed.y >= 0x1380) {
          // Diagonal test for the far corner: with x at 0x2580 the ball is pocketed only once y
          // exceeds 0x1d80.
          if (proposed.x + proposed.y > 0x4300) {
            pocketBall(proposed, proposed.quadrant);
            continue;
          } else if (proposed.bounceOff(0x2580, 0x1d80) || proposed.bounceOff(0x2f80, 0x1380)) {
            flags |= 2;
            cushionCount++;
          }
        } else if (proposed.x >= 0x2d80 && proposed.vx > 0) {
          proposed.vx = -proposed.vx;
          flags |= 2;
          cushionCount++;
        } else if (proposed.y >= 0x1b80 && proposed.vy > 0) {
          proposed.vy = -proposed.vy;
          flags |= 2;
          cushionCount++;
        }
        proposed.unfold();
        j++;
      }
      // Collisions are resolved only after every ball has moved in this sub-step.
      int n = balls.length;
      for (int m = 0; m < n; m++) {
        Ball v1 = balls[m];
        for (int l = m + 1; l < n; l++) {
          Ball v2 = balls[l];
          int dx = v1.x - v2.x;
          if (dx > 0x400 || dx < -0x400) {
            continue;
          }
          int dy = v1.y - v2.y;
          if (dy > 0x400 || dy < -0x400) {
            continue;
          }
          int distSq = dx * dx + dy * dy;
          // Zero distance is skipped because it would divide by zero below; 0x100000 is 0x400
          // squared, so only centres within 0x400 of each other count.
          if (distSq > 0x100000 || distSq == 0) {
            continue;
          }
          int vx = (v1.vx + v2.vx) / 2;
          int vy = (v1.vy + v2.vy) / 2;
          int dvx = v1.vx - vx;
          int dvy = v1.vy - vy;
          if (dvx != 0 || dvy != 0) {
            int heading = dx * dvx + dy * dvy;
            // A positive dot product means the pair is already separating, so it is left alone.
            if (heading > 0) {
              continue;
            }
            // reflect the relative velocity about the line between the centres
            long tx = dy * dy - dx * dx;
            long ty = -2 * dx * dy;
            // Long arithmetic is needed because these products exceed int range before the
            // division.
            int nx = (int) (((long) dvx * tx + (long) dvy * ty) / distSq);
            int ny = (int) (((long) dvx * ty - (long) dvy * tx) / distSq);
            v2.vx = vx - nx;
            v2.vy = vy - ny;
            v1.vx = vx + nx;
            v1.vy = vy + ny;
            flags |= 1;
            collisionCount++;
          }
        }
      }
    }
  }

  private boolean applyFriction() {
    boolean stillMoving = false;
    for (int i = 0, n = balls.length; i < n; i++) {
      Ball vector = balls[i];
      int velocity = vector.vx * vector.vx + vector.vy * vector.vy, vx = vector.vx;
      int vy = vector.vy;
      if (vx < 0) {
        vx = -vx;
      }
      if (vy < 0) {
        vy = -vy;
      }
      // integer square root of the squared speed by bisection
      int min = vx >= vy ? vx : vy;
      int max = vx + vy;
      while (max - min > 1) {
        int mid = (max + min) / 2;
        if (mid * mid > velocity) {
          max = mid;
        } else {
          min = mid;
        }
      }
      // Speeds of 48 or less stop dead; faster balls lose 48 units of speed along their heading.
      if (max <= 48) {
        vector.vy = 0;
        vector.vx = 0;
      } else {
        vector.vx -= vector.vx * 48 / max;
        vector.vy -= vector.vy * 48 / max;
      }
      if (vector.vx != 0 || vector.vy != 0) {
        stillMoving = true;
      }
    }
    return stillMoving;
  }

  private void step() {
    simulate();
    moving = applyFriction();
  }

  /**
   * Works on copies of the given balls and returns true only if an object ball was pocketed with
   * no scratch and at most one cushion and one collision.
   */
  boolean shoot(Ball vectors[], int direction, int impulse) {
    collisionCount = cushionCount = 0;
    balls = new Ball[vectors.length];
    for (int i = 0; i < vectors.length; i++) {
      balls[i] = new Ball(vectors[i].x, vectors[i].y, vectors[i].number);
      if (vectors[i].number == 0) {
        // The cue ball is the one numbered 0; the trig values are scaled by 256, so the shift by 8
        // brings the impulse back to velocity units.
        balls[i].vx = -(impulse * PoolGame.cosineOf(direction)) >> 8;
        balls[i].vy = -(impulse * PoolGame.sineOf(direction)) >> 8;
      }
    }
    moving = true;
    flags = 0;
    while (moving) {
      pauseGate.waitTick();
      step();
      // The run is abandoned as soon as it goes past one cushion or one collision; an object ball
      // dropping sets both counters to -100, so neither limit is reached after that.
      if (cushionCount > 1) {
        return false;
      }
      if (collisionCount > 1) {
        return false;
      }
      if ((flags & 8) != 0) {
        return false;
      }
    }
    return (flags & 4) != 0;
  }
}
