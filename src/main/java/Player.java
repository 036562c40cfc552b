/*
 * Drives the player character: it holds a screen-local position (localX, localY), derives a world
 * position and tile cell from the world offsets, and tests its animation boxes against a 16-pixel
 * tile grid read through world.handler.getCell. update turns held key bits into moveRequest, tries
 * grabHold, probes ahead with canStepLeft, canStepRight or an upward scan, then moves along a jump
 * arc and ends with collidesVertical choosing state 8 or 7. The scroll methods split a distance
 * between moving the sprite on screen and shifting the world offsets, and most move paths finish
 * with updatePosition. The probe methods read posX, posY, tileX and tileY, but their snaps write
 * only localX and localY, which reach the world fields at the next updatePosition. State is
 * changed in this class only through setState, which also restarts the frame and both timers, and
 * configure supplies the per-stage tile ids that every probe compares against.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Player {
    private static final int STATE_RIGHT_STOP = 24;
    private static final int STATE_LEDGE_EDGE = 26;
    private static final int STATE_JUMP = 6;
    /**
     * Supplies the offsets, the tile handler, the enemy list, the held key bits and the level
     * number that the movement and collision code reads.
     */
    GameScreen world;
    Image sprites;
    /**
     * Set to GameScreen.now() on every setState, together with cooldownStart.
     */
    long stateStartTime;
    /**
     * World pixel position, rebuilt by updatePosition as localX plus world.offsetX. posY is built
     * the same way from localY and world.offsetY.
     */
    int posX;
    int posY;
    /**
     * Screen-relative position. Moves, scrolls and tile snaps write these values, and posX and
     * posY follow only after updatePosition.
     */
    int localX;
    int localY;
    /**
     * Anchor the camera code steers toward. When the player faces left, the x anchor is mirrored
     * to 240 - homeX, which is 176 with homeX 64.
     */
    private int homeX;
    private int homeY;
    /**
     * Row index into animations, and it also selects the speed in getSpeed and getMaxSpeed.
     */
    int state = STATE_STAND;
    /**
     * Column index into animations[state]. The jump branches of update also use it as the step of
     * the arc.
     */
    int frame;
    /**
     * 0 faces right. update sets 1 for left, and every box test mirrors the x offsets when facing
     * is not 0.
     */
    int facing = DIR_RIGHT;
    /**
     * Set by update from the held keys: 2 moves right, 1 moves left and 0 hops in place. It keeps
     * its value across calls until new keys arrive or a stop tile under the player resets it to 0.
     */
    int moveRequest;
    /**
     * moveLeft and moveRight keep localX between marginX and 240 - marginX, that is 20 and 220.
     * moveUp keeps localY at or below marginY (40).
     */
    private int marginX;
    private int marginY;
    int walkSpeed;
    /**
     * getSpeed and getMaxSpeed return this for STATE_FLY.
     */
    int chaseSpeed;
    private int climbSpeed;
    /**
     * Extra pixels below the body box that checkLanding scans. With 13, the scan reaches nearly
     * one tile under the feet.
     */
    int probeDepth;
    /**
     * isFootClear shifts its probe right and down by this many pixels, and only when facing right.
     */
    int footOffset;
    /**
     * Sideways step per frame of a moving jump in update, and the horizontal look-ahead for
     * STATE_JUMP.
     */
    private int jumpSideSpeed;
    /**
     * Speed of the first jump frame. update subtracts 3 per frame from it, and getMaxSpeed uses it
     * for STATE_JUMP.
     */
    private int jumpSpeed;
    /**
     * Body box size for the tile probes, centred on posX and posY. height is the box's vertical
     * size, 4 pixels.
     */
    int width;
    int height;
    /**
     * Reset to 5 by configure and lowered by takeDamage, which floors it at 0.
     */
    int health;
    /**
     * attackEnemies deals lightDamage with slot 0 selected, heavyDamage with slot 1 and 6 with any
     * other slot.
     */
    private int lightDamage;
    private int heavyDamage;
    /**
     * Tile ids that halt movement. A stop tile met during a move snaps the player onto its centre
     * and selects STATE_RIGHT_STOP or STATE_LEFT_STOP.
     */
    private int rightStopA;
    private int leftStopA;
    private int rightStopB;
    private int leftStopB;
    /**
     * ropeTile is what onRope and grabHold look for, ropeTopTile ends a climb in canClimbUp, and
     * ropeCol records the rope column grabHold found.
     */
    private int ropeTile;
    private int ropeTopTile;
    private int ropeCol;
    /**
     * barRow is the row grabHold found barTile in, and onBar checks only that row.
     */
    private int barTile;
    private int barRow;
    /**
     * checkLanding returns 2 on this tile before testing any other kind.
     */
    private int specialTile;
    /**
     * Index into slots. nextSlot moves it only to a slot whose count is positive, and
     * attackEnemies picks the damage from it.
     */
    int selectedSlot;
    /**
     * Item counts per slot. Slot 0 starts at 1, and configure reloads slot 1 from
     * world.levelStartItems.
     */
    int[] slots;
    /**
     * Tile cell of posY and posX, computed with >> 4 in updatePosition. update and the diagonal
     * wall checks in resolveHorizontal read them.
     */
    int tileY;
    int tileX;
    /**
     * Cleared by configure at every stage start.
     */
    boolean levelDone;
    /**
     * When set, resolveHorizontal does a wall scan only, checkStep passes at once and isClearSpace
     * fails at once.
     */
    boolean flying;
    /**
     * animations[state][frame] gives the frame index used to pick a box from collideBoxes or
     * attackBoxes. Each box is {left, top, right, bottom} in pixels relative to posX and posY.
     */
    int[][] animations;
    int[][][] frameSets;
    int[][] modules;
    int[][] collideBoxes;
    int[][] attackBoxes;
    /**
     * Each list holds one id in every stage configure handles. isWall and isSolid test a cell
     * against them.
     */
    int[] wallTiles;
    int[] solidTiles;
    /**
     * Ends of a ledge. grabHold starts STATE_LEDGE_CLIMB on the left end when facing right and on
     * the right end when facing left, and the body scans treat both as open cells.
     */
    private int ledgeLeftTile;
    private int ledgeRightTile;
    /**
     * Upper limit on one followCamera catch-up scroll in the facing direction. It is set back to
     * 16 whenever localX sits exactly on its anchor.
     */
    private int scrollStep;
    /**
     * Cell beside the ledge end that grabHold caught, one column further in the facing direction.
     * setState clears it to 0 for STATE_STAND and STATE_WALK.
     */
    int hitCol;
    int hitRow;
    /**
     * Time of the last setState. grabHold catches ropes and bars only once more than 400 has
     * passed since then.
     */
    private long cooldownStart;
    private static final int STATE_BUMP = 23;
    private static final int STATE_PORTAL = 19;
    private static final int STATE_BAR = 17;
    private static final int STATE_ROPE = 22;
    private static final int STATE_LEDGE_CLIMB = 9;
    private static final int STATE_DEAD = 15;
    private static final int STATE_LEFT_STOP = 25;
    private static final int STATE_HURT = 14;
    private static final int STATE_ATTACK = 4;
    private static final int STATE_FLY = 2;
    private static final int STATE_CLIMB = 3;
    private static final int STATE_WALK = 1;
    private static final int STATE_STAND = 0;
    private static final int DIR_RIGHT = 0;

    /**
     * Loads the "role" animation, box and image data from the world before configure runs, and
     * configure reads world.levelStartItems.
     */
    public Player(GameScreen world, int stage) {
        // Slot 0 starts with a count of 1. Slot 1 gets its count in configure.
        this.slots = new int[] { 1, 0 };
        this.marginX = 20;
        this.marginY = 40;
        this.walkSpeed = 6;
        this.chaseSpeed = 10;
        this.climbSpeed = 6;
        this.probeDepth = 13;
        this.footOffset = 10;
        this.jumpSideSpeed = 10;
        this.jumpSpeed = 15;
        this.width = 8;
        this.height = 4;
        this.lightDamage = 2;
        this.heavyDamage = 4;
        // homeX and homeY must be set before configure, which copies them into localX and localY.
        this.scrollStep = 16;
        this.homeX = 64;
        this.homeY = 160;
        this.world = world;
        // All five tables are read under the "role" key, so the frame indices from animations must
        // be valid indices into collideBoxes and attackBoxes.
        this.animations = world.getActions("role");
        this.frameSets = world.getFrames("role");
        this.modules = world.getModules("role");
        this.collideBoxes = world.getCollides("role");
        this.attackBoxes = world.getAttacks("role");
        this.sprites = world.getImage("role");
        this.configure(stage);
    }

    /**
     * Resets position, health, slot and state, then loads the tile ids for the stage. A stage
     * outside 1 to 11 keeps the previous ids. On the first call from the constructor it leaves
     * wallTiles and solidTiles null, and isSolid and isWall read both arrays.
     */
    public final void configure(int stage) {
        // Only the local position is reset here. posX, posY, tileX and tileY keep their old values
        // until the next updatePosition.
        this.localX = this.homeX;
        this.localY = this.homeY;
        this.health = 5;
        this.selectedSlot = 0;
        // Slot 1's count comes from world.levelStartItems, and nextSlot skips any slot whose
        // count is not positive.
        this.slots[1] = this.world.levelStartItems;
        this.levelDone = false;
        // Called before the tile ids change. setState only touches camera code for STATE_BAR, so
        // no tile probe runs here.
        this.setState(STATE_STAND);
        // tile ids differ per stage tile set
        switch (stage) {
        case 1:
        case 2: {
            this.wallTiles = new int[] { 12 };
            this.solidTiles = new int[] { 2 };
            this.specialTile = -1;
            this.ledgeLeftTile = 1;
            this.ledgeRightTile = 4;
            this.rightStopA = 9;
            this.rightStopB = 20;
            this.leftStopA = 10;
            this.leftStopB = 21;
            this.ropeTile = 75;
            this.ropeTopTile = 74;
            this.barTile = 16;
            break;
        }
        case 3: {
            this.wallTiles = new int[] { 49 };
            this.solidTiles = new int[] { 2 };
            this.specialTile = 59;
            this.ledgeLeftTile = 1;
            this.ledgeRightTile = 4;
            this.rightStopA = 5;
            this.rightStopB = 16;
            this.leftStopA = 34;
            this.leftStopB = 45;
            this.ropeTile = 90;
            this.ropeTopTile = 79;
            this.barTile = 7;
            break;
        }
        case 4:
        case 5: {
            // The only wall id here is -1, so isWall matches a cell only when getCell returns -1.
            this.wallTiles = new int[] { -1 };
            this.solidTiles = new int[] { 42 };
            this.specialTile = 21;
            this.ledgeLeftTile = 8;
            this.ledgeRightTile = 9;
            this.rightStopA = 17;
            this.rightStopB = 18;
            this.leftStopA = 25;
            this.leftStopB = 24;
            this.ropeTile = 14;
            this.ropeTopTile = 6;
            this.barTile = 100;
            break;
        }
        case 6:
        case 7: {
            this.wallTiles = new int[] { 127 };
            this.solidTiles = new int[] { 90 };
            this.specialTile = 86;
            this.ledgeLeftTile = 89;
            this.ledgeRightTile = 92;
            this.rightStopA = 93;
            this.rightStopB = 104;
            this.leftStopA = 94;
            this.leftStopB = 105;
            this.ropeTile = 65;
            this.ropeTopTile = 54;
            this.barTile = 120;
            break;
        }
        case 8:
        case 9:
        case 10:
        case 11: {
            this.wallTiles = new int[] { 93 };
            this.solidTiles = new int[] { 68 };
            this.specialTile = 82;
            this.ledgeLeftTile = 67;
            this.ledgeRightTile = 70;
            this.rightStopA = 55;
            this.rightStopB = 66;
            this.leftStopA = 11;
            this.leftStopB = 22;
            this.ropeTile = 119;
            this.ropeTopTile = 108;
            this.barTile = 109;
            break;
        }
        // Any other stage number keeps every tile id and list from the previous configure.
        default:
            break;
        }
    }
    
    /**
     * Advances the frame and wraps it to 0 at the end of the current state's row. Example: a row
     * of length 6 goes 4, 5, 0.
     */
    public final void nextFrame() {
        ++this.frame;
        if (this.frame >= this.animations[this.state].length) {
            this.frame = 0;
        }
    }

    /**
     * Moves the sprite right until it reaches homeX, then hands the rest of the distance to
     * world.advanceX.
     */
    public final void scrollRight(int distance) {
        if (this.localX < this.homeX) {
            final int newLocalX = this.localX + distance;
            // Example: localX 60 and distance 10 give newLocalX 70. The world advances 6, and the
            // sprite moves 4 to stop exactly on 64.
            if (newLocalX >= this.homeX) {
                distance = this.homeX - this.localX;
                this.world.advanceX(newLocalX - this.homeX);
            }
            this.moveRight(distance);
        }
        else {
            // At or right of the anchor, the sprite stays put and the whole distance goes to the
            // world.
            this.world.advanceX(distance);
        }
        // Recomputes the world position from the offsets as they stand after both shifts.
        this.updatePosition();
    }

    /**
     * Same split as scrollRight on the vertical axis, with homeY (160) as the limit for moving the
     * sprite down.
     */
    public final void scrollDown(int distance) {
        if (this.localY < this.homeY) {
            final int newLocalY = this.localY + distance;
            if (newLocalY >= this.homeY) {
                distance = this.homeY - this.localY;
                this.world.advanceY(newLocalY - this.homeY);
            }
            this.moveDown(distance);
        }
        else {
            this.world.advanceY(distance);
        }
        this.updatePosition();
    }

    /**
     * Mirror of scrollRight using the left-facing anchor 240 - homeX, which is 176.
     */
    public final void scrollLeft(int distance) {
        if (this.localX > 240 - this.homeX) {
            final int newLocalX = this.localX - distance;
            // Example: localX 180 and distance 10 give newLocalX 170. The sprite moves 4 to 176,
            // and world.retreatX gets 6.
            if (newLocalX <= 240 - this.homeX) {
                distance = this.localX - (240 - this.homeX);
                this.world.retreatX(240 - this.homeX - newLocalX);
            }
            this.moveLeft(distance);
        }
        else {
            this.world.retreatX(distance);
        }
        this.updatePosition();
    }

    /**
     * The sprite moves up only while it is below homeY. At or above the anchor, the whole distance
     * goes to world.retreatY.
     */
    public final void scrollUp(int distance) {
        if (this.localY > this.homeY) {
            final int newLocalY = this.localY - distance;
            if (newLocalY <= this.homeY) {
                distance = this.localY - this.homeY;
                this.world.retreatY(this.homeY - newLocalY);
            }
            this.moveUp(distance);
        }
        else {
            this.world.retreatY(distance);
        }
        this.updatePosition();
    }

    /**
     * The bound is checked before adding, so from 218 a step of 6 lands at 224, and the next call
     * sets localX back to 220.
     */
    public final void moveRight(int distance) {
        if (this.localX >= 240 - this.marginX) {
            // On levels 8 and 9, reaching the bound resets the world offsets and returns without
            // clamping or updatePosition.
            if (this.world.level == 8 || this.world.level == 9) {
                this.world.resetOffsets();
                return;
            }
            this.localX = 240 - this.marginX;
            // In STATE_PORTAL the sprite bounces 8 pixels back from the bound into STATE_BUMP.
            // From 220, moveLeft(8) cannot reach the left bound, so the bounce does not recurse.
            if (this.state == STATE_PORTAL) {
                this.moveLeft(8);
                this.setState(STATE_BUMP);
            }
        }
        else {
            this.localX += distance;
        }
        this.updatePosition();
    }

    public final void moveLeft(final int distance) {
        // Returns without moving, and without updatePosition, whenever GameScreen.checkThree()
        // holds, and that includes the bounce moveRight asks for.
        if (GameScreen.checkThree()) {
            return;
        }
        if (this.localX <= this.marginX) {
            this.localX = this.marginX;
            // Mirror of the portal bounce in moveRight. From 20, moveRight(8) stays far from 220,
            // so no further bounce follows.
            if (this.state == STATE_PORTAL) {
                this.moveRight(8);
                this.setState(STATE_BUMP);
            }
        }
        else {
            this.localX -= distance;
        }
        this.updatePosition();
    }

    public final void moveUp(final int distance) {
        // As in moveRight, the bound is checked before subtracting. From 42 a step of 6 reaches
        // 36, and the next call sets localY back to 40.
        if (this.localY <= this.marginY) {
            this.localY = this.marginY;
        }
        else {
            this.localY -= distance;
        }
        this.updatePosition();
    }

    public final void moveDown(final int distance) {
        // Clamps to 320 only once localY has reached it, so one step can overshoot by less than
        // the distance.
        if (this.localY >= 320) {
            this.localY = 320;
        }
        else {
            this.localY += distance;
        }
        this.updatePosition();
    }

    /**
     * Health is floored at 0. Reaching 0 selects STATE_DEAD, and any smaller hit selects
     * STATE_HURT.
     */
    public final void takeDamage(final int damage) {
        // Example: health 3 and damage 4 give -1, which is stored as 0 and leads to STATE_DEAD.
        this.health -= damage;
        if (this.health <= 0) {
            this.health = 0;
            this.setState(STATE_DEAD);
        }
        else {
            this.setState(STATE_HURT);
        }
    }

    /**
     * Steers the world offsets so that localX sits on its facing-side anchor (homeX when facing
     * right, 240 - homeX when facing left) and localY sits on homeY. Ahead of the anchor, it asks
     * for a jump of up to scrollStep. Behind it, it asks for a step of 1 to 4 pixels.
     */
    public final void followCamera() {
        if (GameScreen.checkThree()) {
            return;
        }
        if (this.facing == DIR_RIGHT) {
            // Example facing right: localX 70 gives diff 6, under scrollStep 16, so pushX(6) is
            // asked for.
            if (this.localX > this.homeX) {
                final int diff = this.localX - this.homeX;
                if (diff >= this.scrollStep) {
                    this.world.pushX(this.scrollStep);
                }
                else {
                    this.world.pushX(diff);
                }
            }
            else if (this.localX < this.homeX) {
                // The step is the distance mod 4, or 4 when the distance divides evenly. Example:
                // distance 10 asks for pullX(2), leaving 8, which then goes in steps of 4.
                int step = this.homeX - this.localX;
                if (step % 4 == 0) {
                    step = 4;
                }
                else {
                    step %= 4;
                }
                this.world.pullX(step);
            }
            else {
                this.scrollStep = 16;
            }
        }
        else if (this.localX < 240 - this.homeX) {
            final int diff = 240 - this.homeX - this.localX;
            if (diff >= this.scrollStep) {
                this.world.pullX(this.scrollStep);
            }
            else {
                this.world.pullX(diff);
            }
        }
        else if (this.localX > 240 - this.homeX) {
            int step = this.localX - (240- this.homeX);
            if (step % 4 == 0) {
                step = 4;
            }
            else {
                step %= 4;
            }
            this.world.pushX(step);
        }
        else {
            this.scrollStep = 16;
        }
        // Vertical correction runs for either facing and uses only the small mod-4 step, in both
        // directions.
        if (this.localY < this.homeY) {
            int step = this.homeY - this.localY;
            if (step % 4 == 0) {
                step = 4;
            }
            else {
                step %= 4;
            }
            this.world.pullY(step);
        }
        else if (this.localY > this.homeY) {
            int step = this.localY - this.homeY;
            if (step % 4 == 0) {
                step = 4;
            }
            else {
                step %= 4;
            }
            this.world.pushY(step);
        }
    }

    /**
     * getSpeed and getMaxSpeed differ only for STATE_JUMP (jumpSideSpeed 10 against
     * jumpSpeed 15) and in getMaxSpeed returning 0 under GameScreen.checkSeven(). The max value
     * sizes the upward probes; this one sizes the horizontal look-ahead.
     */
    private int getSpeed() {
        int speed;
        switch (this.state) {
        case STATE_STAND:
        case STATE_WALK:
            speed = this.walkSpeed;
            break;
        case STATE_FLY:
            speed = this.chaseSpeed;
            break;
        case STATE_CLIMB:
            speed = this.climbSpeed;
            break;
        case STATE_ATTACK:
            speed = this.walkSpeed;
            break;
        case STATE_JUMP:
            speed = this.jumpSideSpeed;
            break;
        default:
            speed = this.walkSpeed;
            break;
        }
        return speed;
    }

    private int getMaxSpeed() {
        int speed;
        // With 0, the upward scans in update, canStepRight and canStepLeft cover only the box's
        // top row.
        if (GameScreen.checkSeven()) {
            speed = 0;
        }
        else {
            switch (this.state) {
            case STATE_STAND:
            case STATE_WALK:
                speed = this.walkSpeed;
                break;
            case STATE_FLY:
                speed = this.chaseSpeed;
                break;
            case STATE_CLIMB:
                speed = this.climbSpeed;
                break;
            case STATE_ATTACK:
                speed = this.walkSpeed;
                break;
            case STATE_JUMP:
                speed = this.jumpSpeed;
                break;
            default:
                speed = this.walkSpeed;
                break;
            }
        }
        return speed;
    }

    /**
     * Centre-distance overlap test of the current collide box against a rectangle with top-left
     * (x, y) and size w by h. Integer halving truncates, and <= counts touching edges as overlap.
     */
    public final boolean overlaps(final int x, final int y, final int w, final int h) {
        final int[] box = this.collideBoxes[this.animations[this.state][this.frame]];
        // Facing left mirrors the box about posX, so its left edge is posX - box[2].
        final int left = (this.facing == DIR_RIGHT) ? (this.posX + box[0]) : (this.posX - box[2]);
        final int top = this.posY + box[1];
        final int dx = Math.abs(left + (box[2] - box[0]) / 2 - (x + w / 2));
        final int dy = Math.abs(top + (box[3] - box[1]) / 2 - (y + h / 2));
        return dx <= (box[2] - box[0] + w) / 2 && dy <= (box[3] - box[1] + h) / 2;
    }

    /**
     * Probes the tiles under the current attack box. The first solid tile found snaps localY to
     * that tile's centre row and returns false, and true means no solid tile was under the box.
     */
    public final boolean isFootClear() {
        final int[] box = this.attackBoxes[this.animations[this.state][this.frame]];
        int probeY;
        int firstCol;
        int lastCol;
        if (this.facing == DIR_RIGHT) {
            // Only the right-facing probe shifts by footOffset in both x and y. The left-facing
            // probe uses the unshifted mirrored box.
            final int probeX = this.posX + this.footOffset;
            probeY = this.posY + this.footOffset;
            firstCol = probeX + box[0] >> 4;
            lastCol = probeX + box[2] >> 4;
        }
        else {
            probeY = this.posY;
            firstCol = this.posX - box[2] >> 4;
            lastCol = this.posX - box[0] >> 4;
        }
        final int firstRow = probeY + box[1] >> 4;
        final int lastRow = probeY + box[3] >> 4;
        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                if (this.isSolid(this.world.handler.getCell(row, col))) {
                    // Example: row 12 gives a tile centre of 12 * 16 + 8 = 200 world pixels,
                    // stored minus offsetY as a screen value.
                    this.localY = (row << 4) + 8 - this.world.offsetY;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When flying, looks getSpeed pixels ahead of the collide box and stops the box edge flush
     * against the first wall. On foot, the body box shifted by getSpeed chooses between the stop
     * states and state 7.
     */
    public final boolean resolveHorizontal() {
        final int[] box = this.collideBoxes[this.animations[this.state][this.frame]];
        final int firstRow = this.posY + box[1] >> 4;
        final int lastRow = this.posY + box[3] >> 4;
        if (this.flying) {
            if (this.facing == DIR_RIGHT) {
                final int firstCol = this.posX + box[2] >> 4;
                // Example: posX 100, box[2] 10 and speed 6 scan columns 110 >> 4 = 6 through 116
                // >> 4 = 7.
                final int lastCol = this.posX + box[2] + this.getSpeed() >> 4;
                for (int col = firstCol; col <= lastCol; ++col) {
                    for (int row = firstRow; row <= lastRow; ++row) {
                        if (this.isWall(this.world.handler.getCell(row, col))) {
                            // The box's right edge meets the wall tile's left edge.
                            this.localX = (col << 4) - box[2] - this.world.offsetX;
                            return false;
                        }
                    }
                }
                return true;
            }
            final int lastCol = this.posX - box[2] - this.getSpeed() >> 4;
            // Scans from the column under the box's left edge outward, so the nearest wall is
            // found first.
            for (int col = this.posX - box[2] >> 4; col >= lastCol; --col) {
                for (int row = firstRow; row <= lastRow; ++row) {
                    if (this.isWall(this.world.handler.getCell(row, col))) {
                        // The box's left edge, posX - box[2], meets the wall tile's right edge at
                        // (col << 4) + 16.
                        this.localX = (col << 4) + box[2] - this.world.offsetX + 16;
                        return false;
                    }
                }
            }
            return true;
        }
        else {
            if (this.facing == DIR_RIGHT) {
                // A wall diagonally up and ahead blocks the move before any scan runs.
                if (this.isWall(this.world.handler.getCell(this.tileY - 1, this.tileX + 1))) {
                    return false;
                }
                // The 8 by 4 body box moved getSpeed pixels in the facing direction. Example: posX
                // 100 and speed 6 give left 96 and columns 102 >> 4 to 110 >> 4, both 6.
                int left = this.posX - this.width / 2;
                int top = this.posY - this.height / 2;
                final int bodyFirstCol = left + this.getSpeed() >> 4;
                final int bodyFirstRow = top / 16;
                final int bodyLastCol = left + this.width + this.getSpeed() >> 4;
                final int bodyLastRow = (top + this.height) / 16;
                boolean open = true;
                for (int col = bodyFirstCol; col <= bodyLastCol; ++col) {
                    for (int row = bodyFirstRow; row <= bodyLastRow; ++row) {
                        final int cell = this.world.handler.getCell(row, col);
                        if (cell == this.leftStopA) {
                            // Stop tiles centre the player on the tile: (col << 4) + 8 is the tile
                            // centre in world pixels, and subtracting the offset turns it into a
                            // screen value.
                            this.localX = (col << 4) + 8 - this.world.offsetX;
                            this.localY = (row << 4) + 8 - this.world.offsetY;
                            this.setState(STATE_LEFT_STOP);
                            return false;
                        }
                        // Any cell other than 0, ledgeLeftTile, ledgeRightTile or a stop tile marks
                        // the path as not fully open. Only a fully open path sets state 7.
                        if (cell != this.rightStopA && cell != this.rightStopB) {
                            if (cell != 0 && cell != this.ledgeLeftTile && cell != this.ledgeRightTile) {
                                open = false;
                            }
                        }
                        else {
                            this.localX = (col << 4) + 8 - this.world.offsetX;
                            this.localY = (row << 4) + 8 - this.world.offsetY;
                            this.setState(STATE_RIGHT_STOP);
                            return false;
                        }
                    }
                }
                if (open) {
                    this.setState(7);
                }
                return true;
            }
            // Left-facing mirror: the diagonal check looks one column back, and the body box
            // shifts left by getSpeed.
            if (this.isWall(this.world.handler.getCell(this.tileY - 1, this.tileX - 1))) {
                return false;
            }
            int left = this.posX - this.width / 2;
            int top = this.posY - this.height / 2;
            final int bodyFirstCol = left - this.getSpeed() >> 4;
            final int bodyFirstRow = top / 16;
            final int bodyLastCol = left - this.getSpeed() + this.width >> 4;
            final int bodyLastRow = (top + this.height) / 16;
            boolean open = true;
            // Columns run from the one nearest the body toward the far end, so the closest stop
            // tile wins.
            for (int col = bodyLastCol; col >= bodyFirstCol; --col) {
                for (int row = bodyFirstRow; row <= bodyLastRow; ++row) {
                    final int cell = this.world.handler.getCell(row, col);
                    if (cell == this.leftStopA || cell == this.leftStopB) {
                        this.localX = (col << 4) + 8 - this.world.offsetX;
                        this.localY = (row << 4) + 8 - this.world.offsetY;
                        this.setState(STATE_LEFT_STOP);
                        return false;
                    }
                    if (cell == this.rightStopA) {
                        this.localX = (col << 4) + 8 - this.world.offsetX;
                        this.localY = (row << 4) + 8 - this.world.offsetY;
                        this.setState(STATE_RIGHT_STOP);
                        return false;
                    }
                    if (cell != 0 && cell != this.ledgeLeftTile && cell != this.ledgeRightTile) {
                        open = false;
                    }
                }
            }
            if (open) {
                this.setState(7);
            }
            return true;
        }
    }

    /**
     * Unlike overlaps, (x, y) here is the other rectangle's centre. The player side is the width
     * by height box (8 by 4) centred on pos.
     */
    public final boolean overlapsSprite(final int x, final int y, final int w, final int h) {
        final int left = this.posX - this.width / 2;
        final int top = this.posY - this.height / 2;
        final int dx = Math.abs(left + this.width / 2 - x);
        final int dy = Math.abs(top + this.height / 2 - y);
        return dx <= (this.width + w) / 2 && dy <= (this.height + h) / 2;
    }

    /**
     * Tests the 8 by 4 body box at its current spot. Any stop tile or solid tile snaps localY to
     * that tile's centre row and returns true. Facing only changes which column is tried first,
     * and that column decides the snap row when two columns both hit.
     */
    public final boolean collidesVertical() {
        final int left = this.posX - this.width / 2;
        final int top = this.posY - this.height / 2;
        final int firstCol = left / 16;
        final int firstRow = top / 16;
        final int lastCol = left + this.width >> 4;
        final int lastRow = top + this.height >> 4;
        if (this.facing == DIR_RIGHT) {
            for (int col = firstCol; col <= lastCol; ++col) {
                for (int row = firstRow; row <= lastRow; ++row) {
                    final int cell = this.world.handler.getCell(row, col);
                    // Stop tiles count as ground here whatever their direction.
                    if (cell == this.rightStopA || cell == this.leftStopA || cell == this.rightStopB || cell == this.leftStopB) {
                        this.localY = (row << 4) + 8 - this.world.offsetY;
                        return true;
                    }
                    if (this.isSolid(cell)) {
                        this.localY = (row << 4) + 8 - this.world.offsetY;
                        return true;
                    }
                }
            }
        }
        else {
            for (int col = lastCol; col >= firstCol; --col) {
                for (int row = firstRow; row <= lastRow; ++row) {
                    final int cell = this.world.handler.getCell(row, col);
                    if (cell == this.rightStopA || cell == this.leftStopA || cell == this.rightStopB || cell == this.leftStopB) {
                        this.localY = (row << 4) + 8 - this.world.offsetY;
                        return true;
                    }
                    if (this.isSolid(cell)) {
                        this.localY = (row << 4) + 8 - this.world.offsetY;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false when a rope top tile is found in ropeCol and true when the way up is clear.
     * It also returns false whenever GameScreen.checkThree() holds.
     */
    public final boolean canClimbUp() {
        if (GameScreen.checkThree()) {
            return false;
        }
        // The rows come from the current attack box, but the column is the fixed ropeCol from the
        // last rope grab.
        final int[] box = this.attackBoxes[this.animations[this.state][this.frame]];
        final int firstRow = this.posY + box[1] >> 4;
        final int lastRow = this.posY + box[3] >> 4;
        for (int row = firstRow; row <= lastRow; ++row) {
            if (this.world.handler.getCell(row, this.ropeCol) == this.ropeTopTile) {
                // Puts the attack box bottom on the bottom edge of the rope top tile.
                this.localY = (row << 4) + 16 - this.world.offsetY - box[3];
                return false;
            }
        }
        return true;
    }

    /**
     * ropeCol holds the column of the last rope found by grabHold, and canClimbUp scans that
     * same column.
     */
    public final boolean onRope() {
        // Returns false as soon as the attack box's rows no longer cover a ropeTile in ropeCol.
        final int[] box = this.attackBoxes[this.animations[this.state][this.frame]];
        final int firstRow = this.posY + box[1] >> 4;
        final int lastRow = this.posY + box[3] >> 4;
        for (int row = firstRow; row <= lastRow; ++row) {
            if (this.world.handler.getCell(row, this.ropeCol) == this.ropeTile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start and end column are equal, so only the column at the box's right offset is checked, in
     * the row grabHold stored for the bar.
     */
    public final boolean onBar() {
        final int[] box = this.attackBoxes[this.animations[this.state][this.frame]];
        final int firstCol = this.posX + box[2] >> 4;
        final int lastCol = this.posX + box[2] >> 4;
        for (int col = firstCol; col <= lastCol; ++col) {
            if (this.world.handler.getCell(this.barRow, col) == this.barTile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false under GameScreen.checkThree() and true while flying, without scanning.
     * Otherwise a wall at the leading collide-box edge pushes the sprite back 8 pixels into
     * STATE_BUMP, and then the body box ahead is checked.
     */
    public final boolean checkStep() {
        if (GameScreen.checkThree()) {
            return false;
        }
        if (this.flying) {
            return true;
        }
        // The wall scan looks getSpeed pixels past the leading collide-box edge. The scans are
        // ordered so that a wall is handled before the body-box tile checks.
        final int[] box = this.collideBoxes[this.animations[this.state][this.frame]];
        final int firstRow = this.posY + box[1] >> 4;
        final int lastRow = this.posY + box[3] >> 4;
        if (this.facing == DIR_RIGHT) {
            final int firstCol = this.posX + box[2] >> 4;
            final int lastCol = this.posX + box[2] + this.getSpeed() >> 4;
            for (int col = firstCol; col <= lastCol; ++col) {
                for (int row = firstRow; row <= lastRow; ++row) {
                    if (this.isWall(this.world.handler.getCell(row, col))) {
                        // Sets the box flush against the wall, then moveLeft(8) backs it off 8
                        // more pixels before STATE_BUMP. Under GameScreen.checkThree() the
                        // back-off is skipped, but checkStep already returned false before
                        // reaching this point in that case.
                        this.localX = (col << 4) - box[2] - this.world.offsetX;
                        this.moveLeft(8);
                        this.setState(STATE_BUMP);
                        return false;
                    }
                }
            }
            // Same 8 by 4 body box shifted by getSpeed as in resolveHorizontal, but here ledge
            // ends and walls also stop the move.
            final int left = this.posX - this.width / 2;
            final int top = this.posY - this.height / 2;
            final int bodyFirstCol = left + this.getSpeed() >> 4;
            final int bodyFirstRow = top / 16;
            final int bodyLastCol = left + this.width + this.getSpeed() >> 4;
            final int bodyLastRow = (top + this.height) / 16;
            boolean open = true;
            for (int col = bodyFirstCol; col <= bodyLastCol; ++col) {
                for (int row = bodyFirstRow; row <= bodyLastRow; ++row) {
                    final int cell = this.world.handler.getCell(row, col);
                    // Facing right, the ledge's right end gives STATE_LEDGE_EDGE; facing left, its
                    // left end does.
                    if (cell == this.ledgeRightTile) {
                        this.setState(STATE_LEDGE_EDGE);
                        return false;
                    }
                    if (cell == this.leftStopA) {
                        this.localX = (col << 4) + 8 - this.world.offsetX;
                        this.localY = (row << 4) + 8 - this.world.offsetY;
                        this.setState(STATE_LEFT_STOP);
                        return false;
                    }
                    if (cell == this.rightStopA || cell == this.rightStopB) {
                        this.localX = (col << 4) + 8 - this.world.offsetX;
                        this.localY = (row << 4) + 8 - this.world.offsetY;
                        this.setState(STATE_RIGHT_STOP);
                        return false;
                    }
                    if (this.isWall(cell)) {
                        // Puts the body box's right edge on the wall tile's left edge.
                        this.localX = (col << 4) - this.width / 2 - this.world.offsetX;
                        return false;
                    }
                    if (cell != 0 && cell != this.ledgeLeftTile && cell != this.ledgeRightTile) {
                        open = false;
                    }
                }
            }
            if (open) {
                this.setState(7);
            }
            return true;
        }
        // Left-facing mirror: the scan starts at the box's left edge and walks outward by getSpeed
        // pixels.
        final int lastCol = this.posX - box[2] - this.getSpeed() >> 4;
        for (int col = this.posX - box[2] >> 4; col >= lastCol; --col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                if (this.isWall(this.world.handler.getCell(row, col))) {
                    // Puts the box's left edge on the wall tile's right edge, and moveRight(8)
                    // then backs off to the right.
                    this.localX = (col << 4) + box[2] - this.world.offsetX + 16;
                    this.moveRight(8);
                    this.setState(STATE_BUMP);
                    return false;
                }
            }
        }
        final int left = this.posX - this.width / 2;
        final int top = this.posY - this.height / 2;
        final int bodyFirstCol = left - this.getSpeed() >> 4;
        final int bodyFirstRow = top / 16;
        final int bodyLastCol = left - this.getSpeed() + this.width >> 4;
        final int bodyLastRow = top + this.height >> 4;
        boolean open = true;
        for (int col = bodyLastCol; col >= bodyFirstCol; --col) {
            for (int row = bodyFirstRow; row <= bodyLastRow; ++row) {
                final int cell = this.world.handler.getCell(row, col);
                if (cell == this.ledgeLeftTile) {
                    this.setState(STATE_LEDGE_EDGE);
                    return false;
                }
                if (cell == this.leftStopA || cell == this.leftStopB) {
                    this.localX = (col << 4) + 8 - this.world.offsetX;
                    this.localY = (row << 4) + 8 - this.world.offsetY;
                    this.setState(STATE_LEFT_STOP);
                    return false;
                }
                if (cell == this.rightStopA) {
                    this.localX = (col << 4) + 8 - this.world.offsetX;
                    this.localY = (row << 4) + 8 - this.world.offsetY;
                    this.setState(STATE_RIGHT_STOP);
                    return false;
                }
                if (this.isWall(cell)) {
                    // Puts the body box's left edge on the wall tile's right edge: (col << 4) + 16
                    // is that edge, and width / 2 moves back to the centre.
                    this.localX = (col << 4) + this.width / 2 - this.world.offsetX + 16;
                    return false;
                }
                if (cell != 0 && cell != this.ledgeLeftTile && cell != this.ledgeRightTile) {
                    open = false;
                }
            }
        }
        if (open) {
            this.setState(7);
        }
        return true;
    }

    /**
     * Scans from the body box's top down to probeDepth pixels below its bottom. The result is 0
     * when nothing is hit, 1 for a solid tile, 2 for specialTile and 3 for a stop tile. Within one
     * cell, the specialTile test comes first, then the stop tiles, then the solid tiles.
     */
    public final int checkLanding() {
        final int left = this.posX - this.width / 2;
        final int top = this.posY - this.height / 2;
        final int firstCol = left >> 4;
        final int firstRow = top >> 4;
        final int lastCol = left + this.width >> 4;
        // Example: posY 100 gives top 98, firstRow 6 and lastRow (98 + 4 + 13) >> 4 = 7.
        final int lastRow = top + this.height + this.probeDepth >> 4;
        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                final int cell = this.world.handler.getCell(row, col);
                if (cell == this.specialTile) {
                    this.localY = (row << 4) + 8 - this.world.offsetY;
                    return 2;
                }
                if (cell == this.rightStopA || cell == this.leftStopA || cell == this.rightStopB || cell == this.leftStopB) {
                    // Only the stop-tile result snaps both axes and sets state 8. Results 1 and 2
                    // snap only localY and leave the state to the caller.
                    this.localX = (col << 4) + 8 - this.world.offsetX;
                    this.localY = (row << 4) + 8 - this.world.offsetY;
                    this.setState(8);
                    return 3;
                }
                if (this.isSolid(cell)) {
                    this.localY = (row << 4) + 8 - this.world.offsetY;
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Tests the current attack box against every enemy's current collide box with the same
     * centre-distance rule as overlaps. Each enemy that overlaps takes damage in this one call,
     * and the method returns false whatever it hits.
     */
    public final boolean attackEnemies() {
        final int[] box = this.attackBoxes[this.animations[this.state][this.frame]];
        final int left = (this.facing == DIR_RIGHT) ? (this.posX + box[0]) : (this.posX - box[2]);
        final int top = this.posY + box[1];
        final int w = box[2] - box[0];
        final int h = box[3] - box[1];
        final Vector enemies = this.world.enemies;
        for (int i = 0; i < enemies.size(); ++i) {
            final GameSprite enemy = (GameSprite)enemies.elementAt(i);
            final int[] enemyBox = enemy.currentCollideBox();
            // An enemy whose facing is 1 uses its box offsets as they are. Any other facing
            // mirrors them about screenX.
            final int enemyLeft = (enemy.facing == 1) ? (enemy.screenX + enemyBox[0]) : (enemy.screenX - enemyBox[2]);
            final int enemyTop = enemy.screenY + enemyBox[1];
            final int enemyW = enemyBox[2] - enemyBox[0];
            final int enemyH = enemyBox[3] - enemyBox[1];
            final int dx = Math.abs(left + w / 2 - (enemyLeft + enemyW / 2));
            final int dy = Math.abs(top + h / 2 - (enemyTop + enemyH / 2));
            if (dx <= (w + enemyW) / 2 && dy <= (h + enemyH) / 2) {
                // Slot 0 deals lightDamage (2), slot 1 heavyDamage (4) and any other slot 6.
                switch (this.selectedSlot) {
                case 0:
                    enemy.takeDamage(this.lightDamage);
                    break;
                case 1:
                    enemy.takeDamage(this.heavyDamage);
                    break;
                case 2:
                default:
                    enemy.takeDamage(6);
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Works from localX and localY plus the offsets, so it sees moves and snaps that
     * updatePosition has not yet copied into posX and posY.
     */
    public final boolean isClearSpace() {
        if (this.flying) {
            return false;
        }
        final int left = this.localX - this.width / 2 + this.world.offsetX;
        final int top = this.localY - this.height / 2 + this.world.offsetY;
        final int firstCol = left >> 4;
        final int firstRow = top >> 4;
        final int lastCol = left + this.width >> 4;
        final int lastRow = top + this.height >> 4;
        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                final int cell = this.world.handler.getCell(row, col);
                // A stop tile fails the test without a snap. A solid tile fails it and snaps
                // localY to the tile's centre row.
                if (cell == this.rightStopA || cell == this.leftStopA || cell == this.rightStopB || cell == this.leftStopB) {
                    return false;
                }
                if (this.isSolid(cell)) {
                    this.localY = (row << 4) + 8 - this.world.offsetY;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks for a rope, bar or ledge end tile under the attack box. On the first hit, in
     * column-then-row order, it switches state and centres the new state's attack box on that
     * tile.
     */
    public final boolean grabHold() {
        final int[] box = this.attackBoxes[this.animations[this.state][this.frame]];
        final int firstRow = this.posY + box[1] >> 4;
        final int lastRow = this.posY + box[3] >> 4;
        if (this.facing == DIR_RIGHT) {
            final int firstCol = this.posX + box[0] >> 4;
            final int lastCol = this.posX + box[2] >> 4;
            for (int col = firstCol; col <= lastCol; ++col) {
                for (int row = firstRow; row <= lastRow; ++row) {
                    final int cell = this.world.handler.getCell(row, col);
                    // Ropes and bars are caught only after more than 400 of GameScreen.now() have
                    // passed since the last state change. Ledge ends have no such
                    // delay.
                    if (cell == this.ropeTile && GameScreen.now() - this.cooldownStart > 400L) {
                        // ropeCol must be set before setState so that onRope and canClimbUp scan
                        // the new rope's column.
                        this.ropeCol = col;
                        this.setState(STATE_ROPE);
                        // The box is read after setState, so it belongs to frame 0 of STATE_ROPE
                        // rather than the box used for the scan.
                        final int[] newBox = this.attackBoxes[this.animations[this.state][this.frame]];
                        // Facing right, the attack box centre sits (newBox[0] + newBox[2]) / 2
                        // right of posX. Example: newBox[0] 4, newBox[2] 20 and column 10 give a
                        // tile centre of 168, so posX becomes 156.
                        this.localX = (col << 4) + 8 - this.world.offsetX - (newBox[2] + newBox[0]) / 2;
                        this.localY = (row << 4) + 8 - this.world.offsetY - (newBox[3] + newBox[1]) / 2;
                        return true;
                    }
                    if (cell == this.barTile && GameScreen.now() - this.cooldownStart > 400L) {
                        this.barRow = row;
                        this.setState(STATE_BAR);
                        final int[] newBox = this.attackBoxes[this.animations[this.state][this.frame]];
                        this.localX = (col << 4) + 8 - this.world.offsetX - (newBox[2] + newBox[0]) / 2;
                        this.localY = (row << 4) + 8 - this.world.offsetY - (newBox[3] + newBox[1]) / 2;
                        return true;
                    }
                    if (cell == this.ledgeLeftTile) {
                        this.setState(STATE_LEDGE_CLIMB);
                        // Records the cell just right of the ledge's left end. The left-facing
                        // branch records the cell just left of its right end.
                        this.hitCol = col + 1;
                        this.hitRow = row;
                        final int[] newBox = this.attackBoxes[this.animations[this.state][this.frame]];
                        this.localX = (col << 4) + 8 - this.world.offsetX - (newBox[2] + newBox[0]) / 2;
                        this.localY = (row << 4) + 8 - this.world.offsetY - (newBox[3] + newBox[1]) / 2;
                        return true;
                    }
                }
            }
        }
        else {
            // Mirrored columns: facing left, the attack box spans posX - box[2] to posX - box[0].
            final int firstCol = this.posX - box[2] >> 4;
            final int lastCol = this.posX - box[0] >> 4;
            for (int col = firstCol; col <= lastCol; ++col) {
                for (int row = firstRow; row <= lastRow; ++row) {
                    final int cell = this.world.handler.getCell(row, col);
                    if (cell == this.ropeTile && GameScreen.now() - this.cooldownStart > 400L) {
                        this.ropeCol = col;
                        this.setState(STATE_ROPE);
                        final int[] newBox = this.attackBoxes[this.animations[this.state][this.frame]];
                        // Facing left, the box centre lies (newBox[0] + newBox[2]) / 2 left of
                        // posX, so the offset is added. Example: newBox 4 and 20 with column 10
                        // give 168 + 12, so posX becomes 180.
                        this.localX = (col << 4) + 8 - this.world.offsetX + (newBox[2] + newBox[0]) / 2;
                        this.localY = (row << 4) + 8 - this.world.offsetY - (newBox[3] + newBox[1]) / 2;
                        return true;
                    }
                    if (cell == this.barTile && GameScreen.now() - this.cooldownStart > 400L) {
                        this.barRow = row;
                        this.setState(STATE_BAR);
                        final int[] newBox = this.attackBoxes[this.animations[this.state][this.frame]];
                        this.localX = (col << 4) + 8 - this.world.offsetX + (newBox[2] + newBox[0]) / 2;
                        this.localY = (row << 4) + 8 - this.world.offsetY - (newBox[3] + newBox[1]) / 2;
                        return true;
                    }
                    // Facing left, only the ledge's right end starts the climb; facing right,
                    // only its left end does.
                    if (cell == this.ledgeRightTile) {
                        this.setState(STATE_LEDGE_CLIMB);
                        this.hitCol = col - 1;
                        this.hitRow = row;
                        final int[] newBox = this.attackBoxes[this.animations[this.state][this.frame]];
                        this.localX = (col << 4) + 8 - this.world.offsetX + (newBox[2] + newBox[0]) / 2;
                        this.localY = (row << 4) + 8 - this.world.offsetY - (newBox[3] + newBox[1]) / 2;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first scan covers getMaxSpeed pixels above the box top, and the second covers getSpeed
     * pixels ahead of the right edge. A wall in either gives state 7 and false.
     */
    public final boolean canStepRight() {
        final int[] box = this.collideBoxes[this.animations[this.state][this.frame]];
        final int firstCol = this.posX + box[0] >> 4;
        // Rows from the box top up to getMaxSpeed pixels above it. Example: top edge 100 and
        // jumpSpeed 15 give rows 6 down to 85 >> 4 = 5.
        final int highestRow = this.posY + box[1] - this.getMaxSpeed() >> 4;
        final int lastCol = this.posX + box[2] >> 4;
        final int boxTopRow = this.posY + box[1] >> 4;
        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = boxTopRow; row >= highestRow; --row) {
                if (this.isWall(this.world.handler.getCell(row, col))) {
                    // Puts the collide box top on the wall tile's bottom edge. It is applied only
                    // when it does not push the sprite down.
                    final int snapY = (row << 4) - box[1] - this.world.offsetY + 16;
                    if (snapY <= this.localY) {
                        this.localY = snapY;
                    }
                    this.setState(7);
                    return false;
                }
            }
        }
        // The second scan checks getSpeed pixels beyond the box's right edge over the box's full
        // height, and a wall there makes the box flush against it.
        final int aheadFirstCol = this.posX + box[2] >> 4;
        final int aheadFirstRow = this.posY + box[1] >> 4;
        final int aheadLastCol = this.posX + box[2] + this.getSpeed() >> 4;
        final int aheadLastRow = this.posY + box[3] >> 4;
        for (int col = aheadFirstCol; col <= aheadLastCol; ++col) {
            for (int row = aheadFirstRow; row <= aheadLastRow; ++row) {
                if (this.isWall(this.world.handler.getCell(row, col))) {
                    this.localX = (col << 4) - box[2] - this.world.offsetX;
                    this.setState(7);
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean canStepLeft() {
        // Unlike canStepRight, this probe fails at once under GameScreen.checkThree().
        if (GameScreen.checkThree()) {
            return false;
        }
        final int[] box = this.collideBoxes[this.animations[this.state][this.frame]];
        final int firstCol = this.posX - box[2] >> 4;
        final int highestRow = this.posY + box[1] - this.getMaxSpeed() >> 4;
        final int lastCol = this.posX - box[0] >> 4;
        final int boxTopRow = this.posY + box[1] >> 4;
        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = boxTopRow; row >= highestRow; --row) {
                if (this.isWall(this.world.handler.getCell(row, col))) {
                    final int snapY = (row << 4) - box[1] - this.world.offsetY + 16;
                    if (snapY <= this.localY) {
                        this.localY = snapY;
                    }
                    this.setState(7);
                    return false;
                }
            }
        }
        // The left look-ahead runs from the box's left edge outward, nearest column first.
        final int aheadFirstCol = this.posX - box[2] - this.getSpeed() >> 4;
        final int aheadLastCol = this.posX - box[2] >> 4;
        final int aheadFirstRow = this.posY + box[1] >> 4;
        final int aheadLastRow = this.posY + box[3] >> 4;
        for (int col = aheadLastCol; col >= aheadFirstCol; --col) {
            for (int row = aheadFirstRow; row <= aheadLastRow; ++row) {
                if (this.isWall(this.world.handler.getCell(row, col))) {
                    // Puts the box's left edge on the wall tile's right edge at (col << 4) + 16.
                    this.localX = (col << 4) + box[2] - this.world.offsetX + 16;
                    this.setState(7);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every state change restarts the frame and both timers. The 400 cooldown in grabHold
     * therefore counts from the most recent change of any kind.
     */
    public final void setState(final int state) {
        this.state = state;
        this.frame = 0;
        this.stateStartTime = GameScreen.now();
        this.cooldownStart = GameScreen.now();
        switch (this.state) {
        // Standing or walking forgets the ledge cell recorded by grabHold.
        case STATE_STAND:
        case STATE_WALK:
            this.hitCol = 0;
            this.hitRow = 0;
            break;
        // States 11 and STATE_DEAD need only the common reset above.
        case 11: {
            break;
        }
        case STATE_DEAD: {
            break;
        }
        case STATE_BAR: {
            // Catching a bar nudges the camera toward its anchor at once.
            this.followCamera();
            break;
        }
        }
    }

    /**
     * Example: localX 64 and offsetX 100 give posX 164 and tileX 164 >> 4 = 10. The shift floors,
     * so a negative pixel such as -1 maps to tile -1.
     */
    public final void updatePosition() {
        this.posX = this.localX + this.world.offsetX;
        this.tileX = this.posX >> 4;
        this.posY = this.localY + this.world.offsetY;
        this.tileY = this.posY >> 4;
    }

    /**
     * True while the player is on the tile at that row and column.
     */
    public final boolean checkTile(final int row, final int col) {
        return this.tileY == row && this.tileX == col;
    }

    /**
     * Advances one slot with wrap-around, then searches forward, wrapping again, for the first
     * slot with a positive count. If no slot has items, selectedSlot keeps the advanced value.
     */
    public final void nextSlot() {
        ++this.selectedSlot;
        if (this.selectedSlot >= this.slots.length) {
            this.selectedSlot = 0;
        }
        // Example: slots {1, 0} with slot 0 selected: the advance gives 1, which has count 0, so i
        // wraps to 0, which has count 1, and slot 0 stays selected.
        int i = this.selectedSlot;
        int n = 0;
        while (n++ < this.slots.length) {
            if (this.slots[i] > 0) {
                this.selectedSlot = i;
                break;
            }
            ++i;
            if (i >= this.slots.length) {
                i = 0;
            }
        }
    }

    public final void update() {
        // No input or motion is processed while GameScreen.checkSeven() holds.
        if (GameScreen.checkSeven()) {
            return;
        }
        // Right input wins when both bit groups are set, and the left bits are then left in place
        // for a later call. Only the bits tested are cleared.
        if ((this.world.heldKeys & 0x408) != 0x0) {
            this.world.heldKeys &= ~0x408;
            this.moveRequest = 2;
            this.facing = DIR_RIGHT;
        }
        else if ((this.world.heldKeys & 0x104) != 0x0) {
            this.world.heldKeys &= ~0x104;
            this.moveRequest = 1;
            this.facing = 1; // facing left
        }
        // Reads the player's own cell from tileY and tileX, so it reflects the position as of the
        // last updatePosition.
        final int cell = this.world.handler.getCell(this.tileY, this.tileX);
        // Standing on a stop tile for the requested direction cancels the sideways move and falls
        // back to the in-place hop.
        if ((this.moveRequest == 2 && (cell == this.rightStopB || cell == this.rightStopA)) || (this.moveRequest == 1 && (cell == this.leftStopB || cell == this.leftStopA))) {
            this.moveRequest = 0;
        }
        switch (this.moveRequest) {
        case 0: {
            // A successful grab ends the update for this call, and the new state from grabHold
            // stays as it is.
            if (this.grabHold()) {
                break;
            }
            final int[] box = this.collideBoxes[this.animations[this.state][this.frame]];
            final int highestRow = this.posY + box[1] - this.getMaxSpeed() >> 4;
            final int boxTopRow = this.posY + box[1] >> 4;
            int firstCol;
            int lastCol;
            if (this.facing == DIR_RIGHT) {
                firstCol = this.posX + box[0] >> 4;
                lastCol = this.posX + box[2] >> 4;
            }
            else {
                firstCol = this.posX - box[2] >> 4;
                lastCol = this.posX - box[0] >> 4;
            }
            for (int col = firstCol; col <= lastCol; ++col) {
                // Rows are scanned from the box top upward, so the lowest wall within
                // getMaxSpeed pixels above the head is found first.
                for (int row = boxTopRow; row >= highestRow; --row) {
                    if (this.isWall(this.world.handler.getCell(row, col))) {
                        final int snapY = (row << 4) - box[1] - this.world.offsetY + 16;
                        // This snap puts the box top on the wall tile's bottom edge. It is
                        // applied only if it does not move the sprite down, that is, to a larger
                        // localY.
                        if (snapY <= this.localY) {
                            this.localY = snapY;
                        }
                        this.setState(7);
                        return;
                    }
                }
            }
            if (this.frame < 3) {
                // Frames 0, 1 and 2 rise 15, 12 and 9 pixels, and frames 3, 4 and 5 fall 9, 12 and
                // 15, so a six-frame arc returns to its starting height.
                this.scrollUp(this.jumpSpeed - this.frame * 3);
            }
            else {
                this.scrollDown(this.jumpSpeed - (5 - this.frame) * 3);
            }
            // update advances the frame itself here instead of calling nextFrame, because the arc
            // step depends on the frame value.
            ++this.frame;
            if (this.frame >= this.animations[this.state].length) {
                // At the end of the animation row, contact below gives state 8 and no contact
                // gives state 7. Before the end, only contact changes the state.
                if (this.collidesVertical()) {
                    this.setState(8);
                    break;
                }
                this.setState(7);
                break;
            }
            else {
                if (this.collidesVertical()) {
                    this.setState(8);
                    break;
                }
                break;
            }
        }
        case 1: {
            // A failed canStepLeft has already set state 7 and possibly snapped the sprite, so the
            // arc is skipped for this call.
            if (this.grabHold() || !this.canStepLeft()) {
                break;
            }
            // Same arc as the in-place hop, with jumpSideSpeed added sideways on every frame.
            if (this.frame < 3) {
                this.scrollUp(this.jumpSpeed - this.frame * 3);
            }
            else {
                this.scrollDown(this.jumpSpeed - (5 - this.frame) * 3);
            }
            // The sideways step follows the vertical one, so the scroll helpers split each axis
            // between the sprite and the world offsets on their own.
            this.scrollLeft(this.jumpSideSpeed);
            ++this.frame;
            if (this.frame >= this.animations[this.state].length) {
                if (this.collidesVertical()) {
                    this.setState(8);
                    break;
                }
                this.setState(7);
                break;
            }
            else {
                if (this.collidesVertical()) {
                    this.setState(8);
                    break;
                }
                break;
            }
        }
        case 2: {
            // Mirror of the left move: a grab or a blocked canStepRight skips the arc for this
            // call.
            if (this.grabHold() || !this.canStepRight()) {
                break;
            }
            if (this.frame < 3) {
                this.scrollUp(this.jumpSpeed - this.frame * 3);
            }
            else {
                this.scrollDown(this.jumpSpeed - (5 - this.frame) * 3);
            }
            this.scrollRight(this.jumpSideSpeed);
            ++this.frame;
            if (this.frame >= this.animations[this.state].length) {
                if (this.collidesVertical()) {
                    this.setState(8);
                    break;
                }
                this.setState(7);
                break;
            }
            else {
                if (this.collidesVertical()) {
                    this.setState(8);
                    break;
                }
                break;
            }
        }
        }
    }

    /**
     * Linear match of a cell against solidTiles, used for floors by landing and foot probes. The
     * list must have been set by configure before any probe runs.
     */
    private boolean isSolid(final int cell) {
        for (int i = 0; i < this.solidTiles.length; ++i) {
            if (cell == this.solidTiles[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear match against wallTiles, which blocks sideways moves and the upward scans.
     */
    private boolean isWall(final int cell) {
        for (int i = 0; i < this.wallTiles.length; ++i) {
            if (cell == this.wallTiles[i]) {
                return true;
            }
        }
        return false;
    }
}
