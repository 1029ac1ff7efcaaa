package unnamed;

/**
 * One particle of a ParticleEmitter: position and velocity in pixels, its life in ticks, and the
 * frame it is drawn with.
 */
final class Particle {

    int x, y, vx, vy, lifeTime, holdTime, age, frame;
    boolean done;

    /**
     * The owner is not kept. Every field starts at zero and done starts false.
     */
    Particle(ParticleEmitter owner) {
    }
}
