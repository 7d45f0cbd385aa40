/*
 * Builds platforms and conveyor belts from level tables, and moves any Actor2 riding them. The
 * constructor reads one row of platformData (kind 0) or beltData (kind 100) and caches path, orbit
 * or cell data. update computes the platform's new position for its subType and passes the
 * movement to carried.translate; on a belt it pushes the rider by speedX instead. Blinking
 * platforms (subType 11) use blinkTimer on canvas.platforms[targetIndex] to disable and re-enable.
 * draw renders from spriteFrames, and for belts it animates every cell with a counter cycling 0 to
 * 2.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A world object that can carry an Actor2. Kind 0 is a moving or blinking platform read from
 * platformData; kind 100 is a conveyor belt read from beltData.
 */
public final class Mover extends Sprite {
	private byte beltIndex;
	byte direction;
	private short pathPoints[], cellIds[], kind, blinkTimer, speedX,
			fromIndex, toIndex, radiusX, radiusY, targetIndex, angle = 0;
	short subType;
	/**
	 * startPos and endPos are the pixel endpoints of the current path segment for subType 3.
	 */
	private int centerX, centerY, startPos[] = new int[2], endPos[] = new int[2];
	boolean enabled = true, stopped;
	Actor2 carried;

	///////////////////////////////////////////////////////////////////////////
	Mover(int id, int type) {
		super();
		this.kind = (short) type;
		switch (this.kind) {
		case 0:
			// The subType 11 branch of update acts on canvas.platforms at this index.
			targetIndex = (short) id;
			short data[] = GameLoader.platformData[id];
			subType = data[1];
			switch (subType) {
			case 3:
				// Path points follow index 8 as x,y pairs. Travel starts on the segment from point
				// 0 to point 1, and angle holds that segment's direction sector.
				pathPoints = new short[data.length - 8];
				System.arraycopy(data, 8, pathPoints, 0, pathPoints.length);
				fromIndex = 0;
				toIndex = (short) (fromIndex + 1);
				angle = (short) GameLoader
						.angleSector((pathPoints[(toIndex << 1)] - pathPoints[(fromIndex << 1)]),
								(pathPoints[(toIndex << 1) + 1] - pathPoints[(fromIndex << 1) + 1]));
				startPos[0] = pathPoints[(fromIndex << 1)];
				startPos[1] = pathPoints[(fromIndex << 1) + 1];
				endPos[0] = pathPoints[(toIndex << 1)];
				endPos[1] = pathPoints[(toIndex << 1) + 1];
				// velX is the speed per tick. velY is reused as the distance travelled along the
				// segment, starting at 0.
				velX = data[5];
				velY = 0;
				break;

			case 2:
				velX = data[5];
				centerX = data[3];
				centerY = data[4];
				// Orbit center comes from data[3] and data[4]. update uses half of each radius.
				radiusX = data[8];
				radiusY = data[9];
				break;
			case 11:
				blinkTimer = 0;
				break;

			case 20:
				action = 1;
				break;
			}
			posX = data[3];
			posY = data[4];
			stopped = data[6] != 0;
			this.type = 0;
			// action comes from data[0], except that subType 20 is forced to 1.
			action = subType == 20 ? 1 : (byte) data[0];
			carried = null;
			alive = true;
			break;
		case 100:
			data = GameLoader.beltData[id];
			posX = data[0];
			posY = data[1];
			width = data[2];
			// The bounds are one pixel taller than data[3], and getBounds starts them at posY - 1.
			height = (short) (data[3] + 1);
			direction = (byte) data[4];
			speedX = data[5];
			// Belt cell ids follow index 6, one per drawn cell, in the same order as the pairs in
			// beltCells.
			cellIds = new short[data.length - 6];
			System.arraycopy(data, 6, cellIds, 0, cellIds.length);
			beltIndex = (byte) id;
			this.type = 8;
			break;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	final int[] getBounds() {
		switch (kind) {
		case 0:
			// A disabled blinking platform reports no bounds.
			if (!enabled)
				return null;
			return super.getBounds();
		case 100:
			return new int[] { posX, posY - 1, width, height };
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	final void update() {

		// A stopped mover neither moves, blinks nor carries its rider.
		if (stopped)
			return;
		// The old position is kept so that the rider can be moved by the same delta.
		int oldX = posX, oldY = posY;
		switch (kind) {
		case 0:
			int ID;
			switch (subType) {
			case 2:
				// The x and y offsets come from angleTable, with y reading the entry 10 ahead, and
				// >> 6 divides by 64. With radiusX 64 and a table value of 64, the x offset is 32
				// * 64 >> 6 = 32.
				posX = (centerX + ((radiusX / 2) * GameLoader.angleTable[angle] >> 6));
				posY = (centerY + (((radiusY / 2) * GameLoader.angleTable[(angle + 10) % GameLoader.angleTable.length]) >> 6));
				angle++;
				if (angle > GameLoader.angleTable.length - 1)
					angle = 0;

				break;
				
			case 3:
				if (canvas.levelId == 1 || canvas.levelId == 23) {
					// On these levels, any platform with action 21 past the given coordinates is
					// removed.
					for (int i = 0; i < canvas.platforms.length; i++) {
						if (canvas.platforms[i].action == 21) {
							if (canvas.platforms[i].posX <= -50) {
								canvas.platforms[i].alive = false;
							}
						}
					}
				} else if (canvas.levelId == 18) {
					for (int i = 0; i < canvas.platforms.length; i++) {
						if (canvas.platforms[i].action == 21) {
							if (canvas.platforms[i].posY <= -50
									&& canvas.platforms[i].posX <= 300) {
								canvas.platforms[i].alive = false;
							}
						}
					}
				} else if (canvas.levelId == 20) {
					for (int i = 0; i < canvas.platforms.length; i++) {
						if (canvas.platforms[i].action == 21) {
							if (canvas.platforms[i].posX >= 943
									&& canvas.platforms[i].posX <= 949) {
								canvas.platforms[i].alive = false;
							}
						}
					}
				}
				// Advances the distance along the segment, then projects it from startPos using
				// the segment's angle.
				velY += velX;
				posX = (startPos[0] + ((velY * GameLoader.angleTable[angle]) >> 6));
				posY = (startPos[1] + (((velY * GameLoader.angleTable[(angle + 10) % GameLoader.angleTable.length]) >> 6)));
				boolean reach;
				// The angle sector decides which overshoot test ends the segment. Any angle
				// outside 0 to 39 leaves reach false.
				if ((angle >= 0) && (angle < 10)) {
					reach = (((posX > endPos[0]) || (posY < endPos[1])));
				} // 0-9
				else if ((angle >= 10) && (angle < 20)) {
					reach = (((posX < endPos[0]) || (posY < endPos[1])));
					// 10-19
				} else if ((angle >= 20) && (angle < 30)) {
					reach = (((posX < endPos[0]) || (posY > endPos[1])));
				} // 20-29

				else if ((angle >= 30) && (angle < 40)) {
					reach = (((posX > endPos[0]) || (posY > endPos[1])));
				} // 30-39
				else {
					reach = false;
				}
				if (reach) {
					// Snaps to the end point and starts the next segment, wrapping after the last
					// point. With 4 points, toIndex goes from 3 back to 0.
					posX = endPos[0];
					posY = endPos[1];
					fromIndex = toIndex;
					toIndex = (short) ((toIndex >= (pathPoints.length / 2 - 1)) ? 0
							: (toIndex + 1));
					angle = (short) GameLoader
					.angleSector((pathPoints[(toIndex << 1)] - pathPoints[(fromIndex << 1)]),
							(pathPoints[(toIndex << 1) + 1] - pathPoints[(fromIndex << 1) + 1]));
					startPos[0] = endPos[0];
					startPos[1] = endPos[1];
					endPos[0] = pathPoints[(toIndex << 1)];
					endPos[1] = pathPoints[(toIndex << 1) + 1];
					velY = 0;
				}
				break;

			case 11:
				ID = targetIndex;
				if (canvas.platforms[ID].alive) {
					if (canvas.platforms[ID].enabled) {
						// Blinking starts when something is riding and the timer is idle.
						if ((carried != null) && (canvas.platforms[ID].blinkTimer == 0))
							canvas.platforms[ID].blinkTimer = 1;
						if (canvas.platforms[ID].blinkTimer != 0) {
							canvas.platforms[ID].blinkTimer++;
							// As the timer counts 2 to 9, the platform is hidden on 2 and 3, shown
							// on 4 and 5, hidden on 6 and 7, and shown on 8 and 9. At 10 it is
							// disabled.
							if (canvas.platforms[ID].blinkTimer / 2 % 2 == 0)
								canvas.platforms[ID].visible = true;
							else
								canvas.platforms[ID].visible = false;
						}
						if (canvas.platforms[ID].blinkTimer >= 10) {
							canvas.platforms[ID].blinkTimer = 0;
							canvas.platforms[ID].enabled = false;
							canvas.platforms[ID].visible = false;
						}
					} else {
						
						// While disabled, the timer counts to 25 and then the platform is
						// restored.
						canvas.platforms[ID].blinkTimer++;
						
						if (canvas.platforms[ID].blinkTimer >= 25) {
							canvas.platforms[ID].blinkTimer = 0;
							canvas.platforms[ID].enabled = true;
							canvas.platforms[ID].visible = true;
						}
					}
				}
				break;
			}
			if (carried != null) {
				// The rider moves by the platform's own delta, so it stays at the same spot on it.
				carried.translate(posX - oldX, posY - oldY);
			}
			break;
			
		case 100:
			if (carried != null) {
				// Direction 0 pushes by -speedX and direction 1 by +speedX. Other directions do
				// not push.
				switch (direction) {
				case 0:
					carried.translate(-speedX, 0);
					break;
				case 1:
					carried.translate(speedX, 0);
					break;
				}
			}
			break;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	final void draw(Graphics g) {
		switch (kind) {

		case 0:
			
			// selectFrame runs before the visibility test, so the animation continues while the
			// platform is hidden.
			selectFrame();
			if (visible) {
				short[] frameDef = GameLoader.spriteFrames[type][frameIndex];

				for (int i = 0; i < (frameDef.length / 4); i++) {

					short clip[] = GameLoader.spriteClips[type][Math.abs(frameDef[(i << 2) + 1])-1];
					int screenX = posX + frameDef[(i << 2) + 2] - canvas.camX;
					int screenY = posY + frameDef[(i << 2) + 3] - canvas.camY;
					byte transform = transformOf(frameDef[(i << 2)],frameDef[(i << 2) + 1]);
					Image img;
					// A missing image returns from draw before frameStep++, so the animation also
					// pauses.
					if ((img = canvas.spriteImages[Math.abs(frameDef[(i << 2)])]) == null) {
		                return;
		            } else {
						GameLoader.drawSpriteAt(g, clip, screenX, screenY, transform, img);
					}
				}
			}
			
			frameStep++;
			break;

		case 100:
			for (int i = 0; i < cellIds.length; i++) {
				// Keeps the counter at 0 to 2 before it indexes the belt sequences.
				frameStep = (frameStep > 2) ? 0 : frameStep;
				frameIndex = beltFrame(cellIds[i], frameStep);
				int drawX = GameLoader.beltCells[beltIndex][(i << 1)];
				int drawY = GameLoader.beltCells[beltIndex][(i << 1) + 1];
				// Cell id 5 is culled as 80 pixels wide. Every other cell is culled as 16.
				int drawWidth = (cellIds[i] == 5) ? 80 : 16;
				int drawHeight = 16;
				// Cells are culled against a 240 by 320 view at the camera position.
				if (Sprite.inView(drawX, drawY, drawWidth, drawHeight,
						canvas.camX, canvas.camY, 240, 320)) {
					short[] frameDef = GameLoader.spriteFrames[type][frameIndex];
					for (int i2 = 0; i2 < (frameDef.length / 4); i2++) {
						short clip[] = GameLoader.spriteClips[type][Math.abs(frameDef[(i2 << 2) + 1]) - 1];
						int screenX = drawX + frameDef[(i2 << 2) + 2] - canvas.camX;
						int screenY = drawY + frameDef[(i2 << 2) + 3] - canvas.camY;
						byte transform = transformOf(frameDef[(i2 << 2)], frameDef[(i2 << 2) + 1]);
						Image img;
						if ((img = canvas.spriteImages[Math.abs(frameDef[(i2 << 2)])]) != null) {
							
							GameLoader.drawSpriteAt(g, clip, screenX, screenY, transform, img);
							
						}else {
							System.out.println("TRANS.STRAP PIC NOT EXIST picId = "
									+ frameDef[(i2 << 2)]+" SP = "+(canvas.levelId+1));
		                    
	                    }
					}
				}
			}
			frameStep++;
			break;
		}
	}

	/** Animation frame for a belt cell id at the given counter; 0 for ids not in the table. */
	private byte beltFrame(short id, byte counter) {
		// The sequence row is 4 * direction plus the id's position in this table, so id 5 with
		// direction 1 reads row 5.
		byte[] ids = { 20, 5, 1, 10 };
		for (int i = 0; i < ids.length; i++) {
			if (id == ids[i]) {
				return GameLoader.spriteSequences[type][4 * direction + i][counter];
			}
		}
		return 0;
	}
	
}
