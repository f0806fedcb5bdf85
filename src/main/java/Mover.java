/**
 * Generic movable entity. Stores position, velocity, acceleration,
 * target position and various state/timer fields.
 */
public final class Mover {
    /** Current position in world coordinates. */
    public short posX;
    public short posY;
    /** Velocity components (applied each frame by {@link #step()}). */
    public byte velX;
    public byte velY;
    public byte timerB;
    /** Object type, set by {@link #spawn(int, int, int)}. */
    public byte state;
    /** Sign of the last target offset: -1, 0 or 1. */
    public byte direction;
    /** Acceleration applied to velX/velY each frame. */
    public byte accelX;
    public byte accelY;
    public short anchorX;
    public short anchorY;
    /** Target vertical position. */
    public short targetY;
    public short minX;
    public short minY;
    public byte timerA;
    /** Sweep step of the particle effect (ParticleSystem mode 101). */
    public byte sweepStep;
    /** Wave of the particle effect (ParticleSystem mode 2): phase in degrees, swing and phase step. */
    public short angle;
    public short amplitude;
    public short angleStep;
    Mover() {
        this.direction = 0;
        this.state = 0;
        this.targetY = 0;
        this.posX = 0;
        this.posY = 0;
        // Both timers start at 126, and spawn resets them to the same value.
        this.timerA = 126;
        this.timerB = 126;
    }
    /**
     * Position moves by the old velocity before acceleration is added, so the first step uses the
     * initial velocity. The fields are byte and short, so sums wrap on overflow: velX 127 plus 1
     * becomes -128.
     */
    public final void step() {
        this.posX += this.velX;
        this.posY += this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;
    }
    /**
     * Velocity, acceleration and direction are left unchanged. The target is reset to the spawn
     * row.
     */
    public final void spawn(final int x, final int y, final int type) {
        this.posX = (short) x;
        this.posY = (short) y;
        this.state = (byte) type;
        this.targetY = this.posY;
        this.timerA = 126;
        this.timerB = 126;
    }
    /**
     * The offset is relative to the current posY: posY 100 with offset -20 gives targetY 80 and
     * direction -1.
     */
    public final void setTargetOffset(final int offset) {
        this.direction = 0;
        if (offset < 0) {
            this.direction = -1;
        }
        else if (offset > 0) {
            this.direction = 1;
        }
        this.targetY = (short) (this.posY + offset);
    }
}
