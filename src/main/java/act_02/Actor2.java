/*
 * Holds the shared state of game actors that move over the tile map, and draws them from frame
 * tables indexed by type and action. Each tick, runStateMachine calls isReady, then calls
 * updateState only when ready, then calls applyStep with scriptStep, and then advances timer.
 * Movement works on a proposed position (nextX, nextY). tryMove checks the tiles that the
 * collision box from getCollisionBox and getEdgeTile would cover there, and on a hit it clamps
 * nextX or nextY to the tile edge. Bit 0 of facingFlags mirrors the drawn parts, the collision box
 * and the attack box.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for moving game actors that collide with the tile map and can ride a Mover; subclasses
 * supply the per-frame state machine through isReady, updateState and applyStep.
 */
public abstract class Actor2 extends Sprite {
	/**
	 * Bit 0 set selects the unmirrored layout for drawing and boxes. setFacing keeps bit 1 and
	 * replaces the other bits.
	 */
	byte facingFlags, phase, currentSlope;
	short power, life, timer, timerMax, scriptId, scriptStep;
	boolean onSlope = false, alive;
	/**
	 * The Mover this actor rides. Mover.update moves the actor through translate.
	 */
	Mover carrier = null;
	short[] command;
	int blinkCount = 0;
	byte spare;
	int variant;
	Image image = null;

	///////////////////////////////////////////////////////////////////////////
	Actor2() {
		super();
		frameStep = 0;
		alive = true;
		visible = true;
	}

	/////////////////////////////////////////////////////////////////////
	static boolean blocksSideways(int tile) {
		// Tile codes -1, -2 and 0 block sideways movement; every other code can be entered
		// horizontally.
		if (tile == -1 || tile == -2 || tile == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When falling or still (dy >= 0), codes -2, 2, 5 and -5 stop the actor. When rising, only -2
	 * and 2 do, so an upward tryMove passes through 5 and -5.
	 */
	static boolean isLandingTile(int tile, int dy) {
		if (dy >= 0) {
			if (tile == -2 || tile == 2 || tile == 5
					|| tile == -5) {
				return true;
			} else {
				return false;
			}
		} else {
			if (tile == -2 || tile == 2) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Same test as isLandingTile, except that a rising actor is stopped by code 2 alone.
	 */
	static boolean isWallTile(int tile, int dy) {
		if (dy >= 0) {
			if (tile == 2 || tile == -2 || tile == 5
					|| tile == -5) {
				return true;
			} else {
				return false;
			}
		} else {
			if (tile == 2) {
				return true;
			} else {
				return false;
			}
		}
	}

	/////////////////////////////////////////////////////////////////////
	boolean tryMove(int dir) {
		int x1, y1, x2, y2;
		int tile;
		// dir 0 checks horizontal movement and dir 1 checks vertical movement. The method returns
		// true only when a tile stopped the move and nextX or nextY was clamped. Any other dir
		// returns false.
		if (dir == 0) {
			// On a slope the horizontal wall check is skipped entirely.
			if (onSlope)
				return false;
			// w is body offset plus body width for the current action, which is the distance from
			// the anchor to the leading edge.
			int w = GameLoader.bodyOffsets[type][(action << 1) + 0] + GameLoader.bodySizes[type][(action << 1) + 0];
			if (velX > 0) {
				// Despite their names, x1 and x2 hold the tile rows of the box's top and bottom
				// edges, while y1 and y2 hold the columns to scan.
				x1 = getEdgeTile(2)[1];
				x2 = getEdgeTile(3)[1];
				y1 = GameCanvas.tileCoordX(nextX + w);// right
				y2 = GameCanvas.tileCoordX(posX);
				// Below 8 per step, only the destination column is scanned. Faster moves scan
				// every column from the current position to the destination.
				if (velX < 8) {
					y2 = y1;
				}
				for (int col = y2; col <= y1; col++) {
					for (int i = x1; i <= x2; i++) {
						// In this direction tile -5 also blocks, although blocksSideways does not
						// list it.
						if (blocksSideways(tile = canvas.tileAt(col, i))
								|| tile == -5) {
							// Places the leading edge on the blocking column's first pixel. With
							// col 5 and w 12, nextX becomes 80 - 12 = 68.
							nextX = (col << 4) - w;
							return true;
						}
					}
				}
				return false;
			} else if (velX < 0) {
				x1 = getEdgeTile(0)[1];
				x2 = getEdgeTile(1)[1];
				y1 = GameCanvas.tileCoordX(nextX - w);// left

				y2 = GameCanvas.tileCoordX(posX);
				if (velX > -8) {
					y2 = y1;
				}
				for (int col = y2; col >= y1; col--) {
					for (int i = x1; i <= x2; i++) {
						if (blocksSideways(tile = canvas.tileAt(col, i))) {
							// Shift binds looser than +, so this is (col + 1) * 16. With col 4 and
							// w 12, nextX becomes 80 + 12 = 92.
							nextX = (col + 1 << 4) + w;
							return true;
						}
					}
				}
				return false;
			}
		} else if (dir == 1) {
			if (velY >= 0) {

				// When falling, only the column under the anchor (nextX, nextY) is scanned. The
				// scan starts one row higher at velY >= 16 and ends one row lower at velY >= 21.
				int firstRow = (y2 = (x1 = getEdgeTile(5)[1]));

				if (velY >= 16) {
					firstRow = getEdgeTile(5)[1] - 1;

				}
				if (velY >= 21) {
					y2 = getEdgeTile(5)[1] + 1;

				}
				int col = getEdgeTile(5)[0];
				for (int i = firstRow; i <= y2; i++) {
					tile = canvas.tileAt(col, i);
					if (isLandingTile(tile, velY)) {
						// Every type except 0 lands. A type 0 Actor lands only while
						// Actor.dropTimer is 0; otherwise the method returns false and the actor
						// drops through. A type 0 that is not an Actor keeps scanning.
						if (type != 0) {
							nextY = i << 4;// y grows downward
							return true;
						} else if (this instanceof Actor) {
							if (Actor.dropTimer == 0) {
								nextY = i << 4;// y grows downward
								return true;
							} else {
								return false;
							}
						}

					}
				}
				return false;
			} else {
				int firstRow;
				firstRow = (y1 = (x1 = getEdgeTile(6)[1])) + 1;

				// Rising at up to 16 per step checks the head row and the one below it; faster
				// rises check one more row.
				if (velY >= -16) {

					firstRow = x1;
				}

				int col = getEdgeTile(6)[0];
				// The scan runs from the lowest row toward the head row, so the first blocking
				// tile found is the lowest one.
				for (int row = firstRow + 1; row >= y1; row--) {
					tile = canvas.tileAt(col, row);
					if (isLandingTile(tile, velY)) {
						// Puts the head just under the blocking row. With row 3 and body height
						// 24, nextY is 64 + 24 = 88.
						nextY = (row + 1 << 4) + GameLoader.bodySizes[type][(action << 1) + 1];
						// y grows downward
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////
	void draw(Graphics g) {
		drawParts(g);
		// Animation advances only while canvas.subState is 2 or 4. Other sub-states freeze
		// frameStep.
		if (Sprite.canvas.subState == 2 || Sprite.canvas.subState == 4) {
			frameStep++;
		}
	}

	void drawParts(Graphics g) {
		short[] parts = GameLoader.actorFrames[type][frameIndex];
		short[] clip = new short[4];
		int camX = canvas.camX;
		int camY = canvas.camY;
		int part = 0;
		try {
			// Each frame part takes four shorts: image id (its sign is passed to transformOf), clip
			// index (1-based, its sign also passed to transformOf), x offset and y offset.
			for (int i = 0; i < (parts.length / 4); i++) {
				part = (i << 2);
				// Clip indexes are 1-based and may be negative. An entry of -3 gives clipStart 8,
				// so actorClips[type][8..11] is read.
				int clipStart = ((Math.abs(parts[part + 1]) - 1) << 2);
				for (int j = 0; j < 4; j++) {
					clip[j] = GameLoader.actorClips[type][(clipStart + j)];
				}
				// Unmirrored, the part offset is added. Mirrored, it is subtracted along with the
				// clip width, so the part lands reflected about the anchor.
				drawX = (facingFlags & 1) == 1 ? this.posX + parts[part + 2]
						- camX
						: this.posX - parts[part + 2] - clip[2] - camX;
				drawY = this.posY + parts[part + 3] - camY;
				byte transform = Sprite.transformOf(parts[part], parts[part + 1]);
				image = Sprite.canvas.actImages[Math.abs(parts[part])];
				// Image id 0 is replaced by state. Phase 0 with variant 1 to 4 uses images 18 to
				// 21, and phase 1 uses image 5. Any other phase keeps the image chosen above.
				if (Math.abs(parts[part]) == 0) {
					switch (this.phase) {
					case 0:
						switch (this.variant) {
						case 1:
							image = Sprite.canvas.actImages[18];
							break;
						case 2:
							image = Sprite.canvas.actImages[19];
							break;
						case 3:
							image = Sprite.canvas.actImages[20];
							break;
						case 4:
							image = Sprite.canvas.actImages[21];
							break;
						default:// plain image
							image =	Sprite.canvas.actImages[Math.abs(parts[part])];
							break;
						}
						break;
					case 1:
						image = Sprite.canvas.actImages[5];

						break;
					}
				} else {
					image =Sprite.canvas.actImages[Math.abs(parts[part])];

				}
				// The onDraw hook runs for each part after drawX, drawY and image are set, and
				// before the part is drawn.
				onDraw();
				{
					if ((facingFlags & 1) == 1) {
						GameLoader.drawSpriteAt(g, clip, drawX, drawY, transform, image);
					} else {
						GameLoader.drawSpriteFlippedX(g, clip, drawX, drawY, transform,
								image);
					}
				}

			}
		} catch (Exception e) {
			// An exception stops the remaining parts of this frame, and the failing part's image
			// id is printed.
			System.out.println(" super paint = " + e + "frame_data[k] = " + parts[part]);
		}
	}

	/////////////////////////////////////////////////////////////////////
	abstract void updateState();

	abstract void applyStep(int i);

	final void runStateMachine() {
		int part = 0;
		try {
			// part records how far the call got, so the catch can report it.
			part = 1;
			boolean ready = isReady();
			part = 2;
			if (ready) {
				part = 3;
				updateState();
			}
			part = 4;
			applyStep(scriptStep);
			part = 5;
			// A timer of 0 means no timer is running. A running timer counts up on each call and
			// both fields reset once it passes timerMax. With timer 1 and timerMax 3, the reset
			// happens on the fourth call.
			if (timer == 0 || timer++ <= timerMax)
				return;
			timer = 0;
			timerMax = 0;
		} catch (Exception e) {
			System.out.println("888888888888888888888ex  = " + e + " debug = " + part);
		}

	}

	abstract boolean isReady();

	abstract void setState(byte b);

	final int[] getBounds() {

		return null;
	}

	final void translate(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	/////////////////////////////////////////////////////////////////////
	/** The body box at the next position (atNext) or at the current one. */
	final int[] getCollisionBox(boolean atNext) {
		int x = atNext ? nextX : posX;
		int y = atNext ? nextY : posY;
		int shiftTop = 0;
		byte narrowing = 0;
		int shiftX = 0;
		// Unmirrored, the box starts offset to one side of the anchor. Mirrored, it spans -(width
		// + offset) to -offset instead.
		int offsetX = (facingFlags & 1) == 1 ? GameLoader.bodyOffsets[type][(action << 1) + 0]
				: -(GameLoader.bodySizes[type][(action << 1) + 0] + GameLoader.bodyOffsets[type][(action << 1) + 0]);
		if (type == 0) {
			if (action == 4) {
				if(	frameIndex == 21){
						 shiftX=0;
				}
				// Type 0, action 4, frames 10 to 13 lower the box top by 16 pixels and make it 16
				// pixels shorter.
				if (frameIndex == 10 || frameIndex == 11
						|| frameIndex == 12|| frameIndex == 13) {
					 shiftTop = -16;
				}
			} else if (action == 5 && frameIndex == 9) {
				// The box becomes 6 narrower and is shifted by 6, +6 unmirrored and -6 mirrored.
				narrowing = 6;
				shiftX = (facingFlags & 1) == 1 ? 6 : -6;
			}
		}

		// The result is {left, top, width, height}, with the anchor y at the box bottom. With
		// height 40 and shiftTop -16, top is y - 24 and height is 24.
		int box[] = { x + offsetX + shiftX, y - GameLoader.bodySizes[type][(action << 1) + 1] - shiftTop, // top
				GameLoader.bodySizes[type][(action << 1) + 0] - narrowing,
				GameLoader.bodySizes[type][(action << 1) + 1] + shiftTop
		// height
		};
		return box;
	}

	/////////////////////////////////////////////////////////////////////
	final int[] getAttackBox() {
		// Returns null when there are no tables, when the action has no box group (-1), or when
		// the current frameStep has no box (-1). Indexing is by frameStep, not frameIndex.
		if (GameLoader.attackBoxSets == null)
			return null;
		byte anchorgroup = GameLoader.attackBoxSets[type][action];
		if (anchorgroup == -1) {
			return null;
		}
		byte w = GameLoader.attackFrameBoxes[type][anchorgroup][frameStep];
		if (w == -1)
			return null;

		int ai[] = new int[4];
		ai[0] = posX + GameLoader.attackRects[type][w][0];
		ai[1] = posY + GameLoader.attackRects[type][w][1];
		ai[2] = GameLoader.attackRects[type][w][2];
		ai[3] = GameLoader.attackRects[type][w][3];
		if ((facingFlags & 1) == 0) {
			// Mirrored boxes are reflected about posX, so the right edge sits at posX minus the x
			// offset.
			ai[0] = posX - GameLoader.attackRects[type][w][0] - ai[2];
		}
		return ai;
	}

	/////////////////////////////////////////////////////////////////////
	/**
	 * Returns the tile coordinates of a reference point: 0 top-left, 1
	 * bottom-left, 2 top-right, 3 bottom-right of the collision box; 4-7 are
	 * points relative to the anchor.
	 */
	final int[] getEdgeTile(int i) {
		// Every case uses the proposed position (nextX, nextY), not posX or posY.
		int ai[] = getCollisionBox(true);
		int x1 = 0, y1 = 0;
		switch (i) {
		case 4:

			x1 = nextX;
			y1 = nextY - GameLoader.bodySizes[type][(action << 1) + 1] - 16;
			break;
		case 5:
			x1 = nextX;
			y1 = nextY;
			break;
		case 6:
			x1 = nextX;
			y1 = nextY - GameLoader.bodySizes[type][(action << 1) + 1];
			break;
		case 7:
			x1 = nextX;
			y1 = nextY - 16;
			break;
		case 0:
			x1 = ai[0];
			y1 = ai[1];
			break;
		case 1:
			x1 = ai[0];
			y1 = (ai[1] + ai[3]) - 1;
			break;
		case 2:
			x1 = ai[0] + ai[2];
			y1 = ai[1];
			break;
		case 3:
			x1 = ai[0] + ai[2];
			y1 = (ai[1] + ai[3]) - 1;
			break;
		default:
			break;
		}
		// An index outside 0 to 7 leaves both coordinates 0.
		int ai1[] = { GameCanvas.tileCoordX(x1), GameCanvas.tileCoordY(y1) };

		return ai1;
	}

	final boolean hasCarrier() {
		return carrier != null;
	}

	/**
	 * Bit 1 of facingFlags is kept; the low bits come from facing. The camera follows a change of
	 * the player's facing.
	 */
	final void setFacing(byte facing) {
		facingFlags = (byte) ((facingFlags & 2) | facing);
		if (this.equals(Sprite.canvas.player))
			Sprite.canvas.mirrorCamera();
	}

	/**
	 * Returns the magnitude of val1, signed by facing. Both 5 and -5 give 5 unmirrored and -5
	 * mirrored.
	 */
	final int applyFacing(int val1) {
		int applyNumber = Math.abs(val1);
		return (facingFlags & 1) == 1 ? applyNumber : -applyNumber;
	}

}
