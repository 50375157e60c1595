/**
 * Plays one shot on copies of the given balls. shoot gives the copied cue ball (number 0) a
 * velocity, then repeats step, waiting on pauseGate before each one, until applyFriction finds
 * every ball stopped or a limit is reached. Each step moves the balls in four sub-steps, handling
 * pockets, cushions and pairwise collisions, and then slows them. shoot returns false once more
 * than one cushion bounce or ball collision is counted, or the cue ball is pocketed; otherwise it
 * returns true only if some ball was pocketed.
 */
public class BallSimulation {

  private Ball balls[];
  private boolean moving;
  /**
   * Bit flags set during a shot: 1 for a ball collision, 2 for a cushion bounce, 4 for any ball
   * pocketed, 8 for the cue ball pocketed.
   */
  private int flags;
  private int collisionCount;
  private int cushionCount;
  public Animator pauseGate = new Animator();

  /**
   * Returns a new array one shorter, without the first entry identical to ball, or the same array
   * if ball is absent; for three balls with ball at index 1, indexes 0 and 2 fill the two-slot
   * result.
   */
  private Ball[] removeBall(Ball list[], Ball ball) {
    for (int i = 0; i < list.length; i++) {
      if (list[i] == ball) {
        Ball result[] = new Ball[list.length - 1];
        System.arraycopy(list, 0, result, 0, i);
        System.arraycopy(list, i + 1, result, i, list.length - i - 1);
        return result;
      }
    }
    return list;
  }

  private void pocketBall(Ball ball, int pocket) {
    balls = removeBall(balls, ball);
    flags |= 4;
    if (ball.number == 0) {
      flags |= 8;
    } else {
      // Pocketing an object ball drops both counters to -100, so over a hundred further hits are
      // needed before the limits in shoot end the shot.
      collisionCount = cushionCount = -100;
    }
  }

  private void simulate() {
    // four sub-steps per call
    for (int i = 0; i < 4; i++) {
      int j = 0;
      while (j < balls.length) {
        Ball ball = balls[j];
        // The velocity is split over the four sub-steps, so a vx of 100 advances x by 25 per
        // sub-step.
        ball.x += ball.vx / 4;
        ball.y += ball.vy / 4;
        ball.fold();
        if (ball.x < 0x800 && ball.y >= 0x1b80) {
          if (ball.y > 0x1d80) {
            // The pocket index here is 4 or 5, taken from bit 1 of quadrant.
            pocketBall(ball, (ball.quadrant & 2) / 2 + 4);
            // the array shrank, so this index now holds the next ball
            continue;
          } else if (ball.bounceOff(0x800, 0x1d80)) {
            flags |= 2;
            cushionCount++;
          }
        } else if (ball.x >= 0x2580 && ball.y >= 0x1380) {
          if (ball.x + ball.y > 0x4300) {
            pocketBall(ball, ball.quadrant);
            continue;
          } else if (ball.bounceOff(0x2580, 0x1d80) || ball.bounceOff(0x2f80, 0x1380)) {
            flags |= 2;
            cushionCount++;
          }
        } else if (ball.x >= 0x2d80 && ball.vx > 0) {
          ball.vx = -ball.vx;
          flags |= 2;
          cushionCount++;
        } else if (ball.y >= 0x1b80 && ball.vy > 0) {
          ball.vy = -ball.vy;
          flags |= 2;
          cushionCount++;
        }
        ball.unfold();
        j++;
      }
      // Pairs are tested after every ball has moved in this sub-step; a pair is skipped unless
      // each axis differs by at most 0x400 and the squared distance is at most 0x100000 and not
      // zero.
      int n = balls.length;
      for (int m = 0; m < n; m++) {
        Ball first = balls[m];
        for (int l = m + 1; l < n; l++) {
          Ball second = balls[l];
          int dx = first.x - second.x;
          if (dx > 0x400 || dx < -0x400) {
            continue;
          }
          int dy = first.y - second.y;
          if (dy > 0x400 || dy < -0x400) {
            continue;
          }
          int distSq = dx * dx + dy * dy;
          if (distSq > 0x100000 || distSq == 0) {
            continue;
          }
          // vx and vy are the pair's mean velocity, and dvx and dvy are the first ball's velocity
          // relative to that mean; a positive heading means the balls already move apart.
          int vx = (first.vx + second.vx) / 2;
          int vy = (first.vy + second.vy) / 2;
          int dvx = first.vx - vx;
          int dvy = first.vy - vy;
          if (dvx != 0 || dvy != 0) {
            int heading = dx * dvx + dy * dvy;
            if (heading > 0) {
              continue;
            }
            // reflect the relative velocity about the line between the centres
            long tx = dy * dy - dx * dx;
            long ty = -2 * dx * dy;
            // With dx = 0x400 and dy = 0, tx = -distSq and ty = 0, so nx = -dvx and ny = dvy; if
            // first has vx -100 and second 0, then vx = -50, dvx = -50, nx = 50, and the balls end
            // with 0 and -100, swapping their velocities along the line.
            int nx = (int) ((dvx * tx + dvy * ty) / distSq);
            int ny = (int) ((dvx * ty - dvy * tx) / distSq);
            second.vx = vx - nx;
            second.vy = vy - ny;
            first.vx = vx + nx;
            first.vy = vy + ny;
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
      Ball ball = balls[i];
      int speed2 = ball.vx * ball.vx + ball.vy * ball.vy, vx = ball.vx;
      int vy = ball.vy;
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
        if (mid * mid > speed2) {
          max = mid;
        } else {
          min = mid;
        }
      }
      if (max <= 48) {
        ball.vy = 0;
        ball.vx = 0;
      } else {
        // Each component loses its share of 48 speed units: vx 300 and vy 400 give max 501, so vx
        // drops by 28 to 272 and vy by 38 to 362.
        ball.vx -= ball.vx * 48 / max;
        ball.vy -= ball.vy * 48 / max;
      }
      if (ball.vx != 0 || ball.vy != 0) {
        stillMoving = true;
      }
    }
    return stillMoving;
  }

  private void step() {
    simulate();
    moving = applyFriction();
  }

  boolean shoot(Ball table[], int direction, int impulse) {
    collisionCount = cushionCount = 0;
    balls = new Ball[table.length];
    for (int i = 0; i < table.length; i++) {
      balls[i] = new Ball(table[i].x, table[i].y, table[i].number);
      if (table[i].number == 0) {
        // The cosine and sine products are negated, then shifted right by 8 to scale them down by
        // 256.
        balls[i].vx = -(impulse * PoolGame.cosineOf(direction)) >> 8;
        balls[i].vy = -(impulse * PoolGame.sineOf(direction)) >> 8;
      }
    }
    moving = true;
    flags = 0;
    while (moving) {
      pauseGate.waitTick();
      step();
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
