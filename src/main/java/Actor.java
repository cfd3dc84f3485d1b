/**
 * One thing in a level: the player (slot 0), an enemy, a pickup, a door, a hostage, an objective,
 * a thrown grenade or an explosion. Game steers, moves and collides every actor; the actor's own
 * rules run when its scripts or Game call setAction, and when Game checks its contact with the
 * player. update only draws it. kind comes from obj.bin: 0 scenery and effects, 1 the player, 2 an
 * enemy, 3 a pickup, 4 a hostage, 5 an objective, 17 a door, 18 a locked door, 20 the lift out.
 *
 * Flag bits: 0x1 target velocity comes from the keys and lasts one tick, 0x2 has met the player
 * (an enemy has spotted him, a door has told him it is shut), 0x8 can be aimed at, 0x10 does not
 * move, 0x40 dead or used up, 0x80 carries a weapon, 0x100 is never put back into the map, 0x200
 * steers to destX, destY, 0x400 arrives faster, 0x800 has arrived, 0x1000 reacts to the player's
 * touch, 0x4000 collides with tiles, 0x8000 has hit a tile.
 */
public final class Actor {
    private static final byte KIND_ENEMY = 2;
    private static final byte KIND_PICKUP = 3;
    private static final byte KIND_HOSTAGE = 4;
    private static final byte KIND_OBJECTIVE = 5;
    private static final byte KIND_DOOR = 17;
    private static final byte KIND_LOCKED_DOOR = 18;
    private static final byte KIND_LIFT = 20;
    // Steps per direction, clockwise from 0 up to 7 up-left.
    private static final int[] STEP_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] STEP_Y = {-1, -1, 0, 1, 1, 1, 0, -1};
    // Message rows shown by freed hostages, the later ones giving an item through the soft key.
    private static final byte[] RESCUE_MESSAGES = {25, 1, 3, 29, 30, 31, 26};

    // First animation of each script set: bruce.scr, objects.scr, baddies.scr.
    public static int[] scripts;
    public static int scriptCount = 3;
    // Scratch values of Game's steering.
    public static int accelX, accelY, speedX, speedY, accelShift;
    // Outputs of aim, inRange and isReachable.
    public static int aimX, aimY, dxTarget, dyTarget, fallbackX, fallbackY;
    // Slot of the objective the player is working on, or -1.
    public static int pickedIndex = -1;
    // Set while an explosion deals its damage.
    private static boolean inBlast;

    public boolean active, visible, solid;
    public int posX, posY, fixedX, fixedY, velX, velY, targetVelX, targetVelY;
    public int destX, destY, maxSpeed, flags, collisionFlags;
    public short health, radius, boundsX, boundsY;
    public byte state, kind, direction, actionStep;
    // Map entry the actor was spawned from (layer, index) and its type, or -1.
    public byte spawnLayer, spawnIndex, spawnValue;
    public Animator mainAnim, legsAnim, overlayAnim, armsAnim;

    public Actor() {
        deactivate();
    }

    // Frees the slot and puts back the values a newly spawned actor starts with.
    public void deactivate() {
        active = false;
        visible = false;
        mainAnim = new Animator(Animator.defaultSet);
        legsAnim = new Animator(Animator.defaultSet);
        overlayAnim = new Animator(Animator.defaultSet);
        armsAnim = null;
        health = 40;
        radius = 3;
        boundsX = 8;
        boundsY = 8;
        maxSpeed = 2;
        velX = velY = targetVelX = targetVelY = 0;
        collisionFlags = 0;
        actionStep = 0;
    }

    // Draws each animator that shows a frame; visible tells whether any of it is on screen.
    public void update() {
        if ((flags & 1) != 0) {
            targetVelX = 0;
            targetVelY = 0;
        }
        visible = draw(mainAnim) | draw(legsAnim) | draw(overlayAnim) | draw(armsAnim);
    }

    private boolean draw(Animator anim) {
        return anim != null && anim.frameId != -1
                && TileMap.addFrameSprite((short) (posX - TileMap.cameraX), (short) (posY - TileMap.cameraY),
                        anim.frameId, direction, -1, (byte) 1, false) != -1;
    }

    /**
     * Actions: 0 stand, 1 walk, 2 knocked back, 3 fire standing, 4 fire walking, 5 aim a grenade, 6
     * throw it, 7 land, 9 die, 10 explode, 11 strike the player, 13 open, 14 take a hit, 16 chase
     * the player, 19 shut, and 20 look for the player, which an enemy's script repeats and which
     * leaves the state alone.
     */
    public void setAction(byte action) {
        if (action == 20) {
            look();
            return;
        }
        state = action;
        actionStep = 0;
        switch (action) {
            case 0:
                legsAnim.play((byte) 0);
                armsAnim.play((byte) 7);
                break;
            case 1:
                legsAnim.play((byte) 1);
                armsAnim.play((byte) 8);
                break;
            case 2:
                legsAnim.play((byte) 2);
                armsAnim.play((byte) 9);
                break;
            case 3:
                legsAnim.play((byte) 0);
                armsAnim.play((byte) 3);
                break;
            case 4:
                armsAnim.play((byte) 3);
                break;
            case 5:
                legsAnim.play((byte) 0);
                armsAnim.play((byte) 5);
                break;
            case 6:
                armsAnim.play((byte) 6);
                break;
            case 7:
                legsAnim.play((byte) 0);
                armsAnim.play((byte) 10);
                break;
            case 9:
                die();
                break;
            case 10:
                int x = posX;
                int y = posY;
                deactivate();
                TileMap.spawnExplosion(x, y);
                break;
            case 11:
                strike();
                break;
            case 13:
                markTiles(false);
                flags |= 0x40;
                if (kind != KIND_LIFT) {
                    flags &= ~0x1000;
                }
                mainAnim.play((byte) (kind == KIND_LIFT ? 15 : 13));
                break;
            case 14:
                flags &= ~0x200;
                targetVelX = targetVelY = 0;
                legsAnim.play((byte) 5);
                break;
            case 16:
                flags |= 0x200;
                legsAnim.play((byte) 1);
                break;
            case 19:
                // Doors and the lift take their size from the map's table for their type.
                TileMap.applyObjectBounds(this, spawnValue);
                markTiles(true);
                break;
        }
    }

    // Sets or clears the solid bits of the tiles the actor's bounds cover.
    private void markTiles(boolean solid) {
        for (int y = (posY - (boundsY >> 1)) >> 3; y <= (posY + (boundsY >> 1) - 1) >> 3; y++) {
            for (int x = (posX - (boundsX >> 1)) >> 3; x <= (posX + (boundsX >> 1) - 1) >> 3; x++) {
                int index = y * TileMap.mapWidth + x;
                if (solid) {
                    TileMap.solidMask[index >> 3] |= 1 << (index & 7);
                } else {
                    TileMap.solidMask[index >> 3] &= ~(1 << (index & 7));
                }
            }
        }
    }

    /**
     * The player's death ends the level: a life is lost if one is left and the level is replayed
     * (results 1, or 4 after an explosion), else the result screen follows (2, or 3). An enemy's
     * death counts a kill, and a kill by an explosion too.
     */
    private void die() {
        flags = (flags | 0x40) & ~0x200;
        velX = velY = targetVelX = targetVelY = 0;
        legsAnim.play((byte) 4);
        if (armsAnim != null) {
            armsAnim.play((byte) 9);
        }
        if (this == Game.player) {
            Game.hudHidden = true;
            Game.showBars = true;
            Game.levelResult = Game.lives > 0 ? (inBlast ? 4 : 1) : (inBlast ? 3 : 2);
            if (Game.lives > 0) {
                Game.lives--;
            }
            Game.transitionTimer = 96;
        } else {
            Game.kills++;
            if (inBlast) {
                Game.blastKills++;
            }
        }
    }

    // An enemy hits the player it touches and knocks him away.
    private void strike() {
        flags &= ~0x200;
        targetVelX = targetVelY = 0;
        if (armsAnim != null) {
            armsAnim.play((byte) 3);
        }
        Actor player = Game.player;
        Game.hitsTaken++;
        Game.changeHealth(-30);
        if (player.state != 9) {
            player.velX = player.posX > posX ? 512 : player.posX < posX ? -512 : 0;
            player.velY = player.posY > posY ? 512 : player.posY < posY ? -512 : 0;
            player.setAction((byte) 2);
        }
    }

    /**
     * An enemy that sees the player (within 64 pixels, nothing solid between) counts as having
     * spotted him, and from then on chases him and now and then fires at him while he is in sight.
     */
    private void look() {
        Actor player = Game.player;
        if ((flags & 0x40) != 0) {
            return;
        }
        boolean seen = (player.flags & 0x40) == 0 && inRange(player, 4) && canAttack(player);
        if ((flags & 2) == 0) {
            if (!seen) {
                return;
            }
            flags |= 2;
            Game.timesSpotted++;
        }
        destX = player.posX;
        destY = player.posY;
        if (state != 16) {
            setAction((byte) 16);
        }
        if (seen && Game.hurtTimer == 0 && GameResources.randomRange(0, 4) == 0) {
            turnToActor(player);
            armsAnim.play((byte) 3);
            spawnPuff(posX, posY);
            GameResources.playEffect(1);
            Game.hurtTimer = 64;
            Game.hitsTaken++;
            Game.changeHealth(-10);
        }
    }

    /**
     * Tells whether other stands within this actor's bounds widened by 4 pixels. For an actor that
     * reacts to the player's touch, it also runs that reaction.
     */
    public boolean touches(Actor other) {
        boolean touching = Math.abs(other.posX - posX) < (boundsX >> 1) + 4
                && Math.abs(other.posY - posY) < (boundsY >> 1) + 4;
        if ((flags & 0x1000) != 0 && other == Game.player) {
            switch (kind) {
                case KIND_PICKUP:
                    if (touching) {
                        pickUp();
                    }
                    break;
                case KIND_HOSTAGE:
                    if (touching) {
                        free();
                    }
                    break;
                case KIND_OBJECTIVE:
                    work(touching);
                    break;
                default:
                    reachDoor(touching);
            }
        }
        return touching;
    }

    // Types 32 to 39 give ammo, grenades, health, the key, the flashlight, a life and the two
    // bonus counters; any other pickup gives bonusC. Each floats its text (2 to 10) and is gone.
    private void pickUp() {
        switch (spawnValue) {
            case 32:
                Game.ammo += Game.maxAmmo;
                GameResources.resetMenuItem(2, false);
                break;
            case 33:
                Game.grenades += 2;
                GameResources.resetMenuItem(1, false);
                break;
            case 34:
                Game.changeHealth(50);
                break;
            case 35:
                Game.hasKey = true;
                break;
            case 36:
                Game.hasFlashlight = true;
                Game.flashlightsFound++;
                break;
            case 37:
                Game.lives++;
                GameResources.resetMenuItem(4, false);
                break;
            case 38:
                Game.bonusF++;
                break;
            case 39:
                Game.bonusG++;
                break;
            default:
                Game.bonusC++;
                GameResources.resetMenuItem(3, false);
        }
        Game.itemsCollected++;
        GameResources.playEffect(3);
        Game.showFloatingText((byte) (spawnValue >= 32 && spawnValue < 40 ? spawnValue - 30 : 10));
        deactivate();
    }

    // A freed hostage counts a rescue; the last one of the level sets flagHostages.
    private void free() {
        flags = (flags | 0x40) & ~0x1000;
        mainAnim.play((byte) 1);
        Game.rescues++;
        GameResources.playEffect(3);
        if (Game.hostagesLeft > 0 && --Game.hostagesLeft == 0) {
            Game.playerFlags |= Game.flagHostages;
            GameResources.openBoxDefault(7, 0, 0, 0);
        } else {
            GameResources.openBoxDefault(RESCUE_MESSAGES[Game.rescues % RESCUE_MESSAGES.length], 0, 0, 0);
        }
    }

    /**
     * The player works on an objective while he stands at it, which fills the bar under him; a
     * full bar counts it done, and the last one of the level sets flagBombs. Walking away empties
     * the bar.
     */
    private void work(boolean touching) {
        int index = 0;
        while (TileMap.actors[index] != this) {
            index++;
        }
        if (!touching) {
            if (pickedIndex == index) {
                pickedIndex = -1;
                Game.showProgressBar = false;
            }
            return;
        }
        if (pickedIndex != index) {
            pickedIndex = index;
            Game.showProgressBar = true;
            Game.progressMax = 100;
            Game.progressValue = 0;
        }
        if ((Game.progressValue += 2) >= Game.progressMax) {
            pickedIndex = -1;
            Game.showProgressBar = false;
            flags = (flags | 0x40) & ~0x1000;
            mainAnim.play((byte) 17);
            GameResources.playEffect(3);
            if (Game.bombsLeft > 0 && --Game.bombsLeft == 0) {
                Game.playerFlags |= Game.flagBombs;
                GameResources.openBoxDefault(6, 0, 0, 0);
            } else {
                GameResources.openBoxDefault(4, 0, 0, 0);
            }
        }
    }

    /**
     * A door opens at the player's touch, a locked one only once he has the key. The lift ends
     * the level in success once both level flags are set. Otherwise the player is told once per
     * approach: message 0 through doorTimer at a locked door, message 11 at the lift.
     */
    private void reachDoor(boolean touching) {
        if (!touching) {
            flags &= ~2;
        } else if (kind == KIND_DOOR || kind == KIND_LOCKED_DOOR && Game.hasKey) {
            setAction((byte) 13);
        } else if (kind == KIND_LIFT && (Game.playerFlags & (Game.flagBombs | Game.flagHostages)) == (Game.flagBombs | Game.flagHostages)) {
            setAction((byte) 13);
            flags &= ~0x1000;
            // The last level has no next one: its end shows the result screen.
            Game.levelResult = Game.levelNumber == 9 ? 6 : 0;
            Game.transitionTimer = 48;
            Game.vignetteX = (short) (Game.player.posX - 19);
            Game.vignetteY = (short) (Game.player.posY - 27);
        } else if ((flags & 2) == 0) {
            flags |= 2;
            if (kind == KIND_LOCKED_DOOR) {
                Game.doorTimer = 0;
            } else {
                GameResources.openBoxDefault(11, 0, 0, 0);
            }
        }
    }

    // Every actor of the given kind that this one touches takes action: chasing enemies open the
    // doors they run into.
    public void interact(byte kind, byte action) {
        for (int i = 0; i < 48; i++) {
            Actor other = TileMap.actors[i];
            if (other.active && other.kind == kind && (other.flags & 0x40) == 0 && touches(other)) {
                other.setAction(action);
            }
        }
    }

    // Takes amount of health; at zero or below the actor dies, else it takes action.
    public void hurt(byte action, short amount) {
        flags |= 2;
        if ((health -= amount) <= 0) {
            setAction((byte) 9);
        } else {
            setAction(action);
        }
    }

    // A muzzle flash above x, y.
    public static void spawnPuff(int x, int y) {
        TileMap.spawnActor(12, x, y - 12, -1, -1, false);
    }

    /**
     * An explosion at x, y: within 24 pixels the player loses 60 health, enemies die and doors are
     * blown open.
     */
    public static void explodeAt(int x, int y) {
        inBlast = true;
        for (int i = 0; i < 48; i++) {
            Actor actor = TileMap.actors[i];
            if (actor.active && (actor.flags & 0x40) == 0 && Math.abs(actor.posX - x) < 24 && Math.abs(actor.posY - y) < 24) {
                if (actor == Game.player) {
                    Game.changeHealth(-60);
                } else if (actor.kind == KIND_ENEMY) {
                    actor.hurt((byte) 14, (short) 100);
                } else if (actor.kind == KIND_DOOR || actor.kind == KIND_LOCKED_DOOR) {
                    actor.setAction((byte) 13);
                }
            }
        }
        inBlast = false;
    }

    // Sets the target velocity for the facing direction: straight or diagonal speed.
    public void setWalkVelocity(short straight, short diagonal) {
        int speed = (direction & 1) == 0 ? straight : diagonal;
        targetVelX = STEP_X[direction] * speed;
        targetVelY = STEP_Y[direction] * speed;
    }

    // Faces the one of the eight directions closest to the point.
    public void turnTo(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        if (dx == 0 && dy == 0) {
            return;
        }
        if (Math.abs(dx) > Math.abs(dy) * 2) {
            direction = (byte) (dx > 0 ? 2 : 6);
        } else if (Math.abs(dy) > Math.abs(dx) * 2) {
            direction = (byte) (dy > 0 ? 4 : 0);
        } else {
            direction = (byte) (dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7));
        }
    }

    public void turnToActor(Actor other) {
        turnTo(other.posX, other.posY);
    }

    // The point range pixels ahead in the facing direction, in aimX, aimY.
    public void aim(int range) {
        aimX = posX + STEP_X[direction] * range;
        aimY = posY + STEP_Y[direction] * range;
    }

    // Whether other lies within range * 16 pixels on both axes; its offset is left in dxTarget,
    // dyTarget.
    public boolean inRange(Actor other, int range) {
        dxTarget = other.posX - posX;
        dyTarget = other.posY - posY;
        return Math.abs(dxTarget) < range << 4 && Math.abs(dyTarget) < range << 4;
    }

    // Whether nothing solid stands between this actor and other.
    public boolean canAttack(Actor other) {
        return isReachable(other.posX, other.posY);
    }

    /**
     * Walks the line to the point in steps of about 4 pixels and tells whether no solid tile lies
     * on it. fallbackX, fallbackY keep the last free point reached.
     */
    public boolean isReachable(int x, int y) {
        int steps = Math.max(Math.abs(x - posX), Math.abs(y - posY)) >> 2;
        fallbackX = posX;
        fallbackY = posY;
        for (int i = 1; i <= steps; i++) {
            int pointX = posX + (x - posX) * i / steps;
            int pointY = posY + (y - posY) * i / steps;
            if (tileBlocked(pointX, pointY, 0, 0)) {
                return false;
            }
            fallbackX = pointX;
            fallbackY = pointY;
        }
        return true;
    }

    // Whether the tile at x + dx, y + dy is solid; outside the map counts as solid.
    public static boolean tileBlocked(int x, int y, int dx, int dy) {
        x = (x + dx) >> 3;
        y = (y + dy) >> 3;
        return x < 0 || y < 0 || x >= TileMap.mapWidth || y >= TileMap.mapHeight || TileMap.isSolid(x, y);
    }
}
