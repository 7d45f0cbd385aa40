/*
 * Runs a controllable character: key codes become states, states become velocities and animations,
 * and each frame the proposed move is resolved against the world before it is committed.
 * handleInput and the script reader updateState both choose states through setState. setState
 * fixes the velocities and the animation sequence. update calls advanceFrame each frame, and
 * advanceFrame chains finished animations, fires attacks at set frames and resolves collisions
 * with movers, slopes, crates, belts, switches and hazards. Position changes only in canvas state
 * 5. draw advances frameStep, and advanceFrame reads it on the next update, so the two must
 * alternate. The static stateFlags and dropTimer, and the canvas fields player, npc and mainActor,
 * are shared by every instance.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Actor
extends Actor2 {
    /**
     * Counts consecutive handleInput calls made with the same key. It resets to 0 when the key
     * changes, so a held key can be told apart from a fresh press.
     */
    private byte repeatCount = 0;
    /**
     * 0 means not blinking. State 11 sets it to 1, and update then counts it up each frame and
     * toggles visibility until it reaches 30.
     */
    byte hurtTimer;
    /**
     * Reduced by one each time the death animation (state 14) finishes in advanceFrame.
     */
    byte lives;
    /**
     * Fixed in the constructors as 100 plus bonusLife. Bullet healing and takeDamage use it as the
     * ceiling for life.
     */
    short maxLife;
    /**
     * Spent in steps of 20 by special command 11 and refilled by update. It is kept at or below
     * life.
     */
    private short energy;
    private short energyRegen;
    short gemCount;
    private byte comboCount;
    /**
     * Cap for gemCount, set to 999 in both constructors.
     */
    private short maxGems;
    /**
     * The key passed to the previous handleInput call, compared to decide whether the current call
     * is a repeat.
     */
    private int lastKey;
    /**
     * Shared by all actors. handleInput ORs in bits 0-2 on every call. Bit 0 permits a second jump
     * in setState, and bit 2 lets a type 3, variant 9 actor switch from walking into state 6
     * against a crate.
     */
    private static int stateFlags;
    /**
     * Jumps taken since the last landing in state 0 or 12; setState refuses a third.
     */
    private byte jumpCount;
    /**
     * Read by key 7 in state 9, and cleared when the state 9 animation ends.
     */
    boolean charging = false;
    /**
     * The crate this actor rests on. It stays set while the upper collision box still overlaps
     * that crate.
     */
    Player2 standingOn;
    /**
     * The switch this actor landed on. It is cleared once the upper collision box no longer
     * overlaps it.
     */
    Enemy heldItem;
    /**
     * The belt this actor is holding. A non-null value counts as support in checkGround, so the
     * actor does not fall.
     */
    private Mover grabTarget = null;
    /**
     * Shared drop counter. It is set to 1 when the actor drops through a tile of type 5 from state
     * 2, and handleInput counts it back to 0.
     */
    static int dropTimer = 0;
    short barWidth = 0;
    short bonusLife;
    /**
     * Power per hero variant. The default constructor reads it with the variant value current at
     * that moment.
     */
    byte[] heroPower = new byte[]{6, 5, 5, 5, 14};
    /**
     * Row of actionTable used for state 0 when the player is not the npc and this actor is not
     * type 0.
     */
    int npcKind = 0;
    /**
     * Set when the death animation ends. update then counts canvas.deathDelay and opens screen 1
     * once it passes 30.
     */
    private boolean gameOverPending = false;
    boolean attacking = false;
    private boolean touchingNpc = false;
    boolean active = true;
    /**
     * Must be true before special 11 can start. It is restored by landing, knockback and the
     * projectile frame of state 13.
     */
    private boolean specialReady = true;
    /**
     * Once nonzero in state 0, it counts 1, 2, 3, 4 and then returns to 0 with maxSteps 4.
     */
    private int stepCount;
    private int maxSteps = 4;
    byte[] npcKinds = new byte[]{5, 6, 7, 8};
    byte[] npcVariants = new byte[]{9, 10, 11, 12};
    /**
     * Per-variant map from state number to animation row. It is filled in the static block and
     * read in setState.
     */
    private static byte[][] actionTable;
    /**
     * draw renders the parts only when this is true. Blinking toggles it every frame.
     */
    boolean visible = false;
    /**
     * How far above the npc the hero reappears after a dismount, indexed by the npc variant modulo
     * 9.
     */
    private byte[] dismountRise = new byte[]{30, 30, 30, 10};
    /**
     * 0 means the current attack may still hit a lever, guard or crate. Each successful hit raises
     * it.
     */
    private int hitCooldown;
    /**
     * Lookup rows for sloped tiles that are not 45 degrees. Each entry gives a height offset for
     * an x distance into the slope.
     */
    private static byte[][] slopeTable;
    /**
     * posX at the start of this frame's move. isReady compares it with posX to detect that a walk
     * target was passed.
     */
    int prevX;
    /**
     * Cutscene script to start for each stage once its completion rule is met, indexed by
     * GameLoader.currentStage.
     */
    private static byte[] stageClearScripts;
    /**
     * Nonzero exempts this actor from damage zones. It is set to 1 on the npc, and on the hero
     * while the npc is in control.
     */
    int idleTicks = 0;
    /**
     * Frame counter for energy regeneration; update resets it after each refill.
     */
    private int regenTimer;
    /**
     * When true, takeDamage returns at once. Gem box action 2 sets it.
     */
    boolean invulnerable;

    /**
     * Builds the hero. It starts in state 0 facing +x, with one life, full life and full energy.
     */
    public Actor() {
        this.phase = 0;
        this.setState((byte)0);
        this.setFacing((byte)1);
        this.gemCount = 0;
        this.comboCount = 0;
        this.maxGems = 999;
        this.lives = 1;
        this.power = this.heroPower[this.variant];
        this.energyRegen = 4;
        // bonusLife is read here as it stands before any later change, so maxLife is 100 unless
        // bonusLife was already set.
        this.life = this.maxLife = (short)(100 + this.bonusLife);
        this.energy = this.maxLife;
        // The health bar width is set only for a new game. A loaded save leaves barWidth at 0
        // here.
        if (!Sprite.canvas.loadSaved) {
            this.barWidth = 59;
        }
        this.variant = 0;
        ((Sprite) this).alive = true;
    }

    /**
     * Builds a type 3 actor with a fixed power of 10 and the bar width always set. Type 3 selects
     * its own rows of the GameLoader tables and the larger crate gaps in sideGap and pushGap.
     */
    public Actor(int kind) {
        this.phase = 0;
        this.setState((byte)0);
        this.setFacing((byte)1);
        this.gemCount = 0;
        this.comboCount = 0;
        this.maxGems = 999;
        this.lives = 1;
        this.power = 10;
        this.energyRegen = 4;
        this.life = this.maxLife = (short)(100 + this.bonusLife);
        this.energy = this.maxLife;
        this.barWidth = 59;
        this.type = 3;
        ((Sprite) this).alive = true;
    }

    /**
     * Per-frame entry point. When canvas subState is 3, nothing below runs, so animation,
     * blinking, regeneration and the game-over countdown all pause.
     */
    final void update() {
        if (Sprite.canvas.subState != 3) {
            this.advanceFrame();
            // Blink example: hurtTimer goes 1 to 2 (visible), 3 (hidden), 4 (visible) and so on.
            // At 30 it returns to 0 and the actor stays visible.
            if (this.hurtTimer != 0) {
                this.hurtTimer++;
                if (this.hurtTimer % 2 == 0) {
                    this.visible = true;
                } else {
                    this.visible = false;
                }
                if (this.hurtTimer >= 30) {
                    this.hurtTimer = 0;
                    this.visible = true;
                }
            }
            if (this.regenTimer++ >= 20) {
                // Every 21 frames energy regains energyRegen (4) until it reaches life. If it is already
                // at or above life, it is reset to life.
                this.energy = this.energy >= this.life ? this.life : (short)(this.energy + this.energyRegen);
                this.regenTimer = 0;
            }
            // After death, wait about 30 ticks of deathDelay before the game-over screen opens.
            if (this.gameOverPending && Sprite.canvas.deathDelay++ > 30) {
                Sprite.canvas.setScreen((byte)1);
                Sprite.canvas.deathDelay = 0;
                this.gameOverPending = false;
            }
            // Scripted movement runs only in subState 4. Other subStates still animate but do not
            // step scripts.
            if (Sprite.canvas.subState == 4) {
                this.runStateMachine();
            }
        }
    }

    /**
     * Resets scriptStep to -1 so the updateState call runs the script's first command at once,
     * rather than on the next step.
     */
    final void startScript(int script) {
        this.scriptStep = -1;
        this.scriptId = (byte)script;
        this.updateState();
    }

    /**
     * Turns one key code into a state change, depending on both the key and the current action. It
     * runs once per input event. The repeat test compares with the previous call, so a held key
     * arrives as repeated calls with the same code.
     */
    final void handleInput(int key) {
        // dropTimer counts up once it is nonzero and returns to 0 after a few presses.
        if (dropTimer != 0 && dropTimer++ >= 3) {
            dropTimer = 0;
        }
        // Bits 0-2 are set on every call, so a second jump and the variant 9 crate push are
        // allowed after any input at all.
        stateFlags |= 7;
        // Key 0 never counts as a repeat, so releasing and pressing again always starts fresh.
        boolean repeated = this.lastKey == key && key != 0;
        switch (key) {
            case 1: {
                // Key 1 while this actor is the npc and not moving vertically starts state 18,
                // whose end hands control back to the hero.
                if (this.equals(Sprite.canvas.npc) && Sprite.canvas.npc.velY == 0) {
                    this.setState((byte)18);
                }
                // While the npc is in control the hero is marked not alive, so the npc returns
                // here after the dismount check.
                if (!Sprite.canvas.mainActor.alive) {
                    return;
                }
                switch (this.action) {
                    case 0: 
                    case 12: {
                        // In state 0 or 12 a fresh key 1 opens screen 10 when the body touches a
                        // door. Otherwise it starts the vertical jump (state 5) unless the tile at
                        // edge 4 is 2 or -2.
                        int[] rect = this.getEdgeTile(4);
                        if (!repeated) {
                            if (!Sprite.canvas.touchesDoor(this.getCollisionBox(true))) {
                                if (Sprite.canvas.tileAt(rect[0], rect[1]) != 2 && Sprite.canvas.tileAt(rect[0], rect[1]) != -2) {
                                    this.setState((byte)5);
                                }
                                break;
                            }
                            Sprite.canvas.setScreen((byte)10);
                            break;
                        }
                    }
                    break;
                    // Walking (state 1) plus key 1 becomes the forward jump (state 4).
                    case 1: {
                        this.setState((byte)4);
                        break;
                    }
                    case 2: {
                        // In state 2, a tile of type 1 or 5 at edge 4 sends the actor back to
                        // state 0.
                        int[] rect = this.getEdgeTile(4);
                        int[] aheadRect = this.getEdgeTile(4);
                        int aheadTile = Sprite.canvas.tileAt(aheadRect[0], aheadRect[1]);
                        if (aheadTile == 1 || Sprite.canvas.tileAt(rect[0], rect[1]) == 5) {
                            this.setState((byte)0);
                        }
                        switch (key) {
                            case 3: {
                                this.setState((byte)7);
                                break;
                            }
                            case 4: {
                                this.setState((byte)7);
                            }
                        }
                        break;
                    }
                    // During a jump only a fresh press asks for another jump. setState then counts
                    // it as jump two and may refuse it.
                    case 4: {
                        if (!repeated) {
                            this.setState((byte)4);
                        }
                        break;
                    }
                    case 5: {
                        if (!repeated) {
                            this.setState((byte)5);
                        }
                    }
                }
                break;
            }
            // In state 0 or 12 key 2 enters state 2. In state 2 it enters state 3 when the actor
            // rides a carrier or stands over tile 5, and the tile case also starts dropTimer.
            // Example of a held key: calls 2 and 3 are repeats with repeatCount 0 and 1 and are
            // refused; call 4 has repeatCount 2 and passes.
            case 2: {
                if (!Sprite.canvas.mainActor.alive) {
                    return;
                }
                switch (this.action) {
                    case 0: 
                    case 12: {
                        this.setState((byte)2);
                        break;
                    }
                    case 2: {
                        if (this.hasCarrier() && (!repeated || this.repeatCount > 1)) {
                            this.setState((byte)3);
                        }
                        int[] rect = this.getEdgeTile(5);
                        if (Sprite.canvas.tileAt(rect[0], rect[1]) != 5 || repeated && this.repeatCount <= 1) break;
                        this.setState((byte)3);
                        dropTimer = 1;
                    }
                }
                break;
            }
            // Key 3 steers toward -x. In state 3 the first press only turns (clears facing bit 0)
            // and later presses set velX to -6. From state 0 or 12 it turns and starts walking in
            // the same call. In state 2 it turns, or enters state 7 if already facing -x.
            case 3: {
                switch (this.action) {
                    case 3: {
                        if ((this.facingFlags & 1) == 1) {
                            this.setFacing((byte)0);
                            break;
                        }
                        this.velX = -6;
                        break;
                    }
                    case 0: 
                    case 12: {
                        if ((this.facingFlags & 1) == 1) {
                            this.setFacing((byte)0);
                        }
                        this.setState((byte)1);
                        break;
                    }
                    case 2: {
                        if ((this.facingFlags & 1) == 1) {
                            this.setFacing((byte)0);
                            break;
                        }
                        this.setState((byte)7);
                    }
                }
                break;
            }
            // Key 4 mirrors key 3 toward +x: it sets facing bit 0, uses velX 6 in state 3, and
            // otherwise follows the same state changes.
            case 4: {
                switch (this.action) {
                    case 3: {
                        if ((this.facingFlags & 1) == 0) {
                            this.setFacing((byte)1);
                            break;
                        }
                        this.velX = 6;
                        break;
                    }
                    case 0: 
                    case 12: {
                        if ((this.facingFlags & 1) == 0) {
                            this.setFacing((byte)1);
                        }
                        this.setState((byte)1);
                        break;
                    }
                    case 2: {
                        if ((this.facingFlags & 1) == 0) {
                            this.setFacing((byte)1);
                            break;
                        }
                        this.setState((byte)7);
                    }
                }
                break;
            }
            // Key 7 attacks. It is allowed even with the hero not alive when the npc variant is 10
            // or 11. From the ground it enters state 8, from state 2 it enters state 16. Resetting
            // hitCooldown lets this new swing land one hit.
            case 7: {
                if (!Sprite.canvas.mainActor.alive && Sprite.canvas.npc.variant != 10 && Sprite.canvas.npc.variant != 11) {
                    return;
                }
                switch (this.action) {
                    case 0: 
                    case 12: {
                        if (repeated) break;
                        this.setState((byte)8);
                        this.attacking = true;
                        this.hitCooldown = 0;
                        break;
                    }
                    case 2: {
                        this.setState((byte)16);
                        this.attacking = true;
                        this.hitCooldown = 0;
                        break;
                    }
                    case 9: {
                        if (repeated || !this.charging) break;
                    }
                }
                break;
            }
            // Key 8 only forwards a release of key 0 to the canvas.
            case 8: {
                Sprite.canvas.keyReleased(0);
                break;
            }
            // Key 9 is a jump toward -x: from ground states it turns and starts state 4 unless the
            // tile at edge 4 is 2 or -2. During a jump, a fresh press requests state 4 again as
            // the second jump.
            case 9: {
                if (this.equals(Sprite.canvas.npc) && Sprite.canvas.npc.velY == 0) {
                    this.setState((byte)18);
                }
                if (!Sprite.canvas.mainActor.alive) {
                    return;
                }
                switch (this.action) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 12: {
                        int[] rect = this.getEdgeTile(4);
                        if (repeated) break;
                        if ((this.facingFlags & 1) == 1) {
                            this.setFacing((byte)0);
                        }
                        if (Sprite.canvas.tileAt(rect[0], rect[1]) != 2 && Sprite.canvas.tileAt(rect[0], rect[1]) != -2) {
                            this.setState((byte)4);
                        }
                        break;
                    }
                    case 4: 
                    case 5: {
                        if (repeated) break;
                        this.setState((byte)4);
                    }
                }
                break;
            }
            // Key 10 is the same directional jump toward +x.
            case 10: {
                if (this.equals(Sprite.canvas.npc) && Sprite.canvas.npc.velY == 0) {
                    this.setState((byte)18);
                }
                if (!Sprite.canvas.mainActor.alive) {
                    return;
                }
                switch (this.action) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 12: {
                        int[] rect = this.getEdgeTile(4);
                        if (repeated) break;
                        if ((this.facingFlags & 1) == 0) {
                            this.setFacing((byte)1);
                        }
                        if (Sprite.canvas.tileAt(rect[0], rect[1]) != 2 && Sprite.canvas.tileAt(rect[0], rect[1]) != -2) {
                            this.setState((byte)4);
                        }
                        break;
                    }
                    case 4: 
                    case 5: {
                        if (repeated) break;
                        this.setState((byte)4);
                    }
                }
                break;
            }
            // Key 0 and any unlisted key act as a release: state 3 stops horizontal drift, states
            // 1 and 6 return to 0, and state 7 returns to 2.
            default: {
                switch (this.action) {
                    case 3: {
                        this.velX = 0;
                        break;
                    }
                    case 1: 
                    case 6: {
                        this.setState((byte)0);
                        break;
                    }
                    case 7: {
                        this.setState((byte)2);
                    }
                }
                break;
            }
        }
        // Repeat tracking is updated after the key is handled, so this call's repeated flag
        // reflects the previous call only.
        if (this.lastKey == key) {
            this.repeatCount++;
        } else {
            this.repeatCount = 0;
        }
        this.lastKey = key;
    }

    /**
     * Sets the velocities for the new state, then stores it in action and loads its animation.
     * States 4 and 5 can refuse and return early, and then action and the animation stay
     * unchanged.
     */
    final void setState(byte newState) {
        switch (newState) {
            // Landing in state 0 or 12 clears the jump count and re-arms the special.
            case 0: 
            case 12: {
                this.velX = 0;
                this.velY = 0;
                this.jumpCount = 0;
                this.specialReady = true;
                break;
            }
            case 1: {
                // Walking speed is 8 for variant 11 or type 0 and 3 for others. applyFacing gives
                // the sign from the facing.
                this.velX = this.variant == 11 ? this.applyFacing(8) : (this.type == 0 ? this.applyFacing(8) : this.applyFacing(3));
                this.velY = 0;
                break;
            }
            case 9: {
                // State 9 moves 1 pixel per frame in the facing direction while at least 20 pixels
                // from Boss.nearestX, and stands still when closer.
                this.velX = Math.abs(this.posX - Boss.nearestX) >= 20 ? this.applyFacing(1) : this.applyFacing(0);
                break;
            }
            case 3: {
                // In canvas state 13 a fall starts at velY 71. Otherwise it starts at 1, and
                // gravity in advanceFrame builds it up.
                if (Sprite.canvas.state == 13) {
                    this.velX = 0;
                    this.velY = 71;
                    break;
                }
                this.velX = 0;
                this.velY = 1;
                break;
            }
            case 6: {
                this.velX = this.applyFacing(3);
                this.velY = 0;
                break;
            }
            case 7: {
                this.velX = this.applyFacing(5);
                this.velY = 0;
                break;
            }
            case 14: {
                this.velX = 0;
                this.velY = 0;
                break;
            }
            // Knockback. An airborne actor stops horizontally and its vertical speed turns
            // downward. On the ground, blocked is the isLandingTile result for the tile 3 columns
            // behind the feet column (leftCol when facing +x, rightCol otherwise); if true the
            // actor slides 6 pixels per frame against its facing, else it stands.
            case 11: {
                this.hurtTimer = 1;
                if (this.velY != 0) {
                    this.velX = 0;
                    this.velY = Math.abs(this.velY);
                } else {
                    int[] feet = this.getEdgeTile(5);
                    int centerCol = feet[0];
                    int leftCol = feet[0] - 3;
                    int rightCol = feet[0] + 3;
                    int row = feet[1];
                    boolean blocked = false;
                    if ((this.facingFlags & 1) == 1) {
                        int col = leftCol;
                        while (col <= centerCol) {
                            int tile = Sprite.canvas.tileAt(leftCol, row);
                            blocked = Actor2.isLandingTile(tile, this.velY);
                            ++col;
                        }
                    } else {
                        int col = rightCol;
                        while (col >= centerCol) {
                            int tile = Sprite.canvas.tileAt(rightCol, row);
                            blocked = Actor2.isLandingTile(tile, this.velY);
                            --col;
                        }
                    }
                    if (blocked) {
                        this.velX = -this.applyFacing(6);
                    } else {
                        this.velX = 0;
                    }
                }
                this.specialReady = true;
                break;
            }
            // State 15 is the descent after a forward jump animation; it starts with velY 1 and
            // gravity takes over.
            case 15: {
                this.velY = 1;
                break;
            }
            case 4: {
                // jumpCount allows at most two jumps before landing resets it. The second needs
                // bit 0 of stateFlags, and a refused jump keeps the current state.
                if (++this.jumpCount > 2) {
                    return;
                }
                if (this.jumpCount == 2 && (stateFlags & 1) == 0) {
                    return;
                }
                // Example: the first forward jump starts at velY -20 and velX 7 toward the facing,
                // and the second at velY -17 and velX 8.
                if (this.jumpCount == 1) {
                    this.velY = -20;
                    this.velX = this.applyFacing(7);
                    break;
                }
                this.velY = -17;
                this.velX = this.applyFacing(8);
                break;
            }
            // The vertical jump uses the same two-jump limit but changes only velY: -20 first, -18
            // second. Horizontal speed is left as it was.
            case 5: {
                if (++this.jumpCount > 2) {
                    return;
                }
                if (this.jumpCount == 2 && (stateFlags & 1) == 0) {
                    return;
                }
                if (this.jumpCount == 1) {
                    this.velY = -20;
                    break;
                }
                this.velY = -18;
                break;
            }
            // Every other state, including -1, starts with both velocities at 0.
            default: {
                this.velY = 0;
                this.velX = 0;
            }
        }
        this.action = newState;
        newState = this.action;
        // The animation row comes from actionTable only when the player is the npc or
        // this actor is of type 0. Otherwise state 0 uses the npcKind row and every other
        // state uses row 0. With no target at all the row is 0.
        byte animRow = Sprite.canvas.player != null ? (Sprite.canvas.player.equals(Sprite.canvas.npc) ? actionTable[this.variant][newState] : (this.type == 0 ? actionTable[this.variant][newState] : (newState == 0 ? actionTable[this.npcKind][newState] : 0))) : 0;
        byte frameRow = animRow;
        // A -1 entry means the state number itself is the animation row. Example: variant 1 in
        // state 4 uses row 21.
        if (animRow == -1) {
            frameRow = this.action;
        }
        // frameSequence is replaced on every state change and frameStep restarts at 0, so the first
        // frame of the new state is ready before the next draw.
        this.frameSequence = GameLoader.actionSequences[this.type][frameRow];
        this.frameStep = 0;
        this.frameIndex = this.frameSequence[this.frameStep];
    }

    /**
     * Runs the per-frame logic for the current state. It chains finished animations, fires
     * frame-timed effects and attacks, then proposes a move, resolves it against the world and
     * applies gravity. Any exception ends this frame's work and is printed.
     */
    final void advanceFrame() {
        try {
            // draw() advances frameStep, so it can reach frameSequence.length here. The end of an
            // animation is detected at that point and chains to the follow-up state.
            if (this.frameStep >= this.frameSequence.length) {
                this.frameStep = 0;
                // Chains on animation end: 10, 11, 13 and 17 go to 0; 9 goes to 0 and clears
                // charging; 4 goes to 15; 5 goes to 3; 16 goes to 2; 14 ends the life.
                switch (this.action) {
                    case 10: 
                    case 11: 
                    case 13: {
                        this.setState((byte)0);
                        break;
                    }
                    // Death: the actor is hidden and marked not alive, and gameOverPending starts
                    // update's countdown to the game-over screen.
                    case 14: {
                        this.setState((byte)0);
                        this.alive = false;
                        this.visible = false;
                        this.gameOverPending = true;
                        this.lives--;
                        break;
                    }
                    case 9: {
                        this.setState((byte)0);
                        this.charging = false;
                        break;
                    }
                    case 4: {
                        this.setState((byte)15);
                        break;
                    }
                    case 5: {
                        this.setState((byte)3);
                        break;
                    }
                    case 16: {
                        this.setState((byte)2);
                        break;
                    }
                    // During state 13 the attack animation returns with frameStep already reset
                    // to 0 and does not fall back to state 0, so the attack loops until a script
                    // changes the state.
                    case 8: {
                        if (Sprite.canvas.state == 13) {
                            return;
                        }
                        this.setState((byte)0);
                        break;
                    }
                    case 17: {
                        this.setState((byte)0);
                        break;
                    }
                    // State 18 hands control back to the hero when it ends. The hero appears at
                    // the npc's x and above the npc by dismountRise[variant % 9], for example
                    // 30 for kind 0 or 10 for kind 3. It faces the same way and starts in state 4.
                    case 18: {
                        this.setState((byte)0);
                        Sprite.canvas.player = Sprite.canvas.mainActor;
                        Sprite.canvas.mainActor.alive = true;
                        Sprite.canvas.mainActor.visible = true;
                        Sprite.canvas.npc.setState((byte)0);
                        Sprite.canvas.player.posX = Sprite.canvas.player.nextX = Sprite.canvas.npc.posX;
                        Sprite.canvas.player.posY = Sprite.canvas.player.nextY = Sprite.canvas.npc.posY - this.dismountRise[this.variant % 9];
                        Sprite.canvas.player.facingFlags = Sprite.canvas.npc.facingFlags;
                        Sprite.canvas.player.setState((byte)4);
                    }
                }
            }
            // Re-read after a possible setState above, so frameIndex always belongs to the current
            // sequence and step.
            this.frameIndex = this.frameSequence[this.frameStep];
            // Frame-timed effects are matched on both frameIndex and frameStep, so each fires on
            // exactly one frame of its animation.
            if (this.action == 9) {
                if (this.frameIndex == 47 && this.frameStep == 8) {
                    Sprite.canvas.setShake(5, 5, 2, 2);
                }
            } else if (this.action == 13 && this.frameIndex == 35 && this.frameStep == 11) {
                // The state 13 special fires one projectile 40 pixels ahead and 13 up, then
                // re-arms the player's special.
                Projectile.spawnAtAngle(0, this.applyFacing(14), 5, this.posX + this.applyFacing(40), this.posY - 13, 1, 5, Sprite.canvas.heroShots);
                Sprite.canvas.player.specialReady = true;
            }
            // States 8, 16 and 9 are the attack states. Only they spawn shots and test attack
            // boxes below.
            if (this.action != 8 && this.action != 16 && this.action != 9) {
                if (this.action == 0 && this.stepCount != 0) {
                    this.stepCount = this.stepCount >= this.maxSteps ? 0 : this.stepCount + 1;
                }
            } else if (this.variant == 10) {
                if (this.frameIndex >= 6) {
                    int kind = (this.facingFlags & 1) == 1 ? 39 : 1;
                    int offset = (this.facingFlags & 1) == 1 ? -1 : -4;
                    if (this.frameIndex == 6 && this.frameStep == 3) {
                        Projectile.spawnAtAngle(kind, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + offset, this.posY - 41, 3, 1, Sprite.canvas.heroShots);
                    } else if (this.frameIndex == 6 && this.frameStep == 5) {
                        Projectile.spawnAtAngle(kind, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + offset, this.posY - 41, 3, 1, Sprite.canvas.heroShots);
                    } else if (this.frameIndex == 6 && this.frameStep == 7) {
                        Projectile.spawnAtAngle(kind, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + offset, this.posY - 41, 3, 1, Sprite.canvas.heroShots);
                    } else if (this.frameIndex == 8 && this.frameStep == 9) {
                        Projectile.spawnAtAngle(kind, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + offset, this.posY - 41, 3, 1, Sprite.canvas.heroShots);
                    } else if (this.frameIndex == 8 && this.frameStep == 11) {
                        Projectile.spawnAtAngle(kind, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + offset, this.posY - 41, 3, 1, Sprite.canvas.heroShots);
                    } else if (this.frameIndex == 8 && this.frameStep == 13) {
                        Projectile.spawnAtAngle(kind, this.applyFacing(14), 5, this.posX + this.applyFacing(47) + offset, this.posY - 41, 3, 1, Sprite.canvas.heroShots);
                    }
                }
            } else {
                // Variant 2 shakes the screen at frame 90 and variant 3 fires one directed shot at
                // frame 126. Variant 4 fires three shots at frames 155, 156 and 157.
                if (this.variant == 2) {
                    if (this.frameIndex == 90 && this.frameStep == 2) {
                        Sprite.canvas.setShake(0, 6, 0, 1);
                    }
                } else if (this.variant == 3) {
                    if (this.frameIndex == 126 && this.frameStep == 9) {
                        Projectile.spawnDirected(0, this.applyFacing(14), 5, this.posX + this.applyFacing(42), this.posY - 17, 1, 5, Sprite.canvas.heroShots, this.facingFlags);
                    }
                } else if (this.variant == 4) {
                    int offset = (this.facingFlags & 1) == 1 ? 12 : -4;
                    if (this.frameIndex == 155 && this.frameStep == 7) {
                        Projectile.spawnDirected(0, this.applyFacing(14), 5, this.posX + this.applyFacing(20) + offset, this.posY - 20, 1, 8, Sprite.canvas.heroShots, this.facingFlags);
                    }
                    if (this.frameIndex == 156 && this.frameStep == 9) {
                        Projectile.spawnDirected(0, this.applyFacing(14), 5, this.posX + this.applyFacing(20) + offset, this.posY - 20, 1, 8, Sprite.canvas.heroShots, this.facingFlags);
                    }
                    if (this.frameIndex == 157 && this.frameStep == 11) {
                        Projectile.spawnDirected(0, this.applyFacing(14), 5, this.posX + this.applyFacing(20) + offset, this.posY - 20, 1, 8, Sprite.canvas.heroShots, this.facingFlags);
                    }
                }
                int[] attackBox;
                if (GameLoader.attackBoxSets != null) {
                    // actor kinds 0-4 use their own rows of the attack box tables
                    int tableRow = this.type;
                    // The attack tables are indexed by variant for the heroes: variant 0 uses row
                    // 0 and variants 1-4 use rows 11-14. Other variants keep their type as the
                    // row.
                    switch (this.variant) {
                        case 0: {
                            tableRow = 0;
                            break;
                        }
                        case 1: {
                            tableRow = 11;
                            break;
                        }
                        case 2: {
                            tableRow = 12;
                            break;
                        }
                        case 3: {
                            tableRow = 13;
                            break;
                        }
                        case 4: {
                            tableRow = 14;
                        }
                    }
                    byte boxSet;
                    // Frame-accurate attack box. attackBoxSets maps (type, state) to a box set,
                    // and attackFrameBoxes maps that set and the current frame to a rectangle. -1
                    // at either step means this frame has no box.
                    if ((boxSet = GameLoader.attackBoxSets[this.type][this.action]) != -1 && GameLoader.attackFrameBoxes[tableRow][boxSet][this.frameStep] != -1) {
                        byte boxIndex = GameLoader.attackFrameBoxes[tableRow][boxSet][this.frameStep];
                        int[] box = new int[4];
                        box[0] = this.posX + GameLoader.attackRects[tableRow][boxIndex][0];
                        box[1] = this.posY + GameLoader.attackRects[tableRow][boxIndex][1];
                        box[2] = GameLoader.attackRects[tableRow][boxIndex][2];
                        box[3] = GameLoader.attackRects[tableRow][boxIndex][3];
                        // Facing -x mirrors the box around posX. Example: posX 100, rect x 10,
                        // width 20 gives 110-130 facing +x and 70-90 facing -x.
                        if ((this.facingFlags & 1) == 0) {
                            box[0] = this.posX - GameLoader.attackRects[tableRow][boxIndex][0] - box[2];
                        }
                        attackBox = box;
                    } else {
                        attackBox = null;
                    }
                } else {
                    attackBox = null;
                }
                // Called even when this frame has no attack box (null).
                Sprite.canvas.hitActors(attackBox);
                Enemy lever;
                // hitCooldown stays at 1 after the first hit until a new attack (key 7) resets it.
                // At most one lever, guard or crate is hit per attack, in that order of priority.
                if (Sprite.canvas.levers != null && (lever = (Enemy)GameCanvas.findSprite(attackBox, Sprite.canvas.levers)) != null && this.hitCooldown == 0) {
                    Sprite.canvas.toggleLeverTarget(lever.targetKind, lever.targetIndex);
                    lever.toggleAction();
                    ++this.hitCooldown;
                }
                Enemy guard;
                if (Sprite.canvas.swarm != null && (guard = (Enemy)GameCanvas.findSprite(attackBox, Sprite.canvas.swarm)) != null && this.hitCooldown == 0) {
                    // A guard loses 4 hp and starts blinking.
                    guard.hp -= 4;
                    guard.blinkTimer = 1;
                    ++this.hitCooldown;
                }
                if (Sprite.canvas.crates != null) {
                    Player2 other = (Player2)GameCanvas.findSprite(attackBox, Sprite.canvas.crates);
                    // Only a type 3 actor can damage a crate, and only a crate in action 1.
                    if (this.type == 3 && other != null && other.action == 1 && this.hitCooldown == 0) {
                        other.hp -= 4;
                        other.blinkTimer = 1;
                        ++this.hitCooldown;
                    }
                }
            }
            // Movement and collision run only for the npc or the hero, and never while
            // dying (state 14) or while waiting for the release timer.
            if (this.action != 14 && !this.gameOverPending && (this.equals(Sprite.canvas.npc) || this.equals(Sprite.canvas.mainActor))) {
                // nextX and nextY hold the proposed position. Every collision step below adjusts
                // them, and posX/posY take them only at the end of the method in canvas state 5.
                this.nextX = this.posX + this.velX;
                this.nextY = this.posY + this.velY;
                this.prevX = this.posX;
                Pickup pickup;
                // Pickups count only in subState 2 and not during states 3, 4 or 15. Collecting
                // one sets its stageFlags entry to 1, which the stage rules below read.
                if (Sprite.canvas.subState == 2 && Sprite.canvas.pickups != null && this.action != 4 && this.action != 3 && this.action != 15
                        && (pickup = Sprite.canvas.findPickup(this.getCollisionBox(true), this.getCollisionBox(false))) != null && pickup.alive) {
                    GameLoader.stageFlags[pickup.pickupType] = 1;
                }
                int[] body = this.getCollisionBox(true);
                // Each triggerZones row holds a map id followed by x, y, w, h. Only rows for the
                // current map are tested.
                for (int i = 0; i < GameLoader.triggerZones.length; ++i) {
                    if (GameLoader.triggerZones[i][0] != Sprite.canvas.levelId) continue;
                    int[] rect = new int[]{GameLoader.triggerZones[i][1], GameLoader.triggerZones[i][2], GameLoader.triggerZones[i][3], GameLoader.triggerZones[i][4]};
                    if (!Sprite.overlaps(body, rect)) continue;
                    // Any overlapping zone for this map sets inGame; nothing here sets it back to
                    // false.
                    Sprite.canvas.inGame = true;
                }
                // Each stage has its own completion rule: some need a flag equal to 1,
                // others a counter threshold (7, 4 or 8). A few slots also clear a heroUnlocked
                // entry on success. Once unlocked, the cutscene script chosen from stageClearScripts
                // starts.
                if (Sprite.canvas.subState == 2 && GameLoader.stageState[GameLoader.currentStage] != -1) {
                    boolean unlocked;
                    byte slot = GameLoader.currentStage;
                    switch (slot) {
                        case 0: {
                            unlocked = GameLoader.stageFlags[0] == 1;
                            break;
                        }
                        case 1: {
                            unlocked = GameLoader.stageFlags[1] >= 7;
                            break;
                        }
                        case 2: {
                            if (GameLoader.stageFlags[2] == 1) {
                                GameLoader.heroUnlocked[1] = 0;
                                unlocked = true;
                                break;
                            }
                            unlocked = false;
                            break;
                        }
                        case 3: {
                            unlocked = GameLoader.stageFlags[3] >= 4;
                            break;
                        }
                        case 4: {
                            unlocked = GameLoader.stageFlags[4] == 1;
                            break;
                        }
                        case 5: {
                            if (GameLoader.stageFlags[5] == 1) {
                                GameLoader.heroUnlocked[2] = 0;
                                unlocked = true;
                                break;
                            }
                            unlocked = false;
                            break;
                        }
                        case 6: {
                            unlocked = GameLoader.stageFlags[6] >= 4;
                            break;
                        }
                        case 7: {
                            if (GameLoader.stageFlags[7] == 1) {
                                GameLoader.heroUnlocked[3] = 0;
                                unlocked = true;
                                break;
                            }
                            unlocked = false;
                            break;
                        }
                        case 8: {
                            if (GameLoader.stageFlags[8] == 1) {
                                GameLoader.heroUnlocked[4] = 0;
                                unlocked = true;
                                break;
                            }
                            unlocked = false;
                            break;
                        }
                        case 9: {
                            unlocked = GameLoader.stageFlags[9] >= 8;
                            break;
                        }
                        case 10: {
                            unlocked = GameLoader.stageFlags[10] == 1;
                            break;
                        }
                        default: {
                            unlocked = false;
                        }
                    }
                    if (unlocked) {
                        // The chosen script is kept in pendingAnim and started at once on this
                        // actor.
                        Sprite.canvas.pendingAnim = stageClearScripts[GameLoader.currentStage];
                        this.startScript(Sprite.canvas.pendingAnim);
                    }
                }
                // The npc handover logic runs only on maps that have npc data.
                if (GameLoader.npcData[Sprite.canvas.levelId] != null) {
                    if (this.equals(Sprite.canvas.mainActor)) {
                        // The hero checks overlap with the npc only while airborne in state
                        // 3, 15 or 11 with nonzero velY. touchingNpc makes the handover to the
                        // npc fire once per contact rather than every frame.
                        if (this.action != 3 && this.action != 15 && this.action != 11 || this.velY == 0) {
                            this.touchingNpc = false;
                        } else {
                            int[] box = this.getCollisionBox(true);
                            Actor npc = Sprite.canvas.npc;
                            int npcX = npc.nextX;
                            int npcY = npc.nextY;
                            int topCut = 0;
                            // The npc box mirrors with facing. Facing right it starts at the
                            // bodyOffsets offset. Facing left it starts at -(width + offset), so it
                            // lies on the other side of posX.
                            int offsetX = (npc.facingFlags & 1) == 1 ? GameLoader.bodyOffsets[npc.type][npc.action << 1] : -(GameLoader.bodySizes[npc.type][npc.action << 1] + GameLoader.bodyOffsets[npc.type][npc.action << 1]);
                            // Variant 12 trims 20 pixels off the top of the npc box. For a body
                            // height h the box starts at npcY - h + 20 and is h - 20 tall.
                            switch (npc.variant) {
                                case 12: {
                                    topCut = 20;
                                    break;
                                }
                            }
                            int[] npcBox = new int[]{npcX + offsetX, npcY - GameLoader.bodySizes[npc.type][(npc.action << 1) + 1] + topCut, GameLoader.bodySizes[npc.type][npc.action << 1], GameLoader.bodySizes[npc.type][(npc.action << 1) + 1] - topCut};
                            if (Sprite.overlaps(box, npcBox)) {
                                // The handover: the hero stops blinking and is marked not alive,
                                // the player reference moves to the npc, and the npc starts state
                                // 17.
                                if (!this.touchingNpc) {
                                    this.idleTicks = 1;
                                    this.hurtTimer = 0;
                                    this.alive = false;
                                    Sprite.canvas.player = Sprite.canvas.npc;
                                    Sprite.canvas.player.setState((byte)17);
                                    this.touchingNpc = true;
                                }
                            } else {
                                this.idleTicks = 0;
                                this.touchingNpc = false;
                            }
                        }
                    } else {
                        // On npc maps any actor other than the hero keeps idleTicks at 1, which
                        // keeps damage zones from hurting it.
                        this.idleTicks = 1;
                    }
                }
                Enemy gemBox;
                // A gem box acts only while its mode is neither modeChase nor modeReturn. Every case
                // moves it into one of those modes or kills it, so each gem box triggers once.
                if (Sprite.canvas.gemBoxes != null && (gemBox = (Enemy)GameCanvas.findSprite(this.getCollisionBox(true), Sprite.canvas.gemBoxes)) != null && gemBox.mode != gemBox.modeChase && gemBox.mode != gemBox.modeReturn) {
                    switch (gemBox.action) {
                        case 0: {
                            // This loop revives every dead gem, not just the first free one.
                            for (int i = 0; i < Sprite.canvas.gems.length; ++i) {
                                if (Sprite.canvas.gems[i].alive) continue;
                                Sprite.canvas.gems[i].alive = true;
                                Sprite.canvas.gems[i].posX = gemBox.posX;
                                Sprite.canvas.gems[i].posY = gemBox.posY;
                                Sprite.canvas.gems[i].delayCount = 0;
                            }
                            gemBox.alive = false;
                            gemBox.mode = gemBox.modeReturn;
                            Effect.spawn(gemBox.posX + gemBox.width, gemBox.posY + 10 + gemBox.height, 1, 12, 0);
                            break;
                        }
                        case 1: {
                            if (this.gemCount < this.maxGems) {
                                ++this.gemCount;
                            }
                            gemBox.mode = gemBox.modeChase;
                            Effect.spawn(gemBox.posX + gemBox.width, gemBox.posY + 10 + gemBox.height, 1, 12, 0);
                            break;
                        }
                        case 2: {
                            // Gem box action 2 makes this actor immune to takeDamage and attaches
                            // a following effect.
                            this.invulnerable = true;
                            gemBox.alive = false;
                            Effect.spawnFollowing(this.posX, this.posY, 12, 4, 46, true, false);
                            Effect.spawn(gemBox.posX, gemBox.posY, 1, 12, 0);
                            break;
                        }
                        // Gem box action 3 adds to stageFlags[6], the counter that stage 6 needs
                        // to reach 4.
                        case 3: {
                            Effect.spawn(gemBox.posX + gemBox.width, gemBox.posY + 10 + gemBox.height, 1, 12, 0);
                            gemBox.alive = false;
                            ++GameLoader.stageFlags[6];
                        }
                    }
                }
                if (Sprite.canvas.bullets != null) {
                    Bullet bullet = (Bullet)GameCanvas.findSprite(this.getCollisionBox(false), Sprite.canvas.bullets);
                    if (bullet != null) {
                        // The counter is incremented and then checked for > 0, so every bullet
                        // restores 20 life, capped at maxLife. The counter returns to 0 each time.
                        this.comboCount++;
                        if (this.comboCount > 0) {
                            if (this.life != this.maxLife) {
                                this.life += 20;
                                if (this.life >= this.maxLife) {
                                    this.life = this.maxLife;
                                }
                            }
                            this.comboCount = 0;
                        }
                        bullet.alive = false;
                    }
                }
                // Barriers are solid hazards, not damage sources.
                if (Sprite.canvas.barriers != null) {
                    Hazard hazard = (Hazard)GameCanvas.findSprite(this.getCollisionBox(true), Sprite.canvas.barriers);
                    if (hazard != null) {
                        // The actor is pushed out to the side it came from, by its half width
                        // (bodySizes + bodyOffsets). A walking or running state stops on contact.
                        if (this.velX >= 0) {
                            // Example: moving right into a hazard at posX 200 with a half width of
                            // 12 puts nextX at 188.
                            this.nextX = hazard.posX - (GameLoader.bodySizes[this.type][this.action << 1] + GameLoader.bodyOffsets[this.type][this.action << 1]);
                        } else if (this.velX < 0) {
                            this.nextX = hazard.posX + hazard.width + (GameLoader.bodySizes[this.type][this.action << 1] + GameLoader.bodyOffsets[this.type][this.action << 1]);
                        }
                        if (this.action == 1) {
                            this.setState((byte)0);
                        }
                        if (this.action == 7) {
                            this.setState((byte)2);
                        }
                    }
                }
                // Movers in action 2 or 7 cannot be stood on; they hurt instead, in the damage
                // checks further down.
                if (Sprite.canvas.platforms != null) {
                    if (!this.hasCarrier()) {
                        Mover mover = Sprite.canvas.findMover(this.getCollisionBox(true));
                        if (mover != null && mover.action != 2 && mover.action != 7) {
                            boolean falling = this.velY >= 0;
                            // Landing needs all three tests: falling or level, the lower box not
                            // yet inside the mover top shifted down 5, and posY no more than 5
                            // pixels below that top.
                            boolean outside = !Sprite.intersects(mover.getBounds()[0], mover.getBounds()[1] + 5, mover.getBounds()[2], mover.getBounds()[3], this.getCollisionBox(false));
                            boolean above = this.posY <= mover.getBounds()[1] + 5;
                            if (falling && outside && above) {
                                if (mover.subType == 11) {
                                    mover.enabled = true;
                                }
                                // The link is kept on both sides, so the mover can carry this
                                // actor and this actor knows its support.
                                this.carrier = mover;
                                mover.carried = this;
                                byte landState;
                                // Phase 0 or 1 lands in state 0. Other phases pass -1, which goes
                                // through setState's default branch.
                                switch (this.phase) {
                                    case 1: 
                                    case 0: {
                                        landState = 0;
                                        break;
                                    }
                                    default: {
                                        landState = -1;
                                    }
                                }
                                this.setState(landState);
                                // Places the feet one pixel below the mover's top edge.
                                this.nextY = mover.getBounds()[1] + 1;
                            }
                        }
                    } else if (!Sprite.overlaps(this.getCollisionBox(false), this.carrier.getBounds()) || this.posY > this.carrier.getBounds()[1] + 5) {
                        this.carrier.carried = null;
                        this.carrier = null;
                    }
                }
                // Finds the slope under the proposed position, snaps onto it within a tolerance
                // and records it, so that leaving it at either end snaps to the end height.
                if (GameLoader.slopeData != null) {
                    int slopeIndex = -1;
                    int slopeY = 0;
                    int tableIndex = 0;
                    int index = 0;
                    while (index < GameLoader.slopeData.length) {
                        // Each slopeData word packs a slope: bits 21-31 left, bits 10-20 top, bits
                        // 1-9 width, bit 0 rising. For example, left 64, top 128, width 32, rising
                        // 0 packs as (64<<21)|(128<<10)|(32<<1).
                        int left = GameLoader.slopeData[index] >> 21 & 0x7FF;
                        int top = GameLoader.slopeData[index] >> 10 & 0x7FF;
                        int width = GameLoader.slopeData[index] >> 1 & 0x1FF;
                        int height;
                        // Maps 0 and 1 use slopeTable row 0 with height 32, and maps 17 and 19 use
                        // row 1 with height 34. All other maps treat a slope as 45 degrees, with
                        // height equal to width.
                        switch (Sprite.canvas.levelId) {
                            case 0: 
                            case 1: {
                                tableIndex = 0;
                                height = 32;
                                break;
                            }
                            case 17: 
                            case 19: {
                                tableIndex = 1;
                                height = 34;
                                break;
                            }
                            default: {
                                height = width;
                            }
                        }
                        int rising = GameLoader.slopeData[index] & 1;
                        if (this.nextX < left || this.nextX > left + width || this.nextY < top || this.nextY > top + height) {
                            // The actor has just left the slope it was standing on (currentSlope stores
                            // its index). It is snapped to the matching end height so it does not
                            // drop off the last pixel.
                            if (this.velY >= 0 && this.onSlope && this.currentSlope == index) {
                                if (this.nextX > left + width) {
                                    if (rising != 1) {
                                        this.nextY = top;
                                    } else {
                                        this.nextY = top + height;
                                    }
                                } else if (this.nextX < left) {
                                    if (rising == 1) {
                                        this.nextY = top;
                                    } else {
                                        this.nextY = top + height;
                                    }
                                }
                            }
                            ++index;
                            continue;
                        }
                        int offset;
                        // Example on a 45-degree slope: left 64, top 128, width 32, nextX 72 gives
                        // offset 8, so slopeY is 128 + 32 - 8 = 152 when falling to the right
                        // (rising 0) and 128 + 8 = 136 when rising.
                        if (width == height) {
                            offset = this.nextX - left;
                        } else {
                            // Table slopes look the offset up by pixel distance into the slope.
                            // Row 0 gains one pixel every two, so a distance of 10 gives 5.
                            offset = slopeTable[tableIndex][this.nextX - left];
                        }
                        slopeY = rising == 0 ? top + height - offset : top + offset;
                        boolean landed = false;
                        // The widest test decides: a falling actor snaps when within 9 pixels
                        // above the surface, a moving one within 14, and a standing one within 5.
                        if (this.velY > 0) {
                            if (this.nextY >= slopeY - 5) {
                                landed = true;
                            }
                            if (this.nextY >= slopeY - 7) {
                                landed = true;
                            }
                            if (this.nextY >= slopeY - 9) {
                                landed = true;
                            }
                        } else if (this.velX != 0) {
                            if (this.nextY >= slopeY - 13) {
                                landed = true;
                            }
                            if (this.nextY >= slopeY - 14) {
                                landed = true;
                            }
                        } else if (this.nextY >= slopeY - 5) {
                            landed = true;
                        }
                        if (landed) {
                            slopeIndex = index;
                            this.currentSlope = (byte)index;
                            this.onSlope = true;
                        }
                        // The scan stops at the first slope whose rectangle contains the point,
                        // whether or not the actor landed on it.
                        break;
                    }
                    if (slopeIndex != -1) {
                        // Landing on a slope ends any jump or fall. Except in state 4, y is pinned
                        // to the surface unless the actor is rising.
                        if ((this.action == 3 || this.action == 15 || this.action == 4 || this.action == 5) && this.velY >= 0) {
                            this.setState((byte)0);
                        }
                        if (this.action != 4 && this.velY >= 0) {
                            this.nextY = slopeY;
                        }
                    } else {
                        // Off every slope: the record is cleared so the end-snap above cannot fire
                        // later.
                        this.currentSlope = -1;
                        this.onSlope = false;
                    }
                }
                if (Sprite.canvas.crates != null) {
                    Player2[] crates = Sprite.canvas.crates;
                    Player2 found = null;
                    int count = 0;
                    for (int i = 0; i < crates.length; ++i) {
                        // Land on a crate only when falling into its top. The lower box
                        // must not already overlap it, the upper box must, and posY must be at or
                        // above its top. A crate in action 1 cannot be stood on.
                        if (!crates[i].alive || this.velY <= 0 || Sprite.overlaps(crates[i].getBounds(), this.getCollisionBox(false)) || !Sprite.overlaps(crates[i].getBounds(), this.getCollisionBox(true)) || this.posY > crates[i].posY - crates[i].height || crates[i].action == 1) continue;
                        found = crates[i];
                        ++count;
                    }
                    // count only shows whether any crate matched. found is the last match in array
                    // order.
                    if (count != 0) {
                        this.setState((byte)0);
                        this.standingOn = found;
                        // Example: a crate at posY 200 with height 32 puts the feet at 169.
                        this.nextY = found.posY - found.height + 1;
                        this.velX = 0;
                        count = 0;
                    }
                    if (this.standingOn != null && !Sprite.overlaps(this.getCollisionBox(true), this.standingOn.getBounds())) {
                        this.standingOn = null;
                    }
                    // A walking or pushing actor (state 1, 6 or 7) whose posY sits exactly on a
                    // crate top keeps that crate as support, so it does not drop when the first
                    // pass finds nothing.
                    for (int i = 0; i < crates.length; ++i) {
                        if (!crates[i].alive || !Sprite.overlaps(crates[i].getBounds(), this.getCollisionBox(true)) || this.posY != crates[i].posY - crates[i].height + 1 || this.action != 7 && this.action != 1 && this.action != 6) continue;
                        found = crates[i];
                        ++count;
                    }
                    if (count != 0) {
                        this.standingOn = found;
                        this.nextY = found.posY - found.height + 1;
                    }
                    for (int i = 0; i < crates.length; ++i) {
                        // Crates that overlap sideways push this actor out by half their width
                        // plus a per-type gap: 10 for type 0, 35 for type 3. The crate being
                        // stood on is skipped.
                        if (!crates[i].alive || !Sprite.overlaps(crates[i].getBounds(), this.getHitBox(this.type)) || crates[i].equals(this.standingOn)) continue;
                        // Any state but 6 is pushed clear of the crate. Example: crate posX 160,
                        // width 32, type 0 actor on its left gives nextX 160 - 16 - 10 = 134.
                        if (this.action != 6) {
                            if (this.posX < crates[i].posX) {
                                this.nextX = crates[i].posX - crates[i].width / 2 - sideGap(this.type);
                            } else if (this.posX > crates[i].posX) {
                                this.nextX = crates[i].posX + crates[i].width / 2 + sideGap(this.type);
                            }
                            if (this.action == 1 && crates[i].collidesWith(this.getHitBox(this.type))) {
                                if ((stateFlags & 4) != 0 && this.type == 3 && this.variant == 9) {
                                    this.setState((byte)6);
                                } else {
                                    this.setState((byte)0);
                                }
                            }
                            continue;
                        }
                        // In state 6 the actor stays pressed against the crate: half widths plus 3
                        // and pushGap set its distance from the crate centre.
                        if (this.action != 6 || !crates[i].collidesWith(this.getHitBox(this.type))) continue;
                        if ((this.facingFlags & 1) == 1 && this.posX < crates[i].posX) {
                            this.nextX = crates[i].posX - crates[i].width / 2 - (GameLoader.bodySizes[this.type][this.action << 1] + GameLoader.bodyOffsets[this.type][this.action << 1]) + 3 - pushGap(this.type);
                        } else if ((this.facingFlags & 1) == 0 && this.posX > crates[i].posX) {
                            this.nextX = crates[i].posX + crates[i].width / 2 + (GameLoader.bodySizes[this.type][this.action << 1] + GameLoader.bodyOffsets[this.type][this.action << 1]) - 3 + pushGap(this.type);
                        }
                        if (this.posX < crates[i].posX && (this.facingFlags & 1) == 1 || this.posX > crates[i].posX && (this.facingFlags & 1) == 0) {
                            // push the crate along, stopping at walls and letting it fall off ledges
                            Sprite pushed = crates[i];
                            // The pushed crate moves by this actor's velX. Tiles in its body rows
                            // at the leading column stop it flush against the tile edge. Without a
                            // wall, each x along the path is checked for floor tiles (2, 4, -2);
                            // missing floor adds gravity capped at 16.
                            int speed = this.velX;
                            // Only a crate that is not falling (velY 0 or less) can be pushed.
                            if (pushed.velY <= 0) {
                                int targetX = pushed.posX + speed;
                                pushed.velX = speed;
                                // Only rows strictly inside the crate body are tested for walls,
                                // so a floor or ceiling tile does not stop it sideways.
                                int topRow = GameCanvas.tileCoordY(pushed.posY - pushed.height) + 1;
                                int bottomRow = GameCanvas.tileCoordY(pushed.posY) - 1;
                                int column = speed > 0 ? GameCanvas.tileCoordX(targetX + pushed.width / 2) : GameCanvas.tileCoordX(targetX - pushed.width / 2);
                                int row = topRow;
                                while (true) {
                                    if (row > bottomRow) {
                                        if (speed != 0) {
                                            int max = Math.max(pushed.posX, targetX);
                                            int min = Math.min(pushed.posX, targetX);
                                            // Each x on the path is checked. The first x without
                                            // floor adds 4 to velY (capped at 16) and ends the
                                            // scan; a supported x puts the crate on that tile row
                                            // with velY 0.
                                            for (int stepX = min; stepX <= max; ++stepX) {
                                                int leftCol = GameCanvas.tileCoordX(stepX - pushed.width / 2 + 2);
                                                int rightCol = GameCanvas.tileCoordX(stepX + pushed.width / 2 - 2);
                                                int footRow = GameCanvas.tileCoordY(pushed.posY);
                                                boolean supported = false;
                                                for (int col = leftCol; col <= rightCol; ++col) {
                                                    int tile = Sprite.canvas.tileAt(col, footRow);
                                                    if (tile != 2 && tile != 4 && tile != -2) continue;
                                                    supported = true;
                                                    break;
                                                }
                                                if (!supported) {
                                                    pushed.velY += 4;
                                                    if (pushed.velY >= 16) {
                                                        pushed.velY = 16;
                                                    }
                                                    break;
                                                }
                                                pushed.posY = footRow << 4;
                                                pushed.velY = 0;
                                            }
                                        }
                                        pushed.posX = targetX;
                                        break;
                                    }
                                    if (Actor2.blocksSideways(Sprite.canvas.tileAt(column, row))) {
                                        if (speed > 0) {
                                            // Tiles are 16 pixels wide. Example: a wall at column
                                            // 12 with a crate 32 wide moving right gives targetX
                                            // 192 - 16 = 176.
                                            targetX = (column << 4) - pushed.width / 2;
                                        } else if (speed < 0) {
                                            targetX = (column + 1 << 4) + pushed.width / 2 - 1;
                                        }
                                        pushed.posX = targetX;
                                        break;
                                    }
                                    ++row;
                                }
                            }
                        }
                    }
                }
                // A belt is grabbed only from at or above its posY. Grabbing ends any jump or
                // fall, and the belt's carried field points back here.
                if (Sprite.canvas.belts != null) {
                    if (!this.isGrabbing()) {
                        Mover rope = (Mover)GameCanvas.findSprite(this.getCollisionBox(true), Sprite.canvas.belts);
                        if (rope != null && this.posY <= rope.posY) {
                            this.grabTarget = rope;
                            rope.carried = this;
                            if (this.action == 3 || this.action == 15 || this.action == 4 || this.action == 5) {
                                this.setState((byte)0);
                            }
                        }
                    } else if (!Sprite.overlaps(this.getCollisionBox(false), this.grabTarget.getBounds())) {
                        this.grabTarget.carried = null;
                        this.grabTarget = null;
                    }
                }
                if (Sprite.canvas.switches != null) {
                    for (int i = 0; i < Sprite.canvas.switches.length; ++i) {
                        // Trap landing uses the same falling-onto-top test as crates, and sinks
                        // 12 pixels into the trap so the actor rests inside it.
                        if (this.velY <= 0 || Sprite.overlaps(Sprite.canvas.switches[i].getBounds(), this.getCollisionBox(false)) || !Sprite.overlaps(Sprite.canvas.switches[i].getBounds(), this.getCollisionBox(true)) || this.posY > Sprite.canvas.switches[i].posY - Sprite.canvas.switches[i].height) continue;
                        this.heldItem = Sprite.canvas.switches[i];
                        this.setState((byte)0);
                        this.nextY = Sprite.canvas.switches[i].posY - Sprite.canvas.switches[i].height + 12;
                        // The switch is told this actor is on it.
                        Sprite.canvas.switches[i].attach(this);
                    }
                    if (this.heldItem != null && !Sprite.overlaps(this.getCollisionBox(true), this.heldItem.getBounds())) {
                        this.heldItem = null;
                    }
                    for (int i = 0; i < Sprite.canvas.switches.length; ++i) {
                        // While not standing on any switch, the actor is pushed 10 pixels past the
                        // edge of a switch it overlaps, and walking stops.
                        if (this.heldItem != null || !Sprite.overlaps(Sprite.canvas.switches[i].getBounds(), this.getCollisionBox(true)) || Sprite.canvas.switches[i].equals(Sprite.canvas.switches)) continue;
                        if (this.posX < Sprite.canvas.switches[i].posX) {
                            this.nextX = Sprite.canvas.switches[i].posX - Sprite.canvas.switches[i].width / 2 - 10;
                        } else if (this.posX > Sprite.canvas.switches[i].posX) {
                            this.nextX = Sprite.canvas.switches[i].posX + Sprite.canvas.switches[i].width / 2 + 10;
                        }
                        if (this.action != 1) continue;
                        this.setState((byte)0);
                    }
                }
                // hurtTimer is nonzero during post-hit blinking, so no damage is taken until the
                // 30-tick blink finishes.
                if (this.hurtTimer == 0 && this.action != 14) {
                    int[] hurtBox = this.getCollisionBox(true);
                    Sprite monster;
                    // An enemy shot costs 8 and spawns a hit effect. A type 1 shot in action 4 is
                    // also removed.
                    if ((monster = (Projectile)GameCanvas.findSprite(hurtBox, Sprite.canvas.enemyShots)) != null) {
                        Effect.spawnFollowing(monster.posX, monster.posY, 13, 4, 1, false, true);
                        if (monster.type == 1 && monster.action == 4) {
                            monster.alive = false;
                        }
                        // takeDamage sets hurtTimer through state 11, but the check above runs
                        // only once, so several sources can each subtract in the same frame.
                        this.takeDamage(8);
                    }
                    // Damage zones cost 10, except for variant 12 or while idleTicks is nonzero.
                    if (Sprite.canvas.damageZones != null && GameCanvas.findSprite(this.getCollisionBox(false), Sprite.canvas.damageZones) != null && this.variant != 12 && this.idleTicks == 0) {
                        this.takeDamage(10);
                    }
                    Mover mover;
                    if (Sprite.canvas.platforms != null && (mover = (Mover)GameCanvas.findSprite(this.getCollisionBox(false), Sprite.canvas.platforms)) != null && (mover.action == 2 || mover.action == 7)) {
                        this.takeDamage(10);
                    }
                    if (Sprite.canvas.traps != null && GameCanvas.findSprite(hurtBox, Sprite.canvas.traps) != null) {
                        this.takeDamage(10);
                    }
                }
                Sprite.canvas.touchesDoor(this.getCollisionBox(true));
                // The npc sets speakingB inside speech rect B while on screen, and clears it once
                // off screen. The hero only ever sets speakingA.
                if (this.equals(Sprite.canvas.npc)) {
                    if (GameCanvas.intersects(this.getCollisionBox(true), Sprite.canvas.viewRect())) {
                        if (Sprite.canvas.inSpeechRectB(this.getCollisionBox(true))) {
                            Sprite.canvas.speakingB = true;
                        }
                    } else {
                        Sprite.canvas.speakingB = false;
                    }
                } else if (Sprite.canvas.inSpeechRectA(this.getCollisionBox(true))) {
                    Sprite.canvas.speakingA = true;
                }
                // Exits are tested only during normal play with exits open.
                if (Sprite.canvas.subState == 2 && Sprite.canvas.exitsOpen && Sprite.canvas.subState != 10) {
                    Sprite.canvas.checkExits(this.getCollisionBox(true));
                }
            }
            if (Sprite.canvas.state == 5) {
                switch (this.action) {
                    case 3: {
                        if (this.type == 0) {
                            // Gravity applies only in state 5. Type 0 accelerates by 5 and other
                            // types by 7 per frame; falls are capped at 28.
                            this.velY = this.velY >= 28 ? 28 : this.velY + 5;
                            break;
                        }
                        this.velY = this.velY >= 28 ? 28 : this.velY + 7;
                        break;
                    }
                    // Forward jump: rising speed decays by 4 per frame. Example: -20, -16, -12,
                    // -8, -4, 0. At the apex velY becomes 0 and velX 2 toward the facing. When
                    // falling, velX grows by 2 up to 8 and velY by 5 up to 28.
                    case 4: {
                        if (this.velY < 0) {
                            this.velY += 4;
                            if (this.velY >= 0) {
                                this.velY = 0;
                                this.velX = this.applyFacing(2);
                            }
                            break;
                        }
                        if ((this.facingFlags & 1) == 0) {
                            this.velX = this.velX <= -8 ? -8 : this.velX - 2;
                        } else {
                            this.velX = this.velX >= 8 ? 8 : this.velX + 2;
                        }
                        this.velY = this.velY >= 28 ? 28 : this.velY + 5;
                        break;
                    }
                    // Vertical jump: it rises the same way, but at the apex velY becomes 1, so the
                    // next frame goes down the falling branch.
                    case 5: {
                        if (this.velY < 0) {
                            this.velY += 4;
                            if (this.velY >= 0) {
                                this.velY = 1;
                            }
                            break;
                        }
                        this.velY = this.velY >= 28 ? 28 : this.velY + 5;
                        break;
                    }
                    case 15: {
                        if ((this.facingFlags & 1) == 0) {
                            this.velX = this.velX <= -8 ? -8 : this.velX - 2;
                        } else {
                            this.velX = this.velX >= 8 ? 8 : this.velX + 2;
                        }
                        this.velY = this.velY >= 28 ? 28 : this.velY + 5;
                        break;
                    }
                    // The dying slide moves 3 pixels per frame in the facing direction.
                    case 14: {
                        this.velX = this.applyFacing(3);
                        this.velY = 0;
                        break;
                    }
                    // Attack states keep their vertical motion: rising slows by 5, falling grows
                    // by 5 up to 18, and zero stays zero.
                    case 8: 
                    case 9: 
                    case 10: {
                        if (this.velY < 0) {
                            this.velY += 5;
                            break;
                        }
                        if (this.velY <= 0) break;
                        this.velY = this.velY > 18 ? 18 : this.velY + 5;
                    }
                }
                // Airborne states resolve the vertical axis first, so a landing takes effect
                // before walls are tested. State 4 does so only when the tile at edge 6 counts as
                // landing; otherwise it resolves x first.
                switch (this.action) {
                    case 2: 
                    case 3: 
                    case 5: 
                    case 11: 
                    case 15: {
                        this.applyVelocityY();
                        this.applyVelocityX();
                        break;
                    }
                    case 4: {
                        int[] rect = this.getEdgeTile(6);
                        if (Actor2.isLandingTile(Sprite.canvas.tileAt(rect[0], rect[1]), this.velY)) {
                            this.applyVelocityY();
                            this.applyVelocityX();
                            break;
                        }
                        this.applyVelocityX();
                        this.applyVelocityY();
                        break;
                    }
                    default: {
                        this.applyVelocityX();
                        this.applyVelocityY();
                    }
                }
                // Positions commit only in state 5. Elsewhere nextX/nextY are computed but
                // posX/posY stay put.
                this.posX = this.nextX;
                this.posY = this.nextY;
            }
        }
        catch (Exception exception) {
            System.out.println("actor action ex = " + exception);
        }
    }

    /**
     * Resolves horizontal motion through tryMove(0), where true means blocked. A blocked walk
     * returns to state 0, a blocked state 7 returns to 2, and y is resolved again so the wall stop
     * does not skip the fall check. With velX 0, checkGround pushes the actor out of side walls.
     */
    private void applyVelocityX() {
        if (this.velX != 0) {
            boolean blocked = this.tryMove(0);
            if (blocked) {
                switch (this.action) {
                    case 1: {
                        this.setState((byte)0);
                        break;
                    }
                    case 7: {
                        this.setState((byte)2);
                    }
                }
            }
            if (blocked) {
                this.applyVelocityY();
            }
        } else {
            this.checkGround(0);
        }
    }

    /**
     * Resolves vertical motion. Hitting a ceiling in state 4 or 5 sets velY to 1 so the fall
     * begins. Hitting ground lands states 3, 4, 5 and 15 in state 0 and turns state 7 into state
     * 2. With velY 0, checkGround tests for support.
     */
    private void applyVelocityY() {
        if (this.velY < 0) {
            if (this.tryMove(1)) {
                switch (this.action) {
                    case 4: 
                    case 5: {
                        this.velY = 1;
                    }
                }
            }
        } else if (this.velY > 0) {
            if (this.tryMove(1)) {
                switch (this.action) {
                    case 3: 
                    case 4: 
                    case 5: 
                    case 15: {
                        this.setState((byte)0);
                        break;
                    }
                    case 7: {
                        this.setState((byte)2);
                    }
                }
            }
        } else {
            this.checkGround(1);
        }
    }

    /**
     * With axis 0, clears side walls for a standing actor by moving nextX out of any
     * sideways-blocking tile in the edge columns. With axis 1, it starts a fall when nothing
     * supports a grounded actor.
     */
    private void checkGround(int axis) {
        if (axis == 0) {
            // Half width is body size plus offset for the current state; the side walls below keep
            // this distance.
            int halfWidth = GameLoader.bodySizes[this.type][this.action << 1] + GameLoader.bodyOffsets[this.type][this.action << 1];
            int rightTop = this.getEdgeTile(2)[1];
            int rightBottom = this.getEdgeTile(3)[1];
            int rightCol = this.getEdgeTile(2)[0];
            for (int row = rightTop; row <= rightBottom; ++row) {
                int tile = Sprite.canvas.tileAt(rightCol, row);
                if (!Actor2.blocksSideways(tile)) continue;
                // Example: a wall at column 10 with half width 12 gives nextX 160 - 12 = 148. The
                // left column test runs after this one, so it wins if both match.
                this.nextX = (rightCol << 4) - halfWidth;
            }
            int leftTop = this.getEdgeTile(0)[1];
            int leftBottom = this.getEdgeTile(1)[1];
            int leftCol = this.getEdgeTile(0)[0];
            for (int row = leftTop; row <= leftBottom; ++row) {
                int tile = Sprite.canvas.tileAt(leftCol, row);
                if (!Actor2.blocksSideways(tile)) continue;
                this.nextX = (leftCol + 1 << 4) + halfWidth;
            }
            return;
        }
        if (axis == 1) {
            int[] rect;
            switch (this.action) {
                case 1: 
                case 2: 
                case 6: 
                case 7: 
                case 12: 
                case 0: {
                    rect = this.getEdgeTile(5);
                    // A ground state begins falling (state 3) only if nothing supports it: no tile
                    // below, mover, slope, crate, belt, switch or a tile of type 5/-5.
                    if (this.tryMove(1) || this.hasCarrier() || this.onSlope || this.standingOn != null || this.isGrabbing() || this.heldItem != null || Sprite.canvas.tileAt(rect[0], rect[1]) == 5 || Sprite.canvas.tileAt(rect[0], rect[1]) == -5) break;
                    this.setState((byte)3);
                }
            }
            // A grounded actor on a carrier also starts falling when the tile at edge 6 counts as
            // landing and is not type 5 or -5.
            switch (this.action) {
                case 0: 
                case 2: 
                case 12: {
                    rect = this.getEdgeTile(6);
                    int tile = Sprite.canvas.tileAt(rect[0], rect[1]);
                    if (tile == 5 || tile == -5 || !Actor2.isLandingTile(tile, this.velY) || !this.hasCarrier()) break;
                    this.setState((byte)3);
                }
            }
        }
    }

    /**
     * Moves the script one command ahead and runs it. It is called by startScript and when isReady
     * reports the previous command done. step only records progress for the exception message.
     */
    final void updateState() {
        int step = 0;
        try {
            // scriptStep starts at -1 from startScript, so the first call reads command 0.
            this.scriptStep++;
            step = 1;
            // When the script runs out, the next step depends on state and map. State 13 queues
            // the next cutscene script (27 to 31). Each map either chains to script 26, changes
            // screen, or returns control with subState 2.
            if (this.scriptStep >= GameLoader.scripts[this.scriptId].length) {
                step = 2;
                if (Sprite.canvas.state == 13) {
                    switch (this.scriptId) {
                        case 27: {
                            Sprite.canvas.placeActor(2, 28, 1, 145, -7);
                            break;
                        }
                        case 28: {
                            Sprite.canvas.placeActor(4, 29, 0, 320, 272);
                            break;
                        }
                        case 29: {
                            Sprite.canvas.placeActor(3, 30, 1, 54, -7);
                            break;
                        }
                        case 30: {
                            Sprite.canvas.placeActor(1, 31, 1, 145, -7);
                            break;
                        }
                        case 31: {
                            Sprite.canvas.releaseResources();
                            Sprite.canvas.setState((byte)1, 0);
                        }
                    }
                }
                // Each map decides what follows a finished script. Scripts 19, 1 and 20 chain to
                // 26 on some maps, and script 26, 21 or 23 ends the level on a screen change.
                switch (Sprite.canvas.levelId) {
                    case 0: {
                        switch (this.scriptId) {
                            case 19: {
                                this.startScript(26);
                                return;
                            }
                            case 26: {
                                Sprite.canvas.setScreen((byte)12);
                                return;
                            }
                            default: {
                                Sprite.canvas.showText = false;
                                Sprite.canvas.subState = 2;
                                return;
                            }
                        }
                    }
                    case 3: 
                    case 4: 
                    case 5: 
                    case 8: 
                    case 9: 
                    case 12: 
                    case 13: 
                    case 15: 
                    case 25: 
                    case 26: {
                        switch (this.scriptId) {
                            case 1: 
                            case 20: {
                                this.startScript(26);
                                return;
                            }
                            case 26: {
                                step = 100;
                                Sprite.canvas.setScreen((byte)12);
                                step = 101;
                                return;
                            }
                            default: {
                                Sprite.canvas.showText = false;
                                Sprite.canvas.subState = 2;
                                return;
                            }
                        }
                    }
                    case 7: {
                        switch (this.scriptId) {
                            case 21: {
                                Sprite.canvas.setScreen((byte)12);
                                return;
                            }
                            default: {
                                Sprite.canvas.showText = false;
                                Sprite.canvas.subState = 2;
                                return;
                            }
                        }
                    }
                    case 11: {
                        switch (this.scriptId) {
                            case 23: {
                                Sprite.canvas.setScreen((byte)12);
                                return;
                            }
                            default: {
                                Sprite.canvas.showText = false;
                                Sprite.canvas.subState = 2;
                                return;
                            }
                        }
                    }
                    case 19: {
                        switch (this.scriptId) {
                            case 1: 
                            case 20: {
                                Sprite.canvas.setScreen((byte)12);
                                return;
                            }
                            default: {
                                Sprite.canvas.showText = false;
                                Sprite.canvas.subState = 2;
                                return;
                            }
                        }
                    }
                    case 23: {
                        switch (this.scriptId) {
                            case 20: {
                                step = 108;
                                Sprite.canvas.setScreen((byte)0);
                                step = 104;
                                return;
                            }
                            default: {
                                Sprite.canvas.showText = false;
                                Sprite.canvas.subState = 2;
                                return;
                            }
                        }
                    }
                    // Maps without their own rule return control but leave showText unchanged.
                    default: {
                        Sprite.canvas.subState = 2;
                        return;
                    }
                }
            }
            step = 103;
            // command[0] is the opcode; command[1], when present, is its argument.
            this.command = GameLoader.scripts[this.scriptId][this.scriptStep];
            switch (this.command[0]) {
                // Opcode 4 is the forward jump. An argument starts a timer that isReady compares
                // against as a time limit.
                case 4: {
                    this.setState((byte)this.command[0]);
                    if (this.command.length > 1) {
                        this.timer = 1;
                        this.timerMax = this.command[1];
                        return;
                    }
                    return;
                }
                // Opcode 13 enters state 13. With argument 11 it starts the special only if 20
                // energy is available and specialReady is set. Example: energy 35 leaves 15 and
                // blocks another special until regeneration.
                case 13: {
                    this.setState((byte)this.command[0]);
                    short special = this.command[1];
                    switch (special) {
                        case 11: {
                            // Special 11 costs 20 energy and clears specialReady. It is refused if energy is
                            // under 20 or a special is already running.
                            if (this.energy >= 20 && this.specialReady) {
                                this.specialReady = false;
                                this.blinkCount = 0;
                                this.setState((byte)13);
                                this.energy -= 20;
                            }
                            break;
                        }
                    }
                    return;
                }
                // Opcode 61 does nothing, and isReady returns false for it, so the script stays on
                // this command.
                case 61: {
                    return;
                }
                // Opcode 100 waits: timer starts at 1 and isReady finishes once it passes
                // command[1].
                case 100: {
                    this.timer = 1;
                    this.timerMax = this.command[1];
                    return;
                }
                case 101: {
                    this.setFacing((byte)this.command[1]);
                    return;
                }
                default: {
                    // Any other nonnegative opcode is simply a state number.
                    if (this.command[0] >= 0) {
                        this.setState((byte)this.command[0]);
                        return;
                    }
                    // In canvas state 13 negative opcodes are skipped. Elsewhere they open screen
                    // 5 with text id equal to the absolute value minus 1 (for example -3 shows
                    // text 2), and the argument sets the text box mode.
                    if (Sprite.canvas.state == 13) {
                        return;
                    }
                    // negative commands switch to map (-command - 1)
                    Sprite.canvas.pendingTextId = Math.abs(this.command[0]) - 1;
                    Sprite.canvas.setScreen((byte)5);
                    Sprite.canvas.textBoxMode = this.command[1];
                    Sprite.canvas.showMessage(Sprite.canvas.pendingTextId);
                }
            }
        }
        catch (Exception exception) {
            System.out.println("---------->ex = " + exception + "debug  = " + step);
        }
    }

    /**
     * The body box for type 0. For type 3 while the npc is the player, a 10x10 box in front (35 right
     * or 42 left of posX, 29 up). Otherwise null, which no overlap test can match.
     */
    private int[] getHitBox(int type) {
        switch (type) {
            case 0: {
                return this.getCollisionBox(true);
            }
            case 3: {
                if (Sprite.canvas.player != null && Sprite.canvas.player.equals(Sprite.canvas.npc)) {
                    int[] box = new int[4];
                    int offset = (this.facingFlags & 1) == 1 ? 35 : -42;
                    box[0] = this.posX + offset;
                    box[1] = this.posY - 29;
                    box[2] = 10;
                    box[3] = 10;
                    return box;
                }
                break;
            }
        }
        return null;
    }

    /**
     * Gap kept between an actor and a crate it bumps sideways: 10 for type 0, 35 for type 3, 0 for
     * any other type.
     */
    private static int sideGap(int type) {
        switch (type) {
            case 0: {
                return 10;
            }
            case 3: {
                return 35;
            }
        }
        return 0;
    }

    /**
     * Extra distance behind a crate while pushing it: 17 for type 3, 0 otherwise.
     */
    private static int pushGap(int type) {
        switch (type) {
            case 0: {
                return 0;
            }
            case 3: {
                return 17;
            }
        }
        return 0;
    }

    /**
     * Twice the power. Example: an actor with power 10 deals 20.
     */
    final int getAttackDamage() {
        return this.power + this.power;
    }

    /**
     * Tells the script runner whether the current command has finished. It is false with no
     * command; some opcodes also snap position or change state on completion.
     */
    final boolean isReady() {
        if (this.command != null) {
            switch (this.command[0]) {
                case 3: {
                    // In canvas state 13, opcode 3 finishes once posY reaches command[1], snapping
                    // to it and standing. Otherwise it finishes on landing in state 0 or after its
                    // time limit.
                    if (Sprite.canvas.state == 13) {
                        short destY = this.command[1];
                        if (this.posY >= destY) {
                            this.posY = this.command[1];
                            this.setState((byte)0);
                            return true;
                        }
                        break;
                    } else if (this.action == 0) {
                        return true;
                    }
                    if (this.command.length <= 1 || this.timer <= this.timerMax) break;
                    return true;
                }
                case 61: {
                    return false;
                }
                case 7: 
                // Opcodes 1 and 7 walk to x command[1]: turn toward it, start walking from state 0
                // and stop on arrival.
                case 1: {
                    short destX = this.command[1];
                    if (this.posX == destX) {
                        this.setState((byte)0);
                        return true;
                    }
                    if (this.prevX < destX && (this.facingFlags & 1) != 1) {
                        this.setFacing((byte)1);
                    } else if (this.prevX > destX && (this.facingFlags & 1) != 0) {
                        this.setFacing((byte)0);
                    }
                    this.velX = this.applyFacing(this.velX);
                    if (this.action == 0) {
                        this.setState((byte)1);
                    }
                    // The signs of prevX and posX relative to the target differ once the target is
                    // passed. Example: prevX 96, posX 104, target 100 gives -4 times 4, which is
                    // negative, so posX snaps to 100.
                    if ((this.prevX - destX) * (this.posX - destX) < 0) {
                        this.posX = this.command[1];
                        this.setState((byte)0);
                        return true;
                    }
                    break;
                }
                case 100: {
                    if (this.timer > this.timerMax) {
                        return true;
                    }
                    break;
                }
                case 4: 
                case 5: 
                case 15: {
                    // In canvas state 13, jumps and falls are finished by this check rather than
                    // by tile collision.
                    if (Sprite.canvas.state == 13) {
                        // In state 13, falls end at y 272 with gravity 4 per tick applied here.
                        if (this.posY >= 272) {
                            this.posY = 272;
                            this.velY = 0;
                            this.velX = 0;
                            return true;
                        }
                        this.velY += 4;
                    }
                    if (this.action == 0) {
                        return true;
                    }
                    if (this.command.length <= 1 || this.timer <= this.timerMax) break;
                    return true;
                }
                default: {
                    if (this.command[0] < 0) {
                        return true;
                    }
                    // Other state opcodes finish on the last frame of their animation. Negative
                    // (text) opcodes finish at once.
                    if (this.frameStep < this.frameSequence.length - 1) break;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isGrabbing() {
        return this.grabTarget != null;
    }

    /**
     * Applies timed effects for a few scripts when event 1 arrives. Script 9 spawns an effect 320
     * pixels above the player at timer 6 and reveals this actor in state 2 at timer 21. Script 26
     * hides it with an effect at timer 10.
     */
    final void applyStep(int event) {
        switch (this.scriptId) {
            case 9: {
                switch (event) {
                    case 1: {
                        if (this.timer == 6) {
                            Effect.spawn(Sprite.canvas.player.posX, Sprite.canvas.player.posY - 320, 4, 12, 6);
                        }
                        if (this.timer == 21) {
                            this.visible = true;
                            this.setState((byte)2);
                            break;
                        }
                    }
                }
                break;
            }
            case 26: {
                switch (event) {
                    case 1: {
                        if (this.timer != 10) break;
                        this.visible = false;
                        Effect.spawn(Sprite.canvas.player.posX, Sprite.canvas.player.posY, 1, 12, 8);
                    }
                }
            }
        }
    }

    /**
     * Any hit enters state 11 (knockback and blinking). Negative amounts cost 1 life. energy never
     * exceeds life; at 0 life the actor enters the death state 14.
     */
    final void takeDamage(int amount) {
        if (this.invulnerable) {
            return;
        }
        this.setState((byte)11);
        // Example: life 100 and energy 100, hit for 8: life 92 and energy lowered to 92.
        if (amount >= 0) {
            this.life -= amount;
            if (this.energy >= this.life) {
                this.energy = this.life;
            }
        } else {
            this.life--;
        }
        if (this.life <= 0) {
            this.life = 0;
            this.energy = 0;
            this.setState((byte)14);
            // hurtTimer is cleared so the dying actor does not blink. Its action is 14, so the
            // damage checks skip it.
            this.hurtTimer = 0;
        }
    }

    /**
     * Draws only while visible, but the frame counter still advances while hidden, so blinking
     * does not slow animations.
     */
    final void draw(Graphics graphics) {
        if (this.visible) {
            super.drawParts(graphics);
        }
        // Frames advance only in subStates 2 and 4 or in state 13, so animations freeze
        // elsewhere.
        if (Sprite.canvas.subState == 2 || Sprite.canvas.subState == 4 || Sprite.canvas.state == 13) {
            ++this.frameStep;
        }
    }

    static {
        // Rows are variant; columns are state numbers giving an animation row. Rows 5-8 hold one
        // entry, so only state 0 may be used with those kinds.
        byte[][] actions = new byte[13][];
        // Row 0 is the identity map: state n uses animation row n for states 0-16.
        byte[] baseActions = new byte[17];
        baseActions[1] = 1;
        baseActions[2] = 2;
        baseActions[3] = 3;
        baseActions[4] = 4;
        baseActions[5] = 5;
        baseActions[6] = 6;
        baseActions[7] = 7;
        baseActions[8] = 8;
        baseActions[9] = 9;
        baseActions[10] = 10;
        baseActions[11] = 11;
        baseActions[12] = 12;
        baseActions[13] = 13;
        baseActions[14] = 14;
        baseActions[15] = 15;
        baseActions[16] = 16;
        actions[0] = baseActions;
        // Rows 1-4 differ only by an offset of 10 per row. For example, states 4 and 5 share row
        // 21 in row 1 and row 31 in row 2.
        actions[1] = new byte[]{17, 18, 19, 20, 21, 21, 17, 22, 23, 17, 17, 24, 17, 23, 25, 20, 26};
        actions[2] = new byte[]{27, 28, 29, 30, 31, 31, 27, 32, 33, 27, 27, 34, 27, 33, 35, 30, 36};
        actions[3] = new byte[]{37, 38, 39, 40, 41, 41, 37, 42, 43, 37, 37, 44, 37, 43, 45, 40, 46};
        actions[4] = new byte[]{47, 48, 49, 50, 51, 51, 47, 52, 53, 47, 47, 54, 47, 53, 55, 50, 56};
        actions[5] = new byte[]{11};
        actions[6] = new byte[]{12};
        actions[7] = new byte[]{13};
        actions[8] = new byte[]{14};
        // Rows 9-12 have 19 entries, so only those variants have animations for states 17 and 18.
        // Rows 0-4 stop at state 16.
        byte[] partnerActions = new byte[19];
        partnerActions[1] = 1;
        partnerActions[2] = 2;
        partnerActions[5] = 5;
        partnerActions[6] = 2;
        partnerActions[7] = 7;
        partnerActions[8] = 8;
        partnerActions[9] = 9;
        partnerActions[10] = 10;
        partnerActions[12] = 12;
        partnerActions[13] = 13;
        partnerActions[14] = 14;
        partnerActions[15] = 15;
        partnerActions[16] = 16;
        partnerActions[17] = 16;
        partnerActions[18] = 24;
        actions[9] = partnerActions;
        actions[10] = new byte[]{3, 4, 2, 3, 3, 5, 6, 7, 5, 9, 10, 3, 12, 13, 14, 15, 16, 15, 23};
        actions[11] = new byte[]{6, 7, 2, 6, 6, 5, 6, 7, 8, 8, 10, 6, 12, 13, 14, 15, 16, 17, 25};
        actions[12] = new byte[]{9, 10, 2, 9, 9, 5, 6, 7, 8, 9, 10, 9, 12, 13, 14, 15, 16, 18, 26};
        actionTable = actions;
        // Both rows start at 0 and grow with distance: row 0 reaches 25 at a distance of 48, and
        // row 1 reaches 37 at 64.
        byte[][] slopes = new byte[2][];
        byte[] gentleSlope = new byte[49];
        gentleSlope[1] = 1;
        gentleSlope[2] = 1;
        gentleSlope[3] = 2;
        gentleSlope[4] = 2;
        gentleSlope[5] = 3;
        gentleSlope[6] = 3;
        gentleSlope[7] = 4;
        gentleSlope[8] = 4;
        gentleSlope[9] = 5;
        gentleSlope[10] = 5;
        gentleSlope[11] = 6;
        gentleSlope[12] = 6;
        gentleSlope[13] = 7;
        gentleSlope[14] = 7;
        gentleSlope[15] = 8;
        gentleSlope[16] = 8;
        gentleSlope[17] = 9;
        gentleSlope[18] = 9;
        gentleSlope[19] = 10;
        gentleSlope[20] = 10;
        gentleSlope[21] = 11;
        gentleSlope[22] = 11;
        gentleSlope[23] = 12;
        gentleSlope[24] = 12;
        gentleSlope[25] = 13;
        gentleSlope[26] = 13;
        gentleSlope[27] = 14;
        gentleSlope[28] = 14;
        gentleSlope[29] = 15;
        gentleSlope[30] = 15;
        gentleSlope[31] = 16;
        gentleSlope[32] = 16;
        gentleSlope[33] = 17;
        gentleSlope[34] = 17;
        gentleSlope[35] = 18;
        gentleSlope[36] = 18;
        gentleSlope[37] = 19;
        gentleSlope[38] = 19;
        gentleSlope[39] = 20;
        gentleSlope[40] = 20;
        gentleSlope[41] = 21;
        gentleSlope[42] = 21;
        gentleSlope[43] = 22;
        gentleSlope[44] = 22;
        gentleSlope[45] = 23;
        gentleSlope[46] = 23;
        gentleSlope[47] = 24;
        gentleSlope[48] = 25;
        slopes[0] = gentleSlope;
        byte[] longSlope = new byte[65];
        longSlope[2] = 1;
        longSlope[3] = 1;
        longSlope[4] = 2;
        longSlope[5] = 3;
        longSlope[6] = 3;
        longSlope[7] = 4;
        longSlope[8] = 4;
        longSlope[9] = 5;
        longSlope[10] = 5;
        longSlope[11] = 6;
        longSlope[12] = 7;
        longSlope[13] = 7;
        longSlope[14] = 8;
        longSlope[15] = 8;
        longSlope[16] = 9;
        longSlope[17] = 9;
        longSlope[18] = 10;
        longSlope[19] = 11;
        longSlope[20] = 11;
        longSlope[21] = 12;
        longSlope[22] = 12;
        longSlope[23] = 13;
        longSlope[24] = 13;
        longSlope[25] = 14;
        longSlope[26] = 15;
        longSlope[27] = 15;
        longSlope[28] = 16;
        longSlope[29] = 16;
        longSlope[30] = 17;
        longSlope[31] = 17;
        longSlope[32] = 18;
        longSlope[33] = 19;
        longSlope[34] = 19;
        longSlope[35] = 20;
        longSlope[36] = 20;
        longSlope[37] = 21;
        longSlope[38] = 21;
        longSlope[39] = 22;
        longSlope[40] = 23;
        longSlope[41] = 23;
        longSlope[42] = 24;
        longSlope[43] = 24;
        longSlope[44] = 25;
        longSlope[45] = 25;
        longSlope[46] = 26;
        longSlope[47] = 27;
        longSlope[48] = 27;
        longSlope[49] = 28;
        longSlope[50] = 28;
        longSlope[51] = 29;
        longSlope[52] = 29;
        longSlope[53] = 30;
        longSlope[54] = 31;
        longSlope[55] = 31;
        longSlope[56] = 32;
        longSlope[57] = 32;
        longSlope[58] = 33;
        longSlope[59] = 33;
        longSlope[60] = 34;
        longSlope[61] = 35;
        longSlope[62] = 35;
        longSlope[63] = 36;
        longSlope[64] = 37;
        slopes[1] = longSlope;
        slopeTable = slopes;
        // Eleven entries, one for each stage rule 0-10 in advanceFrame.
        stageClearScripts = new byte[]{19, 20, 21, 20, 20, 23, 20, 20, 1, 20, 20};
    }
}
