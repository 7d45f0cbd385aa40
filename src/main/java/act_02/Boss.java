package act_02;

/**
 * The level's fighters: mode 2 from the level's boss table, mode 1 the level bosses.
 */
final class Boss extends Actor2 {
	static int lastActorX;
	boolean dying;
	boolean hasPendingShot;

	Boss(int mode, int index) {
		phase = (byte) mode;
	}

	Boss(short[][] table, int index) {
	}

	void takeDamage(int amount) {
	}

	void update() {
		applyMovement();
	}

	boolean isReady() {
		return false;
	}

	void updateState() {
	}

	void setAction(int i) {
	}

	void setState(byte b) {
	}
}
