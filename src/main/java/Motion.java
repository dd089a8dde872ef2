/**
 * Position in 8.8 fixed point that can move toward a target, either at a
 * fixed speed, over a number of frames, or over a duration.
 */
final class Motion {

    /* current position and target position, in 8.8 fixed point */
    int x, y, targetX, targetY;

    /**
     * Position the current timed glide started from
     */
    private int startX, startY;

    /** frames left in a frame-based glide */
    private int glideFrames;

    /** animation interpolation duration in milliseconds */
    private long durationMs;

    /** time of the last update */
    private long lastUpdateMs;

    /** time remaining in the active animation */
    private long remainingMs;

    /** true when moving at a fixed speed (moveTo) */
    private boolean usesSpeed;

    /** flag that indicates the sprite is currently animated */
    boolean moving;

    /** distance per step for moveTo, in 8.8 fixed point */
    private int speed;

    Motion() {
    }

    /**
     * x and y are taken as already in 8.8 fixed point, unlike glideTo() and moveTo(), which shift
     * pixel values. -1 stops the first advance() from subtracting elapsed time.
     */
    Motion(int x, int y) {
        this.x = x;
        this.y = y;
        glideFrames = 0;
        lastUpdateMs = -1L;
    }

    /**
     * Animate moving the sprite to the indicated position over the indicated
     * duration
     */
    final void glideTo(int xPos, int yPos, long milliseconds) {
        // The glide starts from the current fixed-point position; a duration of 0 or less jumps
        // straight to the target.
        usesSpeed = false;
        startX = this.x;
        startY = this.y;
        targetX = xPos << 8;
        targetY = yPos << 8;
        durationMs = milliseconds;
        remainingMs = milliseconds;
        if (durationMs <= 0L) {
           this.x = targetX;
           this.y = targetY;
        }
    }

    /**
     * Move the sprite toward the indicated position at the indicated speed
     */
    final void moveTo(int xPos, int yPos, int speedValue) {
        targetX = xPos << 8;
        targetY = yPos << 8;
        speed = speedValue;
        usesSpeed = true;
        durationMs = 0L;
    }

    /**
     * Update the animation a frame
     */
    final void step() {
        if (usesSpeed) {
            /* split the speed between the axes in proportion to the distance */
            moving = false;
            if (this.x != targetX || this.y != targetY) {
                moving = true;
                int dx = Math.abs(targetX - this.x);
                int dy = Math.abs(targetY - this.y);
                // dx+dy is never 0 here because the position differs from the target, and the two
                // ratios sum to about 256. For example, dx 300 and dy 100 give 192 and 64; with
                // speed 512 the steps are 384 and 128.
                int xRatio = (dx << 8) / (dx + dy);
                int yRatio = (dy << 8) / (dx + dy);

                int speedX = (xRatio * speed) >> 8;
                int speedY = (yRatio * speed) >> 8;
                if (targetX - this.x > 0) {
                    this.x = Math.min(this.x + speedX, targetX);
                } else {
                    this.x = Math.max(this.x - speedX, targetX);
                }
                if (targetY - this.y > 0) {
                    this.y = Math.min(this.y + speedY, targetY);
                } else {
                    this.y = Math.max(this.y - speedY, targetY);
                }
                // moving goes false on the step where both axes have arrived.
                if (this.x == targetX && this.y == targetY) {
                    moving = false;
                }
            }
        } else {
            moving = false;
            if (glideFrames > 0) {
                moving = true;
                // The count drops before dividing, so the last frame snaps exactly to the target.
                // For example, 300 left over 3 frames moves 150 and then 150.
                glideFrames--;
                /* close the remaining distance evenly over the frames left */
                if (glideFrames > 0) {
                    if (glideFrames != 0) {
                        this.x += (targetX - this.x) / glideFrames;
                        this.y += (targetY - this.y) / glideFrames;
                    }
                } else {
                    this.x = targetX;
                    this.y = targetY;
                }
            }
        }
    }

    /**
     * Advance the animation to the current reading from the system clock
     */
    final void advance(long now) {
        /* take the time elapsed since the last update, at most one second */
        if (lastUpdateMs > 0) {
            // Capping at 1000 means a long pause advances the glide by at most one second.
            int milliseconds = Math.min((int) (now - lastUpdateMs), 1000);
            remainingMs -= milliseconds;
        }
        lastUpdateMs = now;
        // Once remainingMs goes negative, or when there is no duration (after moveTo() or before
        // any glide), the position snaps to the target.
        if (remainingMs >= 0L && durationMs > 0L) {
            moving = true;
            // progress = 256 - remaining×256/duration, which runs from 0 to 256. For example,
            // duration 400 and remaining 100 give 192, meaning three quarters of the way.
            long progress = (256L - (((remainingMs << 8) << 8) / (durationMs << 8)));
            x = startX + (((targetX - startX) * (int) progress) >> 8);
            y = startY + (((targetY - startY) * (int) progress) >> 8);
        } else {
            moving = false;
            x = targetX;
            y = targetY;
        }
    }
}
