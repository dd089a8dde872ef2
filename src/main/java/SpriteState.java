/**
 * A sprite with a motion and a frame number.
 */
final class SpriteState {

  /* a sprite's position, target, velocity, etc */
  Motion motion;

  /** frame number to be drawn */
  int frame;

  int level;

  /**
   * Constructor, initializes the state of the sprite.
   */
  SpriteState (int setX, int setY, int setLevel, long timer) {
    // x is stored in 8.8 fixed point; with targetX equal to x, the sprite starts at rest.
    this.motion = new Motion(setX << 8, 0);
    this.motion.targetX = this.motion.x;
    this.frame = 0;
    this.level = setLevel;
  }
}
