/*
 * Runs a fixed array of particles: addParticle fills slots, update moves each live particle once
 * per tick, and draw paints it shifted by the view offset. Once a pass finds every slot done,
 * update sets finished, and after that update and draw skip all particles. Every slot up to
 * maxCount must be filled first, since both methods read each slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-size pool of particles that move with constant acceleration and are drawn from a shared
 * frame array offset by the GameCanvas.viewOffsetX/viewOffsetY pair.
 */
public final class ParticleEmitter {

    public int accelX;
    public int accelY;
    private Particle[] particles;
    private int finishedCount;
    public boolean finished;
    private Image[] frames;
    /**
     * The constructor sets this to 1, so draw uses each particle's stored frame; 0 would draw only
     * the first image and 2 would step the frame on every draw.
     */
    private byte drawMode = 0;
    private int holdTime;

    public ParticleEmitter(Image[] imgs, int maxCount, int life) {
        this.frames = new Image[imgs.length];
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                if (imgs[i] != null) {
                    this.frames[i] = imgs[i];
                }
            }
        }
        drawMode = 1;
        particles = new Particle[maxCount];
        holdTime = life;
    }


    public final void addParticle(int idx, int x, int y, int vx, int vy, int life) {
        particles[idx] = new Particle(this);
        // With viewOffsetX at -50, an x of 10 is stored as 60 and drawn at 60 - 50 = 10 while the
        // offset stays the same.
        particles[idx].x = x + Math.abs(GameCanvas.viewOffsetX);
        particles[idx].y = y + Math.abs(GameCanvas.viewOffsetY);
        particles[idx].vx = vx;
        particles[idx].vy = vy;
        particles[idx].lifeTime = life;
        particles[idx].holdTime = holdTime;
        // Spreads the images over the slots: with three images, slot 4 starts on frame 1, and an
        // empty image array makes this modulo throw.
        particles[idx].frame = idx % this.frames.length;
    }

    public final void update() {
        if (finished) {
            return;
        }
        finishedCount = 0;
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].done) {
                // Position moves by the old velocity before acceleration is added, so vx 2 with
                // accelX 1 moves 2 and then 3.
                particles[i].x = particles[i].x + particles[i].vx;
                particles[i].y = particles[i].y + particles[i].vy;
                particles[i].vx += accelX;
                particles[i].vy += accelY;
                particles[i].age++;
                // A lifeTime of 3 gives four moves, since the particle is marked done only when
                // age reaches 4.
                if (particles[i].age > particles[i].lifeTime) {
                    particles[i].done = true;
                }
            } else {
                // Counts the done particles of this tick; finished once all of them are done.
                finishedCount++;
                // A particle marked done in this pass is counted only on the next pass, so
                // finished comes one tick after the last particle stops.
                if (finishedCount >= particles.length) {
                    finished = true;
                    if (particles[i].holdTime > 0) {
                        particles[i].holdTime--;
                    }
                }
            }
        }
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        if (finished) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].done && frames != null) {
                if (drawMode == 0) {
                    if (frames[0] != null) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the stored position is the
                        // image's top-left corner.
                        g.drawImage(frames[0], particles[i].x + GameCanvas.viewOffsetX, particles[i].y + GameCanvas.viewOffsetY, 20);
                    }
                } else {
                    if (drawMode == 2) {
                        particles[i].frame = (particles[i].frame + 1) % this.frames.length;
                    }
                    if (frames[particles[i].frame] != null) {
                        g.drawImage(frames[particles[i].frame], particles[i].x + GameCanvas.viewOffsetX, particles[i].y + GameCanvas.viewOffsetY, 20);
                    }
                }
            }
        }
    }
}
