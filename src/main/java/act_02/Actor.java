package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled actor: turns key codes into numbered states, runs per-frame physics and
 * collision in advanceFrame, and plays scripted cutscenes through updateState and isReady.
 */
public final class Actor
extends Actor2 {
    private byte repeatCount = 0;
    byte animTick;
    byte stance;
    short maxHp;
    private short hp;
    private short hpRegen;
    short xp;
    private byte comboCount;
    private short maxCharge;
    private int lastAction;
    private static int stateFlags;
    private byte hitStreak;
    boolean charging = false;
    Player2 standingOn;
    Enemy heldItem;
    private Mover grabTarget = null;
    static int comboTimer = 0;
    short bonusOffset = 0;
    short baseWidth;
    byte[] maxPower = new byte[]{6, 5, 5, 5, 14};
    int prevAnimSet = 0;
    private boolean pendingRelease = false;
    boolean attacking = false;
    private boolean hitThisFrame = false;
    boolean active = true;
    private boolean canMove = true;
    private int stepCount;
    private int maxSteps = 4;
    byte[] hitFrames = new byte[]{5, 6, 7, 8};
    byte[] altFrames = new byte[]{9, 10, 11, 12};
    private static byte[][] actionTable;
    boolean visible = false;
    private byte[] spacing = new byte[]{30, 30, 30, 10};
    private int hitCooldown;
    private static byte[][] slopeTable;
    int prevX;
    private static byte[] rewardLevels;
    int idleTicks = 0;
    private int fallTimer;
    boolean dead;

    public Actor() {
        this.phase = 0;
        this.setState((byte)0);
        this.applyFlags((byte)0, (byte)1);
        this.xp = 0;
        this.comboCount = 0;
        this.maxCharge = 999;
        this.stance = 1;
        this.minX = this.maxPower[this.actorKind];
        this.hpRegen = 4;
        this.life = this.maxHp = (short)(100 + this.baseWidth);
        this.hp = this.maxHp;
        if (!Sprite.stage.introDone) {
            this.bonusOffset = 59;
        }
        this.actorKind = 0;
        this.alive = true;
    }

    public Actor(int kind) {
        this.phase = 0;
        this.setState((byte)0);
        this.applyFlags((byte)0, (byte)1);
        this.xp = 0;
        this.comboCount = 0;
        this.maxCharge = 999;
        this.stance = 1;
        this.minX = 10;
        this.hpRegen = 4;
        this.life = this.maxHp = (short)(100 + this.baseWidth);
        this.hp = this.maxHp;
        this.bonusOffset = 59;
        this.team = 3;
        this.alive = true;
    }

    final void update3() {
        if (Sprite.stage.mode != 3) {
            this.advanceFrame();
            if (this.animTick != 0) {
                this.animTick = (byte)(this.animTick + 1);
                if (this.animTick % 2 == 0) {
                    this.visible = true;
                } else {
                    this.visible = false;
                }
                if (this.animTick >= 30) {
                    this.animTick = 0;
                    this.visible = true;
                }
            }
            if (this.fallTimer++ >= 20) {
                // Every 21 frames hp regains hpRegen (4) until it reaches life. If it is already
                // at or above life, it is reset to life.
                this.hp = this.hp >= this.life ? (short)this.life : (short)(this.hp + this.hpRegen);
                this.fallTimer = 0;
            }
            // After death, wait about 30 ticks of idleCounter before the stage switches.
            if (this.pendingRelease && Sprite.stage.idleCounter++ > 30) {
                Sprite.stage.setStage((byte)1);
                Sprite.stage.idleCounter = 0;
                this.pendingRelease = false;
            }
            if (Sprite.stage.mode == 4) {
                this.checkExit();
            }
        }
    }

    final void startAnimation(int script) {
        this.actionCode = -1;
        this.layer = (byte)script;
        this.updateState();
    }

    final void handleInput(int key) {
        // comboTimer counts up once it is nonzero and returns to 0 after a few presses.
        if (comboTimer != 0 && comboTimer++ >= 3) {
            comboTimer = 0;
        }
        stateFlags |= 7;
        // A repeat is the same nonzero key as last time. Several actions ignore repeats, so
        // holding a key does not retrigger them.
        boolean repeated = this.lastAction == key && key != 0;
        switch (key) {
            case 1: {
                if (this.equals(Sprite.stage.player) && Sprite.stage.player.velY == 0) {
                    this.setState((byte)18);
                }
                if (!Sprite.stage.partner.ready) {
                    return;
                }
                switch (this.state) {
                    case 0: 
                    case 12: {
                        int[] rect = this.getTileRect(4);
                        if (!repeated) {
                            if (!Sprite.stage.checkZone(this.getCollisionBox(true))) {
                                if (Sprite.stage.tileAt(rect[0], rect[1]) != 2 && Sprite.stage.tileAt(rect[0], rect[1]) != -2) {
                                    this.setState((byte)5);
                                }
                                break;
                            }
                            Sprite.stage.setStage((byte)10);
                            break;
                        }
                    }
                    break;
                    case 1: {
                        this.setState((byte)4);
                        break;
                    }
                    case 2: {
                        int[] rect = this.getTileRect(4);
                        int[] aheadRect = this.getTileRect(4);
                        int aheadTile = Sprite.stage.tileAt(aheadRect[0], aheadRect[1]);
                        if (aheadTile == 1 || Sprite.stage.tileAt(rect[0], rect[1]) == 5) {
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
            case 2: {
                if (!Sprite.stage.partner.ready) {
                    return;
                }
                switch (this.state) {
                    case 0: 
                    case 12: {
                        this.setState((byte)2);
                        break;
                    }
                    case 2: {
                        if (this.hasCarrier() && (!repeated || this.repeatCount > 1)) {
                            this.setState((byte)3);
                        }
                        int[] rect = this.getTileRect(5);
                        if (Sprite.stage.tileAt(rect[0], rect[1]) != 5 || repeated && this.repeatCount <= 1) break;
                        this.setState((byte)3);
                        comboTimer = 1;
                    }
                }
                break;
            }
            case 3: {
                switch (this.state) {
                    case 3: {
                        if ((this.facingFlags & 1) == 1) {
                            this.applyFlags((byte)0, (byte)0);
                            break;
                        }
                        this.velX = -6;
                        break;
                    }
                    case 0: 
                    case 12: {
                        if ((this.facingFlags & 1) == 1) {
                            this.applyFlags((byte)0, (byte)0);
                        }
                        this.setState((byte)1);
                        break;
                    }
                    case 2: {
                        if ((this.facingFlags & 1) == 1) {
                            this.applyFlags((byte)0, (byte)0);
                            break;
                        }
                        this.setState((byte)7);
                    }
                }
                break;
            }
            case 4: {
                switch (this.state) {
                    case 3: {
                        if ((this.facingFlags & 1) == 0) {
                            this.applyFlags((byte)0, (byte)1);
                            break;
                        }
                        this.velX = 6;
                        break;
                    }
                    case 0: 
                    case 12: {
                        if ((this.facingFlags & 1) == 0) {
                            this.applyFlags((byte)0, (byte)1);
                        }
                        this.setState((byte)1);
                        break;
                    }
                    case 2: {
                        if ((this.facingFlags & 1) == 0) {
                            this.applyFlags((byte)0, (byte)1);
                            break;
                        }
                        this.setState((byte)7);
                    }
                }
                break;
            }
            case 7: {
                if (!Sprite.stage.partner.ready && Sprite.stage.player.actorKind != 10 && Sprite.stage.player.actorKind != 11) {
                    return;
                }
                switch (this.state) {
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
            case 8: {
                Sprite.stage.keyReleased(0);
                break;
            }
            case 9: {
                if (this.equals(Sprite.stage.player) && Sprite.stage.player.velY == 0) {
                    this.setState((byte)18);
                }
                if (!Sprite.stage.partner.ready) {
                    return;
                }
                switch (this.state) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 12: {
                        int[] rect = this.getTileRect(4);
                        if (repeated) break;
                        if ((this.facingFlags & 1) == 1) {
                            this.applyFlags((byte)0, (byte)0);
                        }
                        if (Sprite.stage.tileAt(rect[0], rect[1]) != 2 && Sprite.stage.tileAt(rect[0], rect[1]) != -2) {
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
            case 10: {
                if (this.equals(Sprite.stage.player) && Sprite.stage.player.velY == 0) {
                    this.setState((byte)18);
                }
                if (!Sprite.stage.partner.ready) {
                    return;
                }
                switch (this.state) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 12: {
                        int[] rect = this.getTileRect(4);
                        if (repeated) break;
                        if ((this.facingFlags & 1) == 0) {
                            this.applyFlags((byte)0, (byte)1);
                        }
                        if (Sprite.stage.tileAt(rect[0], rect[1]) != 2 && Sprite.stage.tileAt(rect[0], rect[1]) != -2) {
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
            default: {
                switch (this.state) {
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
        if (this.lastAction == key) {
            this.repeatCount = (byte)(this.repeatCount + 1);
        } else {
            this.repeatCount = 0;
        }
        this.lastAction = key;
    }

    final void setState(byte newState) {
        switch (newState) {
            case 0: 
            case 12: {
                this.velX = 0;
                this.velY = 0;
                this.hitStreak = 0;
                this.canMove = true;
                break;
            }
            case 1: {
                this.velX = this.actorKind == 11 ? this.jitter(8) : (this.team == 0 ? this.jitter(8) : this.jitter(3));
                this.velY = 0;
                break;
            }
            case 9: {
                this.velX = Math.abs(this.posX - BossActor.lastActorX) >= 20 ? this.jitter(1) : this.jitter(0);
                break;
            }
            case 3: {
                if (Sprite.stage.stageId == 13) {
                    this.velX = 0;
                    this.velY = 71;
                    break;
                }
                this.velX = 0;
                this.velY = 1;
                break;
            }
            case 6: {
                this.velX = this.jitter(3);
                this.velY = 0;
                break;
            }
            case 7: {
                this.velX = this.jitter(5);
                this.velY = 0;
                break;
            }
            case 14: {
                this.velX = 0;
                this.velY = 0;
                break;
            }
            case 11: {
                this.animTick = 1;
                if (this.velY != 0) {
                    this.velX = 0;
                    this.velY = Math.abs(this.velY);
                } else {
                    int[] feet = this.getTileRect(5);
                    int centerCol = feet[0];
                    int leftCol = feet[0] - 3;
                    int rightCol = feet[0] + 3;
                    int row = feet[1];
                    boolean blocked = false;
                    if ((this.facingFlags & 1) == 1) {
                        int col = leftCol;
                        while (col <= centerCol) {
                            // Only the edge column is sampled on each pass, so blocked reflects
                            // that one tile.
                            int tile = Sprite.stage.tileAt(leftCol, row);
                            blocked = Actor2.isLandingTile(tile, this.velY);
                            ++col;
                        }
                    } else {
                        int col = rightCol;
                        while (col >= centerCol) {
                            int tile = Sprite.stage.tileAt(rightCol, row);
                            blocked = Actor2.isLandingTile(tile, this.velY);
                            --col;
                        }
                    }
                    if (blocked) {
                        this.velX = -this.jitter(6);
                    } else {
                        this.velX = 0;
                    }
                }
                this.canMove = true;
                break;
            }
            case 15: {
                this.velY = 1;
                break;
            }
            case 4: {
                // hitStreak allows at most two jumps before landing resets it. The second needs
                // bit 0 of stateFlags, and a refused jump keeps the current state.
                if (++this.hitStreak > 2) {
                    return;
                }
                if (this.hitStreak == 2 && (stateFlags & 1) == 0) {
                    return;
                }
                if (this.hitStreak == 1) {
                    this.velY = -20;
                    this.velX = this.jitter(7);
                    break;
                }
                this.velY = -17;
                this.velX = this.jitter(8);
                break;
            }
            case 5: {
                if (++this.hitStreak > 2) {
                    return;
                }
                if (this.hitStreak == 2 && (stateFlags & 1) == 0) {
                    return;
                }
                if (this.hitStreak == 1) {
                    this.velY = -20;
                    break;
                }
                this.velY = -18;
                break;
            }
            default: {
                this.velY = 0;
                this.velX = 0;
            }
        }
        this.state = newState;
        newState = this.state;
        // The animation row comes from actionTable only when the stage target is the player or
        // this actor is on team 0. Otherwise state 0 uses the prevAnimSet row and every other
        // state uses row 0. With no target at all the row is 0.
        byte animRow = Sprite.stage.target != null ? (Sprite.stage.target.equals(Sprite.stage.player) ? actionTable[this.actorKind][newState] : (this.team == 0 ? actionTable[this.actorKind][newState] : (newState == 0 ? actionTable[this.prevAnimSet][newState] : 0))) : 0;
        byte frameRow = animRow;
        // A table entry of -1 means "use the state number itself as the frame row".
        if (animRow == -1) {
            frameRow = this.state;
        }
        // frames is replaced on every state change and frameIndex restarts at 0, so the first
        // frame of the new state is ready before the next draw.
        this.frames = GameLoader.drawShortsB[this.team][frameRow];
        this.frameIndex = 0;
        this.frame = this.frames[this.frameIndex];
    }

    final void advanceFrame() {
        try {
            // draw() advances frameIndex, so it can reach frames.length here. The end of an
            // animation is detected at that point and chains to the follow-up state.
            if (this.frameIndex >= this.frames.length) {
                this.frameIndex = 0;
                switch (this.state) {
                    case 10: 
                    case 11: 
                    case 13: {
                        this.setState((byte)0);
                        break;
                    }
                    case 14: {
                        this.setState((byte)0);
                        this.ready = false;
                        this.visible = false;
                        this.pendingRelease = true;
                        this.stance = (byte)(this.stance - 1);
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
                    // During stage 13 the attack animation returns with frameIndex already reset
                    // to 0 and does not fall back to state 0, so the attack loops until a script
                    // changes the state.
                    case 8: {
                        if (Sprite.stage.stageId == 13) {
                            return;
                        }
                        this.setState((byte)0);
                        break;
                    }
                    case 17: {
                        this.setState((byte)0);
                        break;
                    }
                    // State 18 hands control to the partner when it ends. The partner appears at
                    // the player's x and above the player by spacing[actorKind % 9], for example
                    // 30 for kind 0 or 10 for kind 3. It faces the same way and starts in state 4.
                    case 18: {
                        this.setState((byte)0);
                        Sprite.stage.target = Sprite.stage.partner;
                        Sprite.stage.partner.ready = true;
                        Sprite.stage.partner.visible = true;
                        Sprite.stage.player.setState((byte)0);
                        Sprite.stage.target.posX = Sprite.stage.target.nextX = Sprite.stage.player.posX;
                        Sprite.stage.target.posY = Sprite.stage.target.nextY = Sprite.stage.player.posY - this.spacing[this.actorKind % 9];
                        Sprite.stage.target.facingFlags = Sprite.stage.player.facingFlags;
                        Sprite.stage.target.setState((byte)4);
                    }
                }
            }
            this.frame = this.frames[this.frameIndex];
            if (this.state == 9) {
                if (this.frame == 47 && this.frameIndex == 8) {
                    Sprite.stage.triggerArea(5, 5, 2, 2);
                }
            } else if (this.state == 13 && this.frame == 35 && this.frameIndex == 11) {
                Projectile.spawn(0, this.jitter(14), 5, this.posX + this.jitter(40), this.posY - 13, 1, 5, Sprite.stage.camX);
                Sprite.stage.target.canMove = true;
            }
            // States 8, 16 and 9 are the attack states. Only while in one of them are projectiles
            // spawned and attack boxes built.
            if (this.state != 8 && this.state != 16 && this.state != 9) {
                if (this.state == 0 && this.stepCount != 0) {
                    this.stepCount = this.stepCount >= this.maxSteps ? 0 : this.stepCount + 1;
                }
            } else if (this.actorKind == 10) {
                if (this.frame >= 6) {
                    int kind = (this.facingFlags & 1) == 1 ? 39 : 1;
                    int offset = (this.facingFlags & 1) == 1 ? -1 : -4;
                    if (this.frame == 6 && this.frameIndex == 3) {
                        Projectile.spawn(kind, this.jitter(14), 5, this.posX + this.jitter(47) + offset, this.posY - 41, 3, 1, Sprite.stage.camX);
                    } else if (this.frame == 6 && this.frameIndex == 5) {
                        Projectile.spawn(kind, this.jitter(14), 5, this.posX + this.jitter(47) + offset, this.posY - 41, 3, 1, Sprite.stage.camX);
                    } else if (this.frame == 6 && this.frameIndex == 7) {
                        Projectile.spawn(kind, this.jitter(14), 5, this.posX + this.jitter(47) + offset, this.posY - 41, 3, 1, Sprite.stage.camX);
                    } else if (this.frame == 8 && this.frameIndex == 9) {
                        Projectile.spawn(kind, this.jitter(14), 5, this.posX + this.jitter(47) + offset, this.posY - 41, 3, 1, Sprite.stage.camX);
                    } else if (this.frame == 8 && this.frameIndex == 11) {
                        Projectile.spawn(kind, this.jitter(14), 5, this.posX + this.jitter(47) + offset, this.posY - 41, 3, 1, Sprite.stage.camX);
                    } else if (this.frame == 8 && this.frameIndex == 13) {
                        Projectile.spawn(kind, this.jitter(14), 5, this.posX + this.jitter(47) + offset, this.posY - 41, 3, 1, Sprite.stage.camX);
                    }
                }
            } else {
                if (this.actorKind == 2) {
                    if (this.frame == 90 && this.frameIndex == 2) {
                        Sprite.stage.triggerArea(0, 6, 0, 1);
                    }
                } else if (this.actorKind == 3) {
                    if (this.frame == 126 && this.frameIndex == 9) {
                        Projectile.spawnFacing(0, this.jitter(14), 5, this.posX + this.jitter(42), this.posY - 17, 1, 5, Sprite.stage.camX, this.facingFlags);
                    }
                } else if (this.actorKind == 4) {
                    int offset = (this.facingFlags & 1) == 1 ? 12 : -4;
                    if (this.frame == 155 && this.frameIndex == 7) {
                        Projectile.spawnFacing(0, this.jitter(14), 5, this.posX + this.jitter(20) + offset, this.posY - 20, 1, 8, Sprite.stage.camX, this.facingFlags);
                    }
                    if (this.frame == 156 && this.frameIndex == 9) {
                        Projectile.spawnFacing(0, this.jitter(14), 5, this.posX + this.jitter(20) + offset, this.posY - 20, 1, 8, Sprite.stage.camX, this.facingFlags);
                    }
                    if (this.frame == 157 && this.frameIndex == 11) {
                        Projectile.spawnFacing(0, this.jitter(14), 5, this.posX + this.jitter(20) + offset, this.posY - 20, 1, 8, Sprite.stage.camX, this.facingFlags);
                    }
                }
                int[] attackBox;
                if (GameLoader.attackFrameMap != null) {
                    // actor kinds 0-4 use their own rows of the attack box tables
                    int tableRow = this.team;
                    switch (this.actorKind) {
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
                    // Frame-accurate attack box. attackFrameMap maps (team, state) to a box set,
                    // and attackFrameIndex maps that set and the current frame to a rectangle. -1
                    // at either step means this frame has no box.
                    if ((boxSet = GameLoader.attackFrameMap[this.team][this.state]) != -1 && GameLoader.attackFrameIndex[tableRow][boxSet][this.frameIndex] != -1) {
                        byte boxIndex = GameLoader.attackFrameIndex[tableRow][boxSet][this.frameIndex];
                        int[] box = new int[4];
                        box[0] = this.posX + GameLoader.attackRects[tableRow][boxIndex][0];
                        box[1] = this.posY + GameLoader.attackRects[tableRow][boxIndex][1];
                        box[2] = GameLoader.attackRects[tableRow][boxIndex][2];
                        box[3] = GameLoader.attackRects[tableRow][boxIndex][3];
                        // When facing left, the box is mirrored around posX. For example, with
                        // posX 100, x offset 10 and width 20 the box starts at 100-10-20 = 70
                        // instead of 110.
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
                Sprite.stage.setHitbox(attackBox);
                Enemy enemy;
                // hitCooldown stays at 1 after the first hit until a new attack (key 7) resets it.
                // At most one enemy, guard or player is hit per attack, in that order of priority.
                if (Sprite.stage.enemies != null && (enemy = (Enemy)GameCanvas.findHit(attackBox, Sprite.stage.enemies)) != null && this.hitCooldown == 0) {
                    Sprite.stage.collectAt(enemy.tileX, enemy.tileY);
                    enemy.reset();
                    ++this.hitCooldown;
                }
                Enemy guard;
                if (Sprite.stage.guards != null && (guard = (Enemy)GameCanvas.findHit(attackBox, Sprite.stage.guards)) != null && this.hitCooldown == 0) {
                    guard.damage -= 4;
                    guard.lit = 1;
                    ++this.hitCooldown;
                }
                if (Sprite.stage.players != null) {
                    Player2 other = (Player2)GameCanvas.findHit(attackBox, Sprite.stage.players);
                    if (this.team == 3 && other != null && other.state == 1 && this.hitCooldown == 0) {
                        other.hitX -= 4;
                        other.hitFlag = 1;
                        ++this.hitCooldown;
                    }
                }
            }
            // Movement and collision run only for the stage's player or partner, and never while
            // dying (state 14) or while waiting for the release timer.
            if (this.state != 14 && !this.pendingRelease && (this.equals(Sprite.stage.player) || this.equals(Sprite.stage.partner))) {
                this.nextX = this.posX + this.velX;
                this.nextY = this.posY + this.velY;
                this.prevX = this.posX;
                Pickup pickup;
                if (Sprite.stage.mode == 2 && Sprite.stage.pickups != null && this.state != 4 && this.state != 3 && this.state != 15
                        && (pickup = Sprite.stage.pickupAt(this.getCollisionBox(true), this.getCollisionBox(false))) != null && pickup.alive) {
                    GameLoader.progressFlags[pickup.index] = 1;
                }
                int[] body = this.getCollisionBox(true);
                // Each projectRects row holds a map id followed by x, y, w, h. Only rows for the
                // current map are tested.
                for (int i = 0; i < GameLoader.projectRects.length; ++i) {
                    if (GameLoader.projectRects[i][0] != Sprite.stage.mapId) continue;
                    int[] rect = new int[]{GameLoader.projectRects[i][1], GameLoader.projectRects[i][2], GameLoader.projectRects[i][3], GameLoader.projectRects[i][4]};
                    if (!Sprite.overlaps(body, rect)) continue;
                    Sprite.stage.hasEvent = true;
                }
                // Each record slot has its own completion rule: some need a flag equal to 1,
                // others a counter threshold (7, 4 or 8). A few slots also clear a rewardFlags
                // entry on success. Once unlocked, the cutscene script chosen from rewardLevels
                // starts.
                if (Sprite.stage.mode == 2 && GameLoader.unlockFlagsA[GameLoader.recordSlot] != -1) {
                    boolean unlocked;
                    byte slot = GameLoader.recordSlot;
                    switch (slot) {
                        case 0: {
                            unlocked = GameLoader.progressFlags[0] == 1;
                            break;
                        }
                        case 1: {
                            unlocked = GameLoader.progressFlags[1] >= 7;
                            break;
                        }
                        case 2: {
                            if (GameLoader.progressFlags[2] == 1) {
                                GameLoader.rewardFlags[1] = 0;
                                unlocked = true;
                                break;
                            }
                            unlocked = false;
                            break;
                        }
                        case 3: {
                            unlocked = GameLoader.progressFlags[3] >= 4;
                            break;
                        }
                        case 4: {
                            unlocked = GameLoader.progressFlags[4] == 1;
                            break;
                        }
                        case 5: {
                            if (GameLoader.progressFlags[5] == 1) {
                                GameLoader.rewardFlags[2] = 0;
                                unlocked = true;
                                break;
                            }
                            unlocked = false;
                            break;
                        }
                        case 6: {
                            unlocked = GameLoader.progressFlags[6] >= 4;
                            break;
                        }
                        case 7: {
                            if (GameLoader.progressFlags[7] == 1) {
                                GameLoader.rewardFlags[3] = 0;
                                unlocked = true;
                                break;
                            }
                            unlocked = false;
                            break;
                        }
                        case 8: {
                            if (GameLoader.progressFlags[8] == 1) {
                                GameLoader.rewardFlags[4] = 0;
                                unlocked = true;
                                break;
                            }
                            unlocked = false;
                            break;
                        }
                        case 9: {
                            unlocked = GameLoader.progressFlags[9] >= 8;
                            break;
                        }
                        case 10: {
                            unlocked = GameLoader.progressFlags[10] == 1;
                            break;
                        }
                        default: {
                            unlocked = false;
                        }
                    }
                    if (unlocked) {
                        Sprite.stage.nextSpecial = rewardLevels[GameLoader.recordSlot];
                        this.startAnimation(Sprite.stage.nextSpecial);
                    }
                }
                if (GameLoader.mapRects[Sprite.stage.mapId] != null) {
                    if (this.equals(Sprite.stage.partner)) {
                        // The partner checks overlap with the player only while airborne in state
                        // 3, 15 or 11 with nonzero velY. hitThisFrame makes the handover to the
                        // player fire once per contact rather than every frame.
                        if (this.state != 3 && this.state != 15 && this.state != 11 || this.velY == 0) {
                            this.hitThisFrame = false;
                        } else {
                            int[] box = this.getCollisionBox(true);
                            Actor player = Sprite.stage.player;
                            int playerX = player.nextX;
                            int playerY = player.nextY;
                            int topCut = 0;
                            // The player box mirrors with facing. Facing right it starts at the
                            // drawBytesE offset. Facing left it starts at -(width + offset), so it
                            // lies on the other side of posX.
                            int offsetX = (player.facingFlags & 1) == 1 ? (int)GameLoader.drawBytesE[player.team][player.state << 1] : -(GameLoader.drawBytesF[player.team][player.state << 1] + GameLoader.drawBytesE[player.team][player.state << 1]);
                            switch (player.actorKind) {
                                case 12: {
                                    topCut = 20;
                                    break;
                                }
                            }
                            int[] playerBox = new int[]{playerX + offsetX, playerY - GameLoader.drawBytesF[player.team][(player.state << 1) + 1] + topCut, GameLoader.drawBytesF[player.team][player.state << 1], GameLoader.drawBytesF[player.team][(player.state << 1) + 1] - topCut};
                            if (Sprite.overlaps(box, playerBox)) {
                                if (!this.hitThisFrame) {
                                    this.idleTicks = 1;
                                    this.animTick = 0;
                                    this.ready = false;
                                    Sprite.stage.target = Sprite.stage.player;
                                    Sprite.stage.target.setState((byte)17);
                                    this.hitThisFrame = true;
                                }
                            } else {
                                this.idleTicks = 0;
                                this.hitThisFrame = false;
                            }
                        }
                    } else {
                        this.idleTicks = 1;
                    }
                }
                Enemy spring;
                // A spring acts only while its mode is neither onMode nor offMode. Every case
                // moves it into one of those modes or kills it, so each spring triggers once.
                if (Sprite.stage.springs != null && (spring = (Enemy)GameCanvas.findHit(this.getCollisionBox(true), Sprite.stage.springs)) != null && spring.mode != spring.onMode && spring.mode != spring.offMode) {
                    switch (spring.state) {
                        case 0: {
                            // This loop revives every dead spark, not just the first free one.
                            for (int i = 0; i < Sprite.stage.sparks.length; ++i) {
                                if (Sprite.stage.sparks[i].alive) continue;
                                Sprite.stage.sparks[i].alive = true;
                                Sprite.stage.sparks[i].posX = spring.posX;
                                Sprite.stage.sparks[i].posY = spring.posY;
                                Sprite.stage.sparks[i].offsetY = 0;
                            }
                            spring.alive = false;
                            spring.mode = spring.offMode;
                            Effect.spawn(spring.posX + spring.width, spring.posY + 10 + spring.height, 1, 12, 0);
                            break;
                        }
                        case 1: {
                            if (this.xp < this.maxCharge) {
                                ++this.xp;
                            }
                            spring.mode = spring.onMode;
                            Effect.spawn(spring.posX + spring.width, spring.posY + 10 + spring.height, 1, 12, 0);
                            break;
                        }
                        case 2: {
                            this.dead = true;
                            spring.alive = false;
                            Effect.spawnFollowing(this.posX, this.posY, 12, 4, 46, true, false);
                            Effect.spawn(spring.posX, spring.posY, 1, 12, 0);
                            break;
                        }
                        case 3: {
                            Effect.spawn(spring.posX + spring.width, spring.posY + 10 + spring.height, 1, 12, 0);
                            spring.alive = false;
                            ++GameLoader.progressFlags[6];
                        }
                    }
                }
                if (Sprite.stage.bullets != null) {
                    Bullet bullet = (Bullet)GameCanvas.findHit(this.getCollisionBox(false), Sprite.stage.bullets);
                    if (bullet != null) {
                        // The counter is incremented and then checked for > 0, so every bullet
                        // restores 20 life, capped at maxHp. The counter returns to 0 each time.
                        this.comboCount = (byte)(this.comboCount + 1);
                        if (this.comboCount > 0) {
                            if (this.life != this.maxHp) {
                                this.life += 20;
                                if (this.life >= this.maxHp) {
                                    this.life = this.maxHp;
                                }
                            }
                            this.comboCount = 0;
                        }
                        bullet.alive = false;
                    }
                }
                if (Sprite.stage.hazards != null) {
                    Hazard hazard = (Hazard)GameCanvas.findHit(this.getCollisionBox(true), Sprite.stage.hazards);
                    if (hazard != null) {
                        // The actor is pushed out to the side it came from, by its half width
                        // (drawBytesF + drawBytesE). A walking or running state stops on contact.
                        if (this.velX >= 0) {
                            this.nextX = hazard.posX - (GameLoader.drawBytesF[this.team][this.state << 1] + GameLoader.drawBytesE[this.team][this.state << 1]);
                        } else if (this.velX < 0) {
                            this.nextX = hazard.posX + hazard.width + (GameLoader.drawBytesF[this.team][this.state << 1] + GameLoader.drawBytesE[this.team][this.state << 1]);
                        }
                        if (this.state == 1) {
                            this.setState((byte)0);
                        }
                        if (this.state == 7) {
                            this.setState((byte)2);
                        }
                    }
                }
                if (Sprite.stage.movers != null) {
                    if (!this.hasCarrier()) {
                        Mover mover = Sprite.stage.moverAt(this.getCollisionBox(true));
                        if (mover != null && mover.state != 2 && mover.state != 7) {
                            // The actor lands on a mover only when falling, with its lower box
                            // outside the mover's top strip (bounds y + 5) and its posY at or
                            // above that line. This keeps an actor rising through the mover from
                            // snapping onto it.
                            boolean falling = this.velY >= 0;
                            boolean outside = !Sprite.overlapsRect(mover.getBounds()[0], mover.getBounds()[1] + 5, mover.getBounds()[2], mover.getBounds()[3], this.getCollisionBox(false));
                            boolean above = this.posY <= mover.getBounds()[1] + 5;
                            if (falling && outside && above) {
                                if (mover.kind == 11) {
                                    mover.enabled = true;
                                }
                                this.riding = mover;
                                mover.carried = this;
                                byte landState;
                                // Phase 0 or 1 lands in state 0. Any other phase passes -1, which
                                // falls to setState's default branch and zeroes velocity.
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
                                this.nextY = mover.getBounds()[1] + 1;
                            }
                        }
                    } else if (!Sprite.overlaps(this.getCollisionBox(false), this.riding.getBounds()) || this.posY > this.riding.getBounds()[1] + 5) {
                        this.riding.carried = null;
                        this.riding = null;
                    }
                }
                if (GameLoader.mapFlags != null) {
                    int slopeIndex = -1;
                    int slopeY = 0;
                    int tableIndex = 0;
                    int index = 0;
                    while (index < GameLoader.mapFlags.length) {
                        // Each mapFlags word packs a slope: bits 21-31 left, bits 10-20 top, bits
                        // 1-9 width, bit 0 rising. For example, left 64, top 128, width 32, rising
                        // 0 packs as (64<<21)|(128<<10)|(32<<1).
                        int left = GameLoader.mapFlags[index] >> 21 & 0x7FF;
                        int top = GameLoader.mapFlags[index] >> 10 & 0x7FF;
                        int width = GameLoader.mapFlags[index] >> 1 & 0x1FF;
                        int height;
                        // Maps 0/1 and 17/19 use slopeTable rows 0 and 1, with heights 32 and 34.
                        // Every other map uses 45-degree slopes whose height equals their width.
                        switch (Sprite.stage.mapId) {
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
                        int rising = GameLoader.mapFlags[index] & 1;
                        if (this.nextX < left || this.nextX > left + width || this.nextY < top || this.nextY > top + height) {
                            // The actor has just left the slope it was standing on (hitStun stores
                            // its index). It is snapped to the matching end height so it does not
                            // drop off the last pixel.
                            if (this.velY >= 0 && this.frozen && this.hitStun == index) {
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
                        if (width == height) {
                            offset = this.nextX - left;
                        } else {
                            // On shallow slopes the table maps x offset to rise. For example,
                            // gentleSlope[10] is 5, so 10 pixels in gives 5 pixels of height. The
                            // index must stay below the table length (49 or 65).
                            offset = slopeTable[tableIndex][this.nextX - left];
                        }
                        // A falling (rising == 0) slope measures from the bottom edge, so the
                        // height decreases as x grows.
                        slopeY = rising == 0 ? top + height - offset : top + offset;
                        boolean landed = false;
                        // The snap tolerance is widest when moving sideways (14 px) so walking
                        // down a slope keeps contact. It is narrower when falling (9 px) or
                        // standing (5 px).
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
                            this.hitStun = (byte)index;
                            this.frozen = true;
                        }
                        // Only the first slope whose box contains nextX/nextY is examined. Slopes
                        // must not overlap.
                        break;
                    }
                    if (slopeIndex != -1) {
                        if ((this.state == 3 || this.state == 15 || this.state == 4 || this.state == 5) && this.velY >= 0) {
                            this.setState((byte)0);
                        }
                        if (this.state != 4 && this.velY >= 0) {
                            this.nextY = slopeY;
                        }
                    } else {
                        this.hitStun = -1;
                        this.frozen = false;
                    }
                }
                if (Sprite.stage.players != null) {
                    Player2[] players = Sprite.stage.players;
                    Player2 found = null;
                    int count = 0;
                    for (int i = 0; i < players.length; ++i) {
                        // Land on another player only when falling into its top. The lower box
                        // must not already overlap it, the upper box must, and posY must be at or
                        // above its top. A player in state 1 cannot be stood on.
                        if (!players[i].alive || this.velY <= 0 || Sprite.overlaps(players[i].getBounds(), this.getCollisionBox(false)) || !Sprite.overlaps(players[i].getBounds(), this.getCollisionBox(true)) || this.posY > players[i].posY - players[i].height || players[i].state == 1) continue;
                        found = players[i];
                        ++count;
                    }
                    if (count != 0) {
                        this.setState((byte)0);
                        this.standingOn = found;
                        this.nextY = found.posY - found.height + 1;
                        this.velX = 0;
                        count = 0;
                    }
                    if (this.standingOn != null && !Sprite.overlaps(this.getCollisionBox(true), this.standingOn.getBounds())) {
                        this.standingOn = null;
                    }
                    for (int i = 0; i < players.length; ++i) {
                        if (!players[i].alive || !Sprite.overlaps(players[i].getBounds(), this.getCollisionBox(true)) || this.posY != players[i].posY - players[i].height + 1 || this.state != 7 && this.state != 1 && this.state != 6) continue;
                        found = players[i];
                        ++count;
                    }
                    if (count != 0) {
                        this.standingOn = found;
                        this.nextY = found.posY - found.height + 1;
                    }
                    for (int i = 0; i < players.length; ++i) {
                        // Players that overlap sideways push this actor out by half their width
                        // plus a per-team gap: 10 for team 0, 35 for team 3. The player being
                        // stood on is skipped.
                        if (!players[i].alive || !Sprite.overlaps(players[i].getBounds(), this.getHitBox(this.team)) || players[i].equals(this.standingOn)) continue;
                        if (this.state != 6) {
                            if (this.posX < players[i].posX) {
                                this.nextX = players[i].posX - players[i].width / 2 - getOffsetX(this.team);
                            } else if (this.posX > players[i].posX) {
                                this.nextX = players[i].posX + players[i].width / 2 + getOffsetX(this.team);
                            }
                            if (this.state == 1 && players[i].contains(this.getHitBox(this.team))) {
                                if ((stateFlags & 4) != 0 && this.team == 3 && this.actorKind == 9) {
                                    this.setState((byte)6);
                                } else {
                                    this.setState((byte)0);
                                }
                            }
                            continue;
                        }
                        if (this.state != 6 || !players[i].contains(this.getHitBox(this.team))) continue;
                        if ((this.facingFlags & 1) == 1 && this.posX < players[i].posX) {
                            this.nextX = players[i].posX - players[i].width / 2 - (GameLoader.drawBytesF[this.team][this.state << 1] + GameLoader.drawBytesE[this.team][this.state << 1]) + 3 - getOffsetY(this.team);
                        } else if ((this.facingFlags & 1) == 0 && this.posX > players[i].posX) {
                            this.nextX = players[i].posX + players[i].width / 2 + (GameLoader.drawBytesF[this.team][this.state << 1] + GameLoader.drawBytesE[this.team][this.state << 1]) - 3 + getOffsetY(this.team);
                        }
                        if (this.posX < players[i].posX && (this.facingFlags & 1) == 1 || this.posX > players[i].posX && (this.facingFlags & 1) == 0) {
                            // push the other player along, stopping at walls and letting it fall off ledges
                            Sprite pushed = players[i];
                            // The pushed player moves by this actor's velX. Tiles in its body rows
                            // at the leading column stop it flush against the tile edge. Without a
                            // wall, each x along the path is checked for floor tiles (2, 4, -2);
                            // missing floor adds gravity capped at 16.
                            int speed = this.velX;
                            if (pushed.velY <= 0) {
                                int targetX = pushed.posX + speed;
                                pushed.velX = speed;
                                int topRow = GameCanvas.tileRowOf(pushed.posY - pushed.height) + 1;
                                int bottomRow = GameCanvas.tileRowOf(pushed.posY) - 1;
                                int column = speed > 0 ? GameCanvas.tileColOf(targetX + pushed.width / 2) : GameCanvas.tileColOf(targetX - pushed.width / 2);
                                int row = topRow;
                                while (true) {
                                    if (row > bottomRow) {
                                        if (speed != 0) {
                                            int max = Math.max(pushed.posX, targetX);
                                            int min = Math.min(pushed.posX, targetX);
                                            for (int stepX = min; stepX <= max; ++stepX) {
                                                int leftCol = GameCanvas.tileColOf(stepX - pushed.width / 2 + 2);
                                                int rightCol = GameCanvas.tileColOf(stepX + pushed.width / 2 - 2);
                                                int footRow = GameCanvas.tileColOf(pushed.posY);
                                                boolean supported = false;
                                                for (int col = leftCol; col <= rightCol; ++col) {
                                                    int tile = Sprite.stage.tileAt(col, footRow);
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
                                    if (Actor2.isPassable(Sprite.stage.tileAt(column, row))) {
                                        if (speed > 0) {
                                            targetX = (column << 4) - pushed.width / 2;
                                        } else if (speed < 0) {
                                            // (column + 1) << 4 is the right edge of the tile.
                                            // Subtracting 1 keeps the half-width inside the open
                                            // tile.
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
                if (Sprite.stage.ropes != null) {
                    if (!this.isGrabbing()) {
                        Mover rope = (Mover)GameCanvas.findHit(this.getCollisionBox(true), Sprite.stage.ropes);
                        // A rope is grabbed only from at or above its anchor y. A fall or jump
                        // state is cancelled to standing.
                        if (rope != null && this.posY <= rope.posY) {
                            this.grabTarget = rope;
                            rope.carried = this;
                            if (this.state == 3 || this.state == 15 || this.state == 4 || this.state == 5) {
                                this.setState((byte)0);
                            }
                        }
                    } else if (!Sprite.overlaps(this.getCollisionBox(false), this.grabTarget.getBounds())) {
                        this.grabTarget.carried = null;
                        this.grabTarget = null;
                    }
                }
                if (Sprite.stage.traps != null) {
                    for (int i = 0; i < Sprite.stage.traps.length; ++i) {
                        // Trap landing uses the same falling-onto-top test as players, and sinks
                        // 12 pixels into the trap so the actor rests inside it.
                        if (this.velY <= 0 || Sprite.overlaps(Sprite.stage.traps[i].getBounds(), this.getCollisionBox(false)) || !Sprite.overlaps(Sprite.stage.traps[i].getBounds(), this.getCollisionBox(true)) || this.posY > Sprite.stage.traps[i].posY - Sprite.stage.traps[i].height) continue;
                        this.heldItem = Sprite.stage.traps[i];
                        this.setState((byte)0);
                        this.nextY = Sprite.stage.traps[i].posY - Sprite.stage.traps[i].height + 12;
                        Sprite.stage.traps[i].onTouch(this);
                    }
                    if (this.heldItem != null && !Sprite.overlaps(this.getCollisionBox(true), this.heldItem.getBounds())) {
                        this.heldItem = null;
                    }
                    for (int i = 0; i < Sprite.stage.traps.length; ++i) {
                        if (this.heldItem != null || !Sprite.overlaps(Sprite.stage.traps[i].getBounds(), this.getCollisionBox(true)) || Sprite.stage.traps[i].equals(Sprite.stage.traps)) continue;
                        if (this.posX < Sprite.stage.traps[i].posX) {
                            this.nextX = Sprite.stage.traps[i].posX - Sprite.stage.traps[i].width / 2 - 10;
                        } else if (this.posX > Sprite.stage.traps[i].posX) {
                            this.nextX = Sprite.stage.traps[i].posX + Sprite.stage.traps[i].width / 2 + 10;
                        }
                        if (this.state != 1) continue;
                        this.setState((byte)0);
                    }
                }
                // animTick is nonzero during post-hit blinking, so no damage is taken until the
                // 30-tick blink finishes.
                if (this.animTick == 0 && this.state != 14) {
                    int[] hurtBox = this.getCollisionBox(true);
                    Sprite monster;
                    if ((monster = (Projectile)GameCanvas.findHit(hurtBox, Sprite.stage.monsters)) != null) {
                        Effect.spawnFollowing(monster.posX, monster.posY, 13, 4, 1, false, true);
                        if (monster.team == 1 && monster.state == 4) {
                            monster.alive = false;
                        }
                        this.takeDamage(8);
                    }
                    if (Sprite.stage.coins != null && GameCanvas.findHit(this.getCollisionBox(false), Sprite.stage.coins) != null && this.actorKind != 12 && this.idleTicks == 0) {
                        this.takeDamage(10);
                    }
                    Mover mover;
                    if (Sprite.stage.movers != null && (mover = (Mover)GameCanvas.findHit(this.getCollisionBox(false), Sprite.stage.movers)) != null && (mover.state == 2 || mover.state == 7)) {
                        this.takeDamage(10);
                    }
                    if (Sprite.stage.spikes != null && GameCanvas.findHit(hurtBox, Sprite.stage.spikes) != null) {
                        this.takeDamage(10);
                    }
                }
                Sprite.stage.checkZone(this.getCollisionBox(true));
                if (this.equals(Sprite.stage.player)) {
                    if (GameCanvas.intersects(this.getCollisionBox(true), Sprite.stage.getScreenRect())) {
                        if (Sprite.stage.isOnPlatform(this.getCollisionBox(true))) {
                            Sprite.stage.lockFlag = true;
                        }
                    } else {
                        Sprite.stage.lockFlag = false;
                    }
                } else if (Sprite.stage.isBelow(this.getCollisionBox(true))) {
                    Sprite.stage.followFlag = true;
                }
                if (Sprite.stage.mode == 2 && Sprite.stage.autoFlag && Sprite.stage.mode != 10) {
                    Sprite.stage.checkLanding(this.getCollisionBox(true));
                }
            }
            if (Sprite.stage.stageId == 5) {
                switch (this.state) {
                    case 3: {
                        if (this.team == 0) {
                            // Gravity applies only on stage 5. Team 0 accelerates by 5 and other
                            // teams by 7 per frame; falls are capped at 28.
                            this.velY = this.velY >= 28 ? 28 : this.velY + 5;
                            break;
                        }
                        this.velY = this.velY >= 28 ? 28 : this.velY + 7;
                        break;
                    }
                    case 4: {
                        // Upward jump speed decays by 4 per frame. At the apex state 4 picks up
                        // horizontal drift, then falls with air control up to ±8.
                        if (this.velY < 0) {
                            this.velY += 4;
                            if (this.velY >= 0) {
                                this.velY = 0;
                                this.velX = this.jitter(2);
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
                    case 14: {
                        this.velX = this.jitter(3);
                        this.velY = 0;
                        break;
                    }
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
                switch (this.state) {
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
                        int[] rect = this.getTileRect(6);
                        // On a landing tile, vertical movement is resolved first so the actor
                        // settles before sliding sideways. Otherwise horizontal movement goes
                        // first.
                        if (Actor2.isLandingTile(Sprite.stage.tileAt(rect[0], rect[1]), this.velY)) {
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
                // Positions commit only on stage 5. Elsewhere nextX/nextY are computed but
                // posX/posY stay put.
                this.posX = this.nextX;
                this.posY = this.nextY;
            }
        }
        catch (Exception exception) {
            System.out.println("actor action ex = " + exception);
        }
    }

    private void applyVelocityX() {
        if (this.velX != 0) {
            boolean blocked = this.tryMove(0);
            if (blocked) {
                switch (this.state) {
                    case 1: {
                        this.setState((byte)0);
                        break;
                    }
                    case 7: {
                        this.setState((byte)2);
                    }
                }
            }
            // After a horizontal block, vertical movement is retried at once so a wall hit in
            // mid-air still falls.
            if (blocked) {
                this.applyVelocityY();
            }
        } else {
            this.checkGround(0);
        }
    }

    private void applyVelocityY() {
        if (this.velY < 0) {
            if (this.tryMove(1)) {
                switch (this.state) {
                    case 4: 
                    case 5: {
                        this.velY = 1;
                    }
                }
            }
        } else if (this.velY > 0) {
            if (this.tryMove(1)) {
                switch (this.state) {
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

    private void checkGround(int axis) {
        if (axis == 0) {
            // With no horizontal motion, the actor is pushed out of any solid tile beside its
            // body. Tiles are 16 px, so col << 4 is the left edge of column col.
            int halfWidth = GameLoader.drawBytesF[this.team][this.state << 1] + GameLoader.drawBytesE[this.team][this.state << 1];
            int rightTop = this.getTileRect(2)[1];
            int rightBottom = this.getTileRect(3)[1];
            int rightCol = this.getTileRect(2)[0];
            for (int row = rightTop; row <= rightBottom; ++row) {
                int tile = Sprite.stage.tileAt(rightCol, row);
                if (!Actor2.isPassable(tile)) continue;
                this.nextX = (rightCol << 4) - halfWidth;
            }
            int leftTop = this.getTileRect(0)[1];
            int leftBottom = this.getTileRect(1)[1];
            int leftCol = this.getTileRect(0)[0];
            for (int row = leftTop; row <= leftBottom; ++row) {
                int tile = Sprite.stage.tileAt(leftCol, row);
                if (!Actor2.isPassable(tile)) continue;
                this.nextX = (leftCol + 1 << 4) + halfWidth;
            }
            return;
        }
        if (axis == 1) {
            int[] rect;
            switch (this.state) {
                case 1: 
                case 2: 
                case 6: 
                case 7: 
                case 12: 
                case 0: {
                    rect = this.getTileRect(5);
                    // A ground state begins falling (state 3) only if nothing supports it: no tile
                    // below, mover, slope, player, rope, trap or a tile of type 5/-5.
                    if (this.tryMove(1) || this.hasCarrier() || this.frozen || this.standingOn != null || this.isGrabbing() || this.heldItem != null || Sprite.stage.tileAt(rect[0], rect[1]) == 5 || Sprite.stage.tileAt(rect[0], rect[1]) == -5) break;
                    this.setState((byte)3);
                }
            }
            switch (this.state) {
                case 0: 
                case 2: 
                case 12: {
                    rect = this.getTileRect(6);
                    int tile = Sprite.stage.tileAt(rect[0], rect[1]);
                    if (tile == 5 || tile == -5 || !Actor2.isLandingTile(tile, this.velY) || !this.hasCarrier()) break;
                    this.setState((byte)3);
                }
            }
        }
    }

    final void updateState() {
        int step = 0;
        try {
            // actionCode starts at -1 from startAnimation, so the first call reads command 0.
            this.actionCode++;
            step = 1;
            // When the script runs out, the next step depends on stage and map. Stage 13 queues
            // the next cutscene layer (27 to 31). Each map either chains to layer 26, changes
            // stage, or returns control with mode 2.
            if (this.actionCode >= GameLoader.scripts[this.layer].length) {
                step = 2;
                if (Sprite.stage.stageId == 13) {
                    switch (this.layer) {
                        case 27: {
                            Sprite.stage.queueScene(2, 28, 1, 145, -7);
                            break;
                        }
                        case 28: {
                            Sprite.stage.queueScene(4, 29, 0, 320, 272);
                            break;
                        }
                        case 29: {
                            Sprite.stage.queueScene(3, 30, 1, 54, -7);
                            break;
                        }
                        case 30: {
                            Sprite.stage.queueScene(1, 31, 1, 145, -7);
                            break;
                        }
                        case 31: {
                            Sprite.stage.endScene();
                            Sprite.stage.changeStage((byte)1, 0);
                        }
                    }
                }
                switch (Sprite.stage.mapId) {
                    case 0: {
                        switch (this.layer) {
                            case 19: {
                                this.startAnimation(26);
                                return;
                            }
                            case 26: {
                                Sprite.stage.setStage((byte)12);
                                return;
                            }
                            default: {
                                Sprite.stage.scripted = false;
                                Sprite.stage.mode = 2;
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
                        switch (this.layer) {
                            case 1: 
                            case 20: {
                                this.startAnimation(26);
                                return;
                            }
                            case 26: {
                                step = 100;
                                Sprite.stage.setStage((byte)12);
                                step = 101;
                                return;
                            }
                            default: {
                                Sprite.stage.scripted = false;
                                Sprite.stage.mode = 2;
                                return;
                            }
                        }
                    }
                    case 7: {
                        switch (this.layer) {
                            case 21: {
                                Sprite.stage.setStage((byte)12);
                                return;
                            }
                            default: {
                                Sprite.stage.scripted = false;
                                Sprite.stage.mode = 2;
                                return;
                            }
                        }
                    }
                    case 11: {
                        switch (this.layer) {
                            case 23: {
                                Sprite.stage.setStage((byte)12);
                                return;
                            }
                            default: {
                                Sprite.stage.scripted = false;
                                Sprite.stage.mode = 2;
                                return;
                            }
                        }
                    }
                    case 19: {
                        switch (this.layer) {
                            case 1: 
                            case 20: {
                                Sprite.stage.setStage((byte)12);
                                return;
                            }
                            default: {
                                Sprite.stage.scripted = false;
                                Sprite.stage.mode = 2;
                                return;
                            }
                        }
                    }
                    case 23: {
                        switch (this.layer) {
                            case 20: {
                                step = 108;
                                Sprite.stage.setStage((byte)0);
                                step = 104;
                                return;
                            }
                            default: {
                                Sprite.stage.scripted = false;
                                Sprite.stage.mode = 2;
                                return;
                            }
                        }
                    }
                    default: {
                        Sprite.stage.mode = 2;
                        return;
                    }
                }
            }
            step = 103;
            // Each command row starts with an opcode. Values of 0 and above are states; 100 is a
            // wait of command[1] ticks; 101 sets facing; negatives warp to another map.
            this.command = GameLoader.scripts[this.layer][this.actionCode];
            switch (this.command[0]) {
                case 4: {
                    this.setState((byte)this.command[0]);
                    if (this.command.length > 1) {
                        this.timer = 1;
                        this.timerMax = this.command[1];
                        return;
                    }
                    return;
                }
                case 13: {
                    this.setState((byte)this.command[0]);
                    short special = this.command[1];
                    switch (special) {
                        case 11: {
                            // Special 11 costs 20 hp and locks movement. It is refused if hp is
                            // under 20 or a special is already running.
                            if (this.hp >= 20 && this.canMove) {
                                this.canMove = false;
                                this.specialTick = 0;
                                this.setState((byte)13);
                                this.hp = (short)(this.hp - 20);
                            }
                            break;
                        }
                    }
                    return;
                }
                case 61: {
                    return;
                }
                case 100: {
                    this.timer = 1;
                    this.timerMax = this.command[1];
                    return;
                }
                case 101: {
                    this.applyFlags((byte)0, (byte)this.command[1]);
                    return;
                }
                default: {
                    if (this.command[0] >= 0) {
                        this.setState((byte)this.command[0]);
                        return;
                    }
                    if (Sprite.stage.stageId == 13) {
                        return;
                    }
                    // negative commands switch to map (-command - 1)
                    Sprite.stage.nextMap = Math.abs(this.command[0]) - 1;
                    Sprite.stage.setStage((byte)5);
                    Sprite.stage.entryPoint = this.command[1];
                    Sprite.stage.loadMap(Sprite.stage.nextMap);
                }
            }
        }
        catch (Exception exception) {
            System.out.println("---------->ex = " + exception + "debug  = " + step);
        }
    }

    /**
     * The body box for team 0. For team 3 with the player targeted, a 10x10 box in front (35 right
     * or 42 left of posX, 29 up). Otherwise null, which no overlap test can match.
     */
    private int[] getHitBox(int team) {
        switch (team) {
            case 0: {
                return this.getCollisionBox(true);
            }
            case 3: {
                if (Sprite.stage.target != null && Sprite.stage.target.equals(Sprite.stage.player)) {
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

    private static int getOffsetX(int team) {
        switch (team) {
            case 0: {
                return 10;
            }
            case 3: {
                return 35;
            }
        }
        return 0;
    }

    private static int getOffsetY(int team) {
        switch (team) {
            case 0: {
                return 0;
            }
            case 3: {
                return 17;
            }
        }
        return 0;
    }

    final int getAttackRange() {
        return this.minX + this.minX;
    }

    /**
     * Tells the script runner whether the current command has finished, so updateState may
     * advance.
     */
    final boolean isReady() {
        if (this.command != null) {
            switch (this.command[0]) {
                case 3: {
                    if (Sprite.stage.stageId == 13) {
                        short destY = this.command[1];
                        if (this.posY >= destY) {
                            this.posY = this.command[1];
                            this.setState((byte)0);
                            return true;
                        }
                        break;
                    } else if (this.state == 0) {
                        return true;
                    }
                    if (this.command.length <= 1 || this.timer <= this.timerMax) break;
                    return true;
                }
                case 61: {
                    return false;
                }
                case 7: 
                case 1: {
                    short destX = this.command[1];
                    if (this.posX == destX) {
                        this.setState((byte)0);
                        return true;
                    }
                    // Facing follows the direction to destX, judged from the previous frame's x.
                    if (this.prevX < destX && (this.facingFlags & 1) != 1) {
                        this.applyFlags((byte)0, (byte)1);
                    } else if (this.prevX > destX && (this.facingFlags & 1) != 0) {
                        this.applyFlags((byte)0, (byte)0);
                    }
                    this.velX = this.jitter(this.velX);
                    if (this.state == 0) {
                        this.setState((byte)1);
                    }
                    // A sign change between prev and current distance means destX was passed this
                    // frame. The actor is clamped onto it so it cannot walk past.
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
                    if (Sprite.stage.stageId == 13) {
                        // In stage 13, falls end at y 272 with gravity 4 per tick applied here.
                        if (this.posY >= 272) {
                            this.posY = 272;
                            this.velY = 0;
                            this.velX = 0;
                            return true;
                        }
                        this.velY += 4;
                    }
                    if (this.state == 0) {
                        return true;
                    }
                    if (this.command.length <= 1 || this.timer <= this.timerMax) break;
                    return true;
                }
                default: {
                    if (this.command[0] < 0) {
                        return true;
                    }
                    // Plain animation commands finish on their last frame.
                    if (this.frameIndex < this.frames.length - 1) break;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isGrabbing() {
        return this.grabTarget != null;
    }

    final void setAction(int event) {
        switch (this.layer) {
            case 9: {
                switch (event) {
                    case 1: {
                        if (this.timer == 6) {
                            Effect.spawn(Sprite.stage.target.posX, Sprite.stage.target.posY - 320, 4, 12, 6);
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
                        Effect.spawn(Sprite.stage.target.posX, Sprite.stage.target.posY, 1, 12, 8);
                    }
                }
            }
        }
    }

    /**
     * Any hit enters state 11 (knockback and blinking). Negative amounts cost 1 life. hp never
     * exceeds life; at 0 life the actor enters the death state 14.
     */
    final void takeDamage(int amount) {
        if (this.dead) {
            return;
        }
        this.setState((byte)11);
        if (amount >= 0) {
            this.life -= amount;
            if (this.hp >= this.life) {
                this.hp = this.life;
            }
        } else {
            this.life--;
        }
        if (this.life <= 0) {
            this.life = 0;
            this.hp = 0;
            this.setState((byte)14);
            this.animTick = 0;
        }
    }

    final void draw(Graphics graphics) {
        if (this.visible) {
            super.drawParts(graphics);
        }
        // Frames advance only during modes 2 and 4 or in stage 13, so animations freeze in other
        // modes.
        if (Sprite.stage.mode == 2 || Sprite.stage.mode == 4 || Sprite.stage.stageId == 13) {
            ++this.frameIndex;
        }
    }

    static {
        // Rows are actorKind; columns are state numbers giving an animation row. Rows 5-8 hold one
        // entry, so only state 0 may be used with those kinds.
        byte[][] actions = new byte[13][];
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
        actions[1] = new byte[]{17, 18, 19, 20, 21, 21, 17, 22, 23, 17, 17, 24, 17, 23, 25, 20, 26};
        actions[2] = new byte[]{27, 28, 29, 30, 31, 31, 27, 32, 33, 27, 27, 34, 27, 33, 35, 30, 36};
        actions[3] = new byte[]{37, 38, 39, 40, 41, 41, 37, 42, 43, 37, 37, 44, 37, 43, 45, 40, 46};
        actions[4] = new byte[]{47, 48, 49, 50, 51, 51, 47, 52, 53, 47, 37, 54, 47, 53, 55, 50, 56};
        actions[5] = new byte[]{11};
        actions[6] = new byte[]{12};
        actions[7] = new byte[]{13};
        actions[8] = new byte[]{14};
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
        byte[][] slopes = new byte[2][];
        // Rise is about half of x, from 0 to 25 over 48 px.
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
        // Rise is about 0.58 of x, from 0 to 37 over 64 px.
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
        rewardLevels = new byte[]{19, 20, 21, 20, 20, 23, 20, 20, 1, 20, 20};
    }
}
