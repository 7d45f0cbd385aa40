package act_02;

/**
 * The level's fighters: mode 2 from the level's boss table (SpData section 2), mode 1 the level
 * bosses (PersonData section 6, column 6 = level). A data row is {x, y, type group, life, speed,
 * damage}. Each frame the fighter turns to the hero, walks up to it and strikes with its attack
 * box; hits make it blink. A mode-2 fighter is knocked back by every hit (state 10, or 13 and 11
 * for the charge), a mode-1 boss is not, but counters each hit with a boomerang (state 12). At
 * life 0 it explodes (state 14) and leaves.
 */
final class Boss extends Actor2 {
	/** The x the hero's lunge (Actor state 9) stops short of: the nearest fighter's. */
	static int nearestX;
	private static Boss nearest;
	boolean dying;
	boolean counterPending;
	private int speed;

	/** Frames of invulnerable blinking after a hit: one hit a swing. */
	private static final int BLINK = 8;
	/** How far (px) a fighter sees the hero and walks to it. */
	private static final int SIGHT = 240;
	/** Frame (timer) of the attack on which the attack box hurts the hero; the wind-up before it. */
	private static final int STRIKE = 7;
	/** Frame (timer) of the counter on which the boomerang leaves, and its speed. */
	private static final int THROW = 4, SHOT_SPEED = 8;

	Boss(int mode, int index) {
		// Mode 1 reads its row from bossSpawns, any other mode from fighterData; index must lie
		// inside that table.
		this(mode, mode == 1 ? GameLoader.bossSpawns[index] : GameLoader.fighterData[index]);
	}

	Boss(short[][] table, int index) {
		this(2, table[index]);
	}

	private Boss(int mode, short[] row) {
		phase = (byte) mode;
		posX = nextX = row[0];
		posY = nextY = row[1];
		type = row[2];
		// As on Actor: life, and power (the damage of a strike).
		life = row[3];
		speed = row[4];
		power = row[5];
		((Sprite) this).alive = true;
		// A new fighter drops the previous choice, so a fighter left from an earlier level is
		// never the one the lunge stops at. update picks again from the next frame.
		nearest = null;
		turnToHero();
		setState((byte) 0);
	}

	/** A hit of the hero's attack or shot; ignored while blinking or dying. */
	void takeDamage(int amount) {
		if (dying || blinkCount != 0) {
			return;
		}
		life -= amount;
		blinkCount = 1;
		Effect.spawnSpark(posX, posY - 24, 1, 13, 3, 0);
		if (life <= 0) {
			life = 0;
			setState((byte) 14);
		}
	}

	void update() {
		// A sequence that has run out starts over, so frameIndex is always read inside the array.
		if (frameStep >= frameSequence.length) {
			frameStep = 0;
		}
		frameIndex = frameSequence[frameStep];
		// It fights only while the hero is under control; scripts (subState 4) find it standing.
		if (canvas.subState == 2) {
			if (!dying) {
				takeShots();
				if (counterPending) {
					counterPending = false;
					turnToHero();
					setState((byte) 12);
				}
			}
			runStateMachine();
		}
		if (blinkCount != 0 && !dying) {
			// blinkCount starts at 1, so the fighter shows on 2, 4, 6 and 8 and hides on 3, 5 and
			// 7. At 9 the blink ends, giving 8 frames in which takeDamage ignores hits.
			visible = ++blinkCount % 2 == 0;
			if (blinkCount > BLINK) {
				blinkCount = 0;
				visible = true;
			}
		}
		move();
		if (!dying) {
			// The current nearest refreshes nearestX each frame through the nearest == this test.
			// Another fighter takes over only when it is closer in x to the hero, or the current
			// one is gone or dying.
			if (nearest == null || nearest == this || nearest.dying
					|| Math.abs(posX - canvas.player.posX) < Math.abs(nearest.posX - canvas.player.posX)) {
				nearest = this;
				nearestX = posX;
			}
		}
	}

	/** The timed states (attack, hurt, counter, dying ...) run until their timer ends. */
	boolean isReady() {
		return timer == 0;
	}

	/** Chooses the next move once the last one is over. */
	void updateState() {
		switch (action) {
		case 13:
			setState((byte) 11);
			return;
		case 14:
			leave();
			return;
		default:
			break;
		}
		Actor hero = canvas.player;
		turnToHero();
		int dx = Math.abs(hero.posX - posX);
		// A dying hero (action 14) is neither struck nor followed, and a hero more than 47 px
		// above or below is only walked to.
		if (hero.action != 14 && dx <= reach() && Math.abs(hero.posY - posY) < 48) {
			setState((byte) 8);
		} else if (hero.action != 14 && dx > reach() && dx <= SIGHT) {
			if (action != 1) {
				setState((byte) 1);
			}
			// setState clears velX, so the walking speed is set again on every frame.
			velX = applyFacing(speed);
		} else if (action != 0) {
			setState((byte) 0);
		}
	}

	/** The frame's part of the current move: the strike, the throw, the dying blink. */
	void applyStep(int state) {
		switch (state) {
		case 8:
			// As with every other harm (Actor.advanceFrame), a hero still blinking from a hit is
			// spared.
			if (timer == STRIKE && canvas.player.hurtTimer == 0) {
				int[] box = getAttackBox();
				if (box != null) {
					canvas.hitPlayer(box, power);
				}
			}
			break;
		case 12:
			if (timer == THROW) {
				throwShot();
			}
			break;
		case 14:
			visible = alive && (timer & 1) == 0;
			break;
		default:
			break;
		}
	}

	/**
	 * States: 0 stand, 1 walk, 8 attack, 10 hurt (pushed back), 13 thrown by the charge, 11 getting
	 * up (the hero's attacks miss), 12 counter (the boomerang), 14 dying. The animation row is the
	 * state's own row of the type group.
	 */
	void setState(byte state) {
		// Once dying, every later state change is ignored until leave. Hits after death therefore
		// cannot restart the fall.
		if (dying) {
			return;
		}
		action = state;
		scriptStep = state;
		frameSequence = GameLoader.actionSequences[type][state];
		frameStep = 0;
		frameIndex = frameSequence[0];
		// Timed states start at 1, and isReady waits for the timer to reach 0 again.
		timer = 1;
		velX = 0;
		switch (state) {
		case 8:
			timerMax = 11;
			break;
		case 10:
			turnToHero();
			// This pushes it 3 px a frame away from the hero, because it faces the hero first.
			velX = -applyFacing(3);
			timerMax = 5;
			break;
		case 11:
			timerMax = 9;
			break;
		case 12:
			timerMax = 9;
			break;
		case 13:
			turnToHero();
			velX = -applyFacing(8);
			velY = -14;
			timerMax = 7;
			break;
		case 14:
			dying = true;
			timerMax = 19;
			Effect.spawnExplosion(posX, posY - 28, 1, 12, 5, this);
			break;
		default:
			// standing and walking are not timed: the next move is chosen every frame
			timer = 0;
			timerMax = 0;
			break;
		}
	}

	/** The attack box's far edge less a margin: closer than this the fighter strikes. */
	private int reach() {
		byte[] box = GameLoader.attackRects[type][0];
		// For example, a box at x 20 that is 40 wide gives a reach of 44.
		return box[0] + box[2] - 16;
	}

	private void turnToHero() {
		setFacing((byte) (canvas.player.posX >= posX ? 1 : 0));
	}

	/** Nothing else tests the hero's shots against actors: each one that touches it hits it. */
	private void takeShots() {
		Sprite shot = GameCanvas.findSprite(getCollisionBox(false), canvas.heroShots);
		// While getting up (11), shots pass through and are not spent.
		if (shot == null || action == 11) {
			return;
		}
		shot.alive = false;
		// The knock-back is set before the damage, so a killing hit's state 14 replaces it.
		if (phase == 2) {
			setState((byte) 10);
		} else if (action != 12) {
			counterPending = true;
		}
		takeDamage(canvas.player.getAttackDamage());
	}

	/** One boomerang at a time: Projectile keeps its turn-back state in statics. */
	private void throwShot() {
		for (int i = 0; i < canvas.enemyShots.length; i++) {
			if (canvas.enemyShots[i].alive && canvas.enemyShots[i].type == 3) {
				return;
			}
		}
		Projectile.spawnBoomerang(0, applyFacing(SHOT_SPEED), 5, posX + applyFacing(20), posY - 28, 3, 0,
				canvas.enemyShots, 0, posX);
	}

	/** Gravity and the floor first, then the step sideways, stopped by walls (Actor2.tryMove). */
	private void move() {
		// Vertical speed rises by 7 a frame up to 28: 7, 14, 21, 28, 28 ...
		velY = velY >= 28 ? 28 : velY + 7;
		nextX = posX;
		nextY = posY + velY;
		// tryMove(1) true means it landed or hit something, which ends the fall.
		if (tryMove(1)) {
			velY = 0;
		}
		nextX = posX + velX;
		if (velX != 0) {
			tryMove(0);
		}
		posX = nextX;
		posY = nextY;
	}

	/**
	 * The explosion is over: it is gone. A level boss reopens the level and plays its victory; an
	 * ordinary fighter counts toward the stage goals that count fighters (record slots 1 and 9,
	 * whose HUD counters show stageFlags[slot]).
	 */
	private void leave() {
		((Sprite) this).alive = false;
		alive = false;
		visible = false;
		if (nearest == this) {
			nearest = null;
		}
		if (phase == 1) {
			canvas.onBossDefeated();
		} else if (GameLoader.currentStage == 1 || GameLoader.currentStage == 9) {
			// The slot is the stage number itself, so stage 1 counts into stageFlags[1].
			GameLoader.stageFlags[GameLoader.currentStage]++;
		}
	}
}
