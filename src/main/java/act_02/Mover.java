package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A world object that can carry an Actor2. Kind 0 is a moving or blinking platform read from
 * moverData; kind 100 is a conveyor belt read from beltData.
 */
public final class Mover extends Sprite {
	private byte imageSet;
	byte direction;
	private short pathPoints[], frameIds[], kind, blinkTimer, speedX,
			fromIndex, toIndex, radiusX, radiusY, targetIndex, angle = 0;
	short subType;
	private int centerX, centerY, startPos[] = new int[2], endPos[] = new int[2];
	boolean enabled = true, finished;
	Actor2 carried;

	///////////////////////////////////////////////////////////////////////////
	Mover(int id, int type) {
		super();
		this.kind = (short) type;
		switch (this.kind) {
		case 0:
			targetIndex = (short) id;
			short data[] = GameLoader.moverData[id];
			subType = data[1];
			switch (subType) {
			case 3:
				// From offset 8 the data holds the path as (x, y) pairs; the path needs at least
				// two points.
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
				speed = data[5];
				travel = 0;
				break;

			case 2:
				speed = data[5];
				centerX = data[3];
				centerY = data[4];
				radiusX = data[8];
				radiusY = data[9];
				break;
			case 11:
				blinkTimer = 0;
				break;

			case 20:
				animSet = 1;
				break;
			}
			x = data[3];
			y = data[4];
			finished = data[6] != 0;
			group = 0;
			animSet = (byte) data[0];
			carried = null;
			active = true;
			break;
		case 100:
			data = GameLoader.beltData[id];
			x = data[0];
			y = data[1];
			width = data[2];
			// The height is one taller than the data value, and getBounds starts one pixel higher,
			// so a rider standing on the top edge still counts.
			height = (short) (data[3] + 1);
			direction = (byte) data[4];
			speedX = data[5];
			frameIds = new short[data.length - 6];
			System.arraycopy(data, 6, frameIds, 0, frameIds.length);
			imageSet = (byte) id;
			group = 8;
			break;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	final int[] getBounds() {
		switch (kind) {
		case 0:
			if (!enabled)
				return null;
			return super.getBounds();
		case 100:
			return new int[] { x, y - 1, width, height };
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	final void move() {

		if (finished)
			return;
		int off = x, ooo = y;
		switch (kind) {
		case 0:
			int ID;
			switch (subType) {
			case 2:
				// Ellipse motion: angleTable values are scaled by 64, so >> 6 turns them into
				// pixels; the +10 offset in a 40-entry table gives the matching second component,
				// a quarter turn apart.
				x = (centerX + ((radiusX / 2) * GameLoader.angleTable[angle] >> 6));
				y = (centerY + (((radiusY / 2) * GameLoader.angleTable[(angle + 10) % 40]) >> 6));
				angle++;
				if (angle > GameLoader.angleTable.length - 1)
					angle = 0;

				break;
				
			case 3:
				// Levels 1, 23, 18 and 20 deactivate sprites of set 21 once they reach set
				// coordinates.
				if (canvas.levelNo == 1 || canvas.levelNo == 23) {
					for (int i = 0; i < canvas.sprites.length; i++) {
						if (canvas.sprites[i].animSet == 21) {
							if (canvas.sprites[i].x <= -50) {
								canvas.sprites[i].active = false;
							}
						}
					}
				} else if (canvas.levelNo == 18) {
					for (int i = 0; i < canvas.sprites.length; i++) {
						if (canvas.sprites[i].animSet == 21) {
							if (canvas.sprites[i].y <= -50
									&& canvas.sprites[i].x <= 300) {
								canvas.sprites[i].active = false;
							}
						}
					}
				} else if (canvas.levelNo == 20) {
					for (int i = 0; i < canvas.sprites.length; i++) {
						if (canvas.sprites[i].animSet == 21) {
							if (canvas.sprites[i].x >= 943
									&& canvas.sprites[i].x <= 949) {
								canvas.sprites[i].active = false;
							}
						}
					}
				}
				travel += speed;
				x = (startPos[0] + ((travel * GameLoader.angleTable[angle]) >> 6));
				y = (startPos[1] + (((travel * GameLoader.angleTable[(angle + 10) % 40]) >> 6)));
				boolean reach;
				// Each group of 10 angle sectors is one quadrant of direction; the segment has
				// ended once x or y goes past the end point in that quadrant's direction.
				if ((angle >= 0) && (angle < 10)) {
					reach = (((x > endPos[0]) || (y < endPos[1])));
				} // 0-9
				else if ((angle >= 10) && (angle < 20)) {
					reach = (((x < endPos[0]) || (y < endPos[1])));
					// 10-19
				} else if ((angle >= 20) && (angle < 30)) {
					reach = (((x < endPos[0]) || (y > endPos[1])));
				} // 20-29

				else if ((angle >= 30) && (angle < 40)) {
					reach = (((x > endPos[0]) || (y > endPos[1])));
				} // 30-39
				else {
					reach = false;
				}
				if (reach) {
					x = endPos[0];
					y = endPos[1];
					fromIndex = toIndex;
					// After the last point the path wraps back to point 0, so the route loops.
					toIndex = (short) ((toIndex >= (pathPoints.length / 2 - 1)) ? 0
							: (toIndex + 1));
					angle = (short) GameLoader
					.angleSector((pathPoints[(toIndex << 1)] - pathPoints[(fromIndex << 1)]),
							(pathPoints[(toIndex << 1) + 1] - pathPoints[(fromIndex << 1) + 1]));
					startPos[0] = endPos[0];
					startPos[1] = endPos[1];
					endPos[0] = pathPoints[(toIndex << 1)];
					endPos[1] = pathPoints[(toIndex << 1) + 1];
					travel = 0;
				}
				break;

			case 11:
				ID = targetIndex;
				// Blinking platform: once ridden it flickers every 2 ticks and is disabled at 10;
				// about 25 ticks later it comes back.
				if (canvas.sprites[ID].active) {
					if (canvas.sprites[ID].enabled) {
						if ((carried != null) && (canvas.sprites[ID].blinkTimer == 0))
							canvas.sprites[ID].blinkTimer = 1;
						if (canvas.sprites[ID].blinkTimer != 0) {
							canvas.sprites[ID].blinkTimer++;
							if (canvas.sprites[ID].blinkTimer / 2 % 2 == 0)
								canvas.sprites[ID].visible = true;
							else
								canvas.sprites[ID].visible = false;
						}
						if (canvas.sprites[ID].blinkTimer >= 10) {
							canvas.sprites[ID].blinkTimer = 0;
							canvas.sprites[ID].enabled = false;
							canvas.sprites[ID].visible = false;
						}
					} else {
						
						canvas.sprites[ID].blinkTimer++;
						
						if (canvas.sprites[ID].blinkTimer >= 25) {
							canvas.sprites[ID].blinkTimer = 0;
							canvas.sprites[ID].enabled = true;
							canvas.sprites[ID].visible = true;
						}
					}
				}
				break;
			}
			// The rider moves by the same change as the platform this tick, so it stays on top.
			if (carried != null) {
				carried.translate(x - off, y - ooo);
			}
			break;
			
		case 100:
			if (carried != null) {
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
			
			tickFrame();
			if (visible) {
				short[] frameDef = GameLoader.moverFrames[group][frameIndex];

				for (int i = 0; i < (frameDef.length / 4); i++) {

					short aaa[] = GameLoader.moverClips[group][Math.abs(frameDef[(i << 2) + 1])-1];
					int drawx = x + frameDef[(i << 2) + 2] - canvas.cameraX;
					int drawy = y + frameDef[(i << 2) + 3] - canvas.cameraY;
					byte b1 = flipFlags(frameDef[(i << 2)],frameDef[(i << 2) + 1]);
					Image img;
					if ((img = canvas.spriteImages[Math.abs(frameDef[(i << 2)])]) == null) {
		                return;
		            } else {
						GameLoader.drawClip(g, aaa, drawx, drawy, b1, img);
					}
				}
			}
			
			frameCounter++;
			break;

		case 100:
			for (int i = 0; i < frameIds.length; i++) {
				// Belt animation loops through counter values 0, 1 and 2.
				frameCounter = (frameCounter >= 2) ? 0 : frameCounter;
				frameIndex = beltFrame(frameIds[i], frameCounter);
				int drawX = GameLoader.beltCells[imageSet][(i << 1)];
				int drawY = GameLoader.beltCells[imageSet][(i << 1) + 1];
				// Cell id 5 is drawn 80 pixels wide for culling; the others are 16.
				int drawWidth = (frameIds[i] == 5) ? 80 : 16;
				int drawHeight = 16;
				if (Sprite.overlapsView(drawX, drawY, drawWidth, drawHeight,
						canvas.cameraX, canvas.cameraY, 240, 320)) {
					short[] frameDef = GameLoader.moverFrames[group][frameIndex];
					for (int i2 = 0; i2 < (frameDef.length / 4); i2++) {
						short aaa[] = GameLoader.moverClips[group][Math.abs(frameDef[(i2 << 2) + 1]) - 1];
						int aaa1 = drawX + frameDef[(i2 << 2) + 2] - canvas.cameraX;
						int aaa2 = drawY + frameDef[(i2 << 2) + 3] - canvas.cameraY;
						byte b1 = flipFlags(frameDef[(i2 << 2)], frameDef[(i2 << 2) + 1]);
						Image img;
						if ((img = canvas.spriteImages[Math.abs(frameDef[(i2 << 2)])]) != null) {
							
							GameLoader.drawClip(g, aaa, aaa1, aaa2, b1, img);
							
						}else {
							System.out.println("TRANS.STRAP PIC NOT EXIST picId = "
									+ frameDef[(i2 << 2)]+" SP = "+(canvas.levelNo+1));
		                    
	                    }
					}
				}
			}
			frameCounter++;
			break;
		}
	}

	/** Animation frame for a belt cell id at the given counter; 0 for ids not in the table. */
	private byte beltFrame(short id, byte counter) {
		byte[] ids = { 20, 5, 1, 10 };
		for (int i = 0; i < ids.length; i++) {
			if (id == ids[i]) {
				return GameLoader.beltFrames[group][4 * direction + i][counter];
			}
		}
		return 0;
	}
	
}
