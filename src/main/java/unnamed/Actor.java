/*
 * Holds one on-screen character: its position, facing, hit box and animation state, with frames
 * looked up by type index in GameCanvas tables. Movement, attack and idle calls set an action
 * code, step the Animation, and copy its currentFrame back into frame. While GameCanvas.gameOver
 * is set, type 0 steps only on every third call, using actionTimer as the counter. Animations of
 * types above 1 are shared through imageCache.
 */
package unnamed;

public final class Actor {

	Animation animation;
	String name;
	byte facing;
	int speed, x, y, centerX, centerY, hitWidth, typeId;
	byte frame;
	boolean active;
	byte action;
	boolean moved, dead, stunned;
	String displayName;
	int actionTimer;

	public Actor(int type) {
		this.typeId = type;
		// Index typeId must be valid for actorNames, actorAnimations and actorImages alike.
		this.displayName = GameCanvas.actorNames[typeId];
		loadAnimation();
		this.speed = 5;
		this.active = true;
	}

	final void loadAnimation() {
		String key = GameCanvas.actorAnimations[typeId];
		if (GameCanvas.imageCache.containsKey(key)) {
			animation = (Animation) GameCanvas.imageCache.get(key);
			return;
		}
		// The image entry may hold several names joined by ';'. When splitString returns null, the
		// whole entry is used as the only frame name.
		String[] parts = Util.splitString(GameCanvas.actorImages[typeId], ';');
		if (parts == null) {
			parts = new String[1];
			parts[0] = GameCanvas.actorImages[typeId];
		}
		animation = GameCanvas.loadFrames(key, parts);
		// Only animations of types above 1 are stored in imageCache, so types 0 and 1 load their
		// frames again on each construction.
		if (typeId > 1)
			GameCanvas.imageCache.put(key, animation);
	}

	/**
	 * Releasing also resets action, frame and timer, so a reloaded animation starts from frame
	 * zero.
	 */
	final void releaseAnimation() {
		if (animation != null) {
			animation.release();
			animation = null;
		}
		action = 0;
		frame = 0;
		actionTimer = 0;
	}

	/**
	 * The bounds are strict, so a point on the left or top edge, or at exactly x plus width,
	 * counts as outside. An active actor needs a loaded animation.
	 */
	final boolean containsPoint(int px, int py) {
		if (!active)
			return false;
		if (px > x && py > y
				&& px < x + animation.width
				&& py < y + animation.height) {
			return true;
		}
		return false;
	}

	/**
	 * Directions 0 to 3 move up, down, left and right in screen coordinates, one speed step each
	 * (5 by default). Any other value only sets moved.
	 */
	final void move(int dir) {
		moved = true;
		switch (dir) {
		case 0:
			y -= speed;
			break;
		case 1:
			y += speed;
			break;
		case 2:
			x -= speed;
			break;
		case 3:
			x += speed;
			break;
		default:
			break;
		}
	}

	/**
	 * Indexes 0 to 3 map to actions 4 to 7. Any other index keeps the previous action but still
	 * advances the animation.
	 */
	final void attack(int index) {
		switch (index) {
		case 0:
			action = 4;
			break;
		case 1:
			action = 5;
			break;
		case 2:
			action = 6;
			break;
		case 3:
			action = 7;
			break;
		default:
			break;
		}
		if (GameCanvas.gameOver && typeId == 0) {
			if (actionTimer < 2) {
				actionTimer++;
				return;
			}
			actionTimer = 0;
			animation.advance(action, frame);
			frame = animation.currentFrame;
		} else {
			animation.advance(action, frame);
			frame = animation.currentFrame;
		}
	}

	final void act(int index) {
		switch (index) {
		case 0:
			action = 0;
			break;
		case 1:
			action = 1;
			break;
		case 2:
			action = 2;
			break;
		case 3:
			action = 3;
			break;
		default:
			break;
		}
		// For types 0 to 2, actions 0 to 3 advance the animation. Actions 8 and 9, which can be
		// set elsewhere such as through setFacing, wait three calls and then set stunned and
		// ScriptRunner.state to 3, only once until stunned is cleared.
		if (typeId < 3) {
			switch (action) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (typeId == 0 && GameCanvas.gameOver) {
					if (actionTimer < 2) {
						actionTimer++;
						return;
					}
					actionTimer = 0;
					animation.advance(action, frame);
					frame = animation.currentFrame;
				} else {
					animation.advance(action, frame);
					frame = animation.currentFrame;
				}
				return;
			case 4:
			case 5:
			case 6:
			default:
				break;
			case 7:
				break;
			case 8:
			case 9:
				if (!stunned) {
					if (actionTimer < 2) {
						actionTimer++;
						return;
					}
					actionTimer = 0;
					stunned = true;
					unnamed.ScriptRunner.state = 3;
				}
				break;
			}
		} else if (typeId > 29 && typeId < 34 && action == 0) {
			if (actionTimer < 2) {
				actionTimer++;
				return;
			}
			actionTimer = 0;
			// Types 30 to 33 cycle frame 0,1,2,3,0 while idle, stepping every third call.
			if (frame == 3)
				frame = 0;
			else
				frame++;
		} else
			frame = 0;
	}

	/**
	 * Turns to the opposite direction: 0 and 1 swap, and 2 and 3 swap. An index outside 0 to 3
	 * turns to 0. The idle action for the new facing is then played.
	 */
	final void turn(int index) {
		int turned = 0;
		switch (index) {
		case 0:
			turned = 1;
			break;
		case 1:
			turned = 0;
			break;
		case 2:
			turned = 3;
			break;
		case 3:
			turned = 2;
			break;
		default:
			break;
		}
		setFacing(turned);
		act(turned);
	}

	/**
	 * Values below 4 are facings. A larger value is stored as the action instead and restarts at
	 * frame 0, leaving facing unchanged.
	 */
	final void setFacing(int value) {
		if (value < 4) {
			facing = (byte) value;
			return;
		}
		action = (byte) value;
		frame = 0;
	}
}
