import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Player {
    private static final int STATE_RIGHT_STOP = 24;
    private static final int STATE_LEDGE_EDGE = 26;
    private static final int STATE_JUMP = 6;
    GameScreen world;
    Image sprites;
    long stateStartTime;
    /**
     * posX and posY are world pixels, localX and localY are screen pixels, and updatePosition
     * keeps them in step.
     */
    int posX;
    int posY;
    int localX;
    int localY;
    private int homeX;
    private int homeY;
    int state = STATE_STAND;
    int frame;
    /**
     * 0 faces right and 1 faces left.
     */
    int facing = 0;
    /**
     * 0 hops in place, 1 moves left and 2 moves right, as used in update.
     */
    int moveRequest;
    private int marginX;
    private int marginY;
    int walkSpeed;
    int chaseSpeed;
    private int climbSpeed;
    int probeDepth;
    int footOffset;
    private int jumpSideSpeed;
    private int jumpSpeed;
    int width;
    int height;
    int health;
    private int lightDamage;
    private int heavyDamage;
    private int rightStopA;
    private int leftStopA;
    private int rightStopB;
    private int leftStopB;
    private int ropeTile;
    private int ropeTopTile;
    private int ropeCol;
    private int barTile;
    private int barRow;
    private int specialTile;
    int selectedSlot;
    int[] slots;
    int tileY;
    int tileX;
    boolean levelDone;
    boolean flying;
    int[][] animations;
    int[][][] frameSets;
    int[][] modules;
    int[][] collideBoxes;
    int[][] attackBoxes;
    int[] wallTiles;
    int[] solidTiles;
    private int ledgeLeftTile;
    private int ledgeRightTile;
    private int scrollStep;
    int hitCol;
    int hitRow;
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
        this.scrollStep = 16;
        this.homeX = 64;
        this.homeY = 160;
        this.world = world;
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
        this.localX = this.homeX;
        this.localY = this.homeY;
        this.health = 5;
        this.selectedSlot = 0;
        // Slot 1's count comes from world.levelStartItems, and nextSlot skips any slot whose count is not
        // positive.
        this.slots[1] = this.world.levelStartItems;
        this.levelDone = false;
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
        default:
            break;
        }
    }
    
    /**
     * Wraps to 0 at the end of the current state's animation.
     */
    public final void nextFrame() {
        ++this.frame;
        if (this.frame >= this.animations[this.state].length) {
            this.frame = 0;
        }
    }

    /**
     * Moves the sprite on screen until it reaches homeX and scrolls the world for the rest.
     * Example: localX 60 and distance 10 move the sprite 4 pixels to 64 and advance the world 6.
     */
    public final void scrollRight(int distance) {
        if (this.localX < this.homeX) {
            final int newLocalX = this.localX + distance;
            if (newLocalX >= this.homeX) {
                distance = this.homeX - this.localX;
                this.world.advanceX(newLocalX - this.homeX);
            }
            this.moveRight(distance);
        }
        else {
            this.world.advanceX(distance);
        }
        this.updatePosition();
    }

    /**
     * Same split as scrollRight, anchored on homeY (160).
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
     * Mirror of scrollRight against the anchor 240 - homeX (176). Example: localX 180 and distance
     * 10 move the sprite 4 pixels to 176 and retreat the world 6.
     */
    public final void scrollLeft(int distance) {
        if (this.localX > 240 - this.homeX) {
            final int newLocalX = this.localX - distance;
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
     * Same split as scrollLeft on the vertical axis, anchored on homeY itself rather than a
     * mirrored value.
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
     * At the right margin (240 - marginX = 220), localX is clamped instead of moved. Below the
     * margin the full distance is added, so one call can end past 220 until the next call clamps
     * it.
     */
    public final void moveRight(int distance) {
        if (this.localX >= 240 - this.marginX) {
            // This path returns before updatePosition, so posX, posY and the tile indices keep
            // their previous values.
            if (this.world.level == 8 || this.world.level == 9) {
                this.world.resetOffsets();
                return;
            }
            this.localX = 240 - this.marginX;
            // In STATE_PORTAL the margin bounces the sprite back 8 pixels. moveLeft(8) from 220
            // cannot reach the left margin, so the two methods call each other at most once.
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

    public final void moveLeft(final int n) {
        if (GameScreen.checkThree()) {
            return;
        }
        // Mirror of moveRight with the left margin of 20; the portal bounce lands at 28.
        if (this.localX <= this.marginX) {
            this.localX = this.marginX;
            if (this.state == STATE_PORTAL) {
                this.moveRight(8);
                this.setState(STATE_BUMP);
            }
        }
        else {
            this.localX -= n;
        }
        this.updatePosition();
    }

    public final void moveUp(final int n) {
        // The upper limit is marginY (40). As with the lower limit of 320, a step is applied in
        // full before the clamp takes effect.
        if (this.localY <= this.marginY) {
            this.localY = this.marginY;
        }
        else {
            this.localY -= n;
        }
        this.updatePosition();
    }

    public final void moveDown(final int n) {
        if (this.localY >= 320) {
            this.localY = 320;
        }
        else {
            this.localY += n;
        }
        this.updatePosition();
    }

    /**
     * Health is floored at 0. Reaching 0 selects STATE_DEAD, and any smaller hit selects
     * STATE_HURT.
     */
    public final void takeDamage(final int n) {
        this.health -= n;
        if (this.health <= 0) {
            this.health = 0;
            this.setState(STATE_DEAD);
        }
        else {
            this.setState(STATE_HURT);
        }
    }

    /**
     * Drifts the view back toward an anchor: homeX when facing right, 240 - homeX when facing
     * left, and homeY vertically. Nothing here writes localX or localY.
     */
    public final void followCamera() {
        if (GameScreen.checkThree()) {
            return;
        }
        if (this.facing == DIR_RIGHT) {
            if (this.localX > this.homeX) {
                final int diff = this.localX - this.homeX;
                // When the sprite is ahead of the anchor, the world moves by at most scrollStep
                // (16) per call.
                if (diff >= this.scrollStep) {
                    this.world.pushX(this.scrollStep);
                }
                else {
                    this.world.pushX(diff);
                }
            }
            else if (this.localX < this.homeX) {
                int step = this.homeX - this.localX;
                // When the sprite is behind the anchor, the first step is the gap mod 4 and later
                // steps are 4. A gap of 10 gives a step of 2, so once that step is applied the
                // remaining gap is a multiple of 4.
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
        int n;
        switch (this.state) {
        case STATE_STAND:
        case STATE_WALK:
            n = this.walkSpeed;
            break;
        case STATE_FLY:
            n = this.chaseSpeed;
            break;
        case STATE_CLIMB:
            n = this.climbSpeed;
            break;
        case STATE_ATTACK:
            n = this.walkSpeed;
            break;
        case STATE_JUMP:
            n = this.jumpSideSpeed;
            break;
        default:
            n = this.walkSpeed;
            break;
        }
        return n;
    }

    private int getMaxSpeed() {
        int n;
        if (GameScreen.checkSeven()) {
            n = 0;
        }
        else {
            switch (this.state) {
            case STATE_STAND:
            case STATE_WALK:
                n = this.walkSpeed;
                break;
            case STATE_FLY:
                n = this.chaseSpeed;
                break;
            case STATE_CLIMB:
                n = this.climbSpeed;
                break;
            case STATE_ATTACK:
                n = this.walkSpeed;
                break;
            case STATE_JUMP:
                n = this.jumpSpeed;
                break;
            default:
                n = this.walkSpeed;
                break;
            }
        }
        return n;
    }

    /**
     * Boxes hold left, top, right and bottom offsets from pos and are mirrored about posX when
     * facing left. The other rectangle is given by its top-left corner and size. Touching edges
     * count as overlap, and the halves use integer division, so odd sizes can lose a pixel.
     */
    public final boolean overlaps(final int n, final int n2, final int n3, final int n4) {
        final int[] array = this.collideBoxes[this.animations[this.state][this.frame]];
        final int n5 = (this.facing == DIR_RIGHT) ? (this.posX + array[0]) : (this.posX - array[2]);
        final int n6 = this.posY + array[1];
        final int abs = Math.abs(n5 + (array[2] - array[0]) / 2 - (n + n3 / 2));
        final int abs2 = Math.abs(n6 + (array[3] - array[1]) / 2 - (n2 + n4 / 2));
        return abs <= (array[2] - array[0] + n3) / 2 && abs2 <= (array[3] - array[1] + n4) / 2;
    }

    /**
     * Returns false on the first solid tile under the attack box and snaps localY to the centre of
     * that tile's row.
     */
    public final boolean isFootClear() {
        final int[] array = this.attackBoxes[this.animations[this.state][this.frame]];
        int n;
        int n2;
        int n3;
        // footOffset (10) shifts the probe right and down only when facing right.
        if (this.facing == DIR_RIGHT) {
            final int n4 = this.posX + this.footOffset;
            n = this.posY + this.footOffset;
            n2 = n4 + array[0] >> 4;
            n3 = n4 + array[2] >> 4;
        }
        else {
            n = this.posY;
            n2 = this.posX - array[2] >> 4;
            n3 = this.posX - array[0] >> 4;
        }
        final int n5 = n + array[1] >> 4;
        final int n6 = n + array[3] >> 4;
        for (int i = n2; i <= n3; ++i) {
            for (int j = n5; j <= n6; ++j) {
                if (this.isSolid(this.world.handler.getCell(j, i))) {
                    this.localY = (j << 4) + 8 - this.world.offsetY;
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
        final int[] array = this.collideBoxes[this.animations[this.state][this.frame]];
        final int posX = this.posX;
        final int posY = this.posY;
        final int n = posY + array[1] >> 4;
        final int n2 = posY + array[3] >> 4;
        if (this.flying) {
            if (this.facing == DIR_RIGHT) {
                final int n3 = posX + array[2] >> 4;
                final int n4 = posX + array[2] + this.getSpeed() >> 4;
                for (int i = n3; i <= n4; ++i) {
                    for (int j = n; j <= n2; ++j) {
                        if (this.isWall(this.world.handler.getCell(j, i))) {
                            // The box's right edge meets the wall tile's left edge.
                            this.localX = (i << 4) - array[2] - this.world.offsetX;
                            return false;
                        }
                    }
                }
                return true;
            }
            final int n5 = posX - array[2] - this.getSpeed() >> 4;
            for (int k = posX - array[2] >> 4; k >= n5; --k) {
                for (int l = n; l <= n2; ++l) {
                    if (this.isWall(this.world.handler.getCell(l, k))) {
                        // The box's left edge, posX - a[2], meets the wall tile's right edge at
                        // (k << 4) + 16.
                        this.localX = (k << 4) + array[2] - this.world.offsetX + 16;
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
                int n6 = posX - this.width / 2;
                int n7 = posY - this.height / 2;
                final int n8 = n6 + this.getSpeed() >> 4;
                // Plain division truncates toward zero while >> 4 floors, so for negative y the
                // two forms give rows that differ by one.
                final int n9 = n7 / 16;
                final int n10 = n6 + this.width + this.getSpeed() >> 4;
                final int n11 = (n7 + this.height) / 16;
                boolean b = true;
                for (int n12 = n8; n12 <= n10; ++n12) {
                    for (int n13 = n9; n13 <= n11; ++n13) {
                        final int cell;
                        if ((cell = this.world.handler.getCell(n13, n12)) == this.leftStopA) {
                            this.localX = (n12 << 4) + 8 - this.world.offsetX;
                            this.localY = (n13 << 4) + 8 - this.world.offsetY;
                            this.setState(STATE_LEFT_STOP);
                            return false;
                        }
                        // Any cell other than 0, ledgeLeftTile, ledgeRightTile or a stop tile marks
                        // the path as not fully open. Only a fully open path sets state 7.
                        if (cell != this.rightStopA && cell != this.rightStopB) {
                            if (cell != 0 && cell != this.ledgeLeftTile && cell != this.ledgeRightTile) {
                                b = false;
                            }
                        }
                        else {
                            this.localX = (n12 << 4) + 8 - this.world.offsetX;
                            this.localY = (n13 << 4) + 8 - this.world.offsetY;
                            this.setState(STATE_RIGHT_STOP);
                            return false;
                        }
                    }
                }
                if (b) {
                    this.setState(7);
                }
                return true;
            }
            if (this.isWall(this.world.handler.getCell(this.tileY - 1, this.tileX - 1))) {
                return false;
            }
            int n6 = posX - this.width / 2;
            int n7 = posY - this.height / 2;
            final int n8 = n6 - this.getSpeed() >> 4;
            final int n9 = n7 / 16;
            final int n10 = n6 - this.getSpeed() + this.width >> 4;
            final int n11 = (n7 + this.height) / 16;
            boolean b = true;
            for (int n14 = n10; n14 >= n8; --n14) {
                for (int n15 = n9; n15 <= n11; ++n15) {
                    final int cell2;
                    if ((cell2 = this.world.handler.getCell(n15, n14)) == this.leftStopA || cell2 == this.leftStopB) {
                        this.localX = (n14 << 4) + 8 - this.world.offsetX;
                        this.localY = (n15 << 4) + 8 - this.world.offsetY;
                        this.setState(STATE_LEFT_STOP);
                        return false;
                    }
                    if (cell2 == this.rightStopA) {
                        this.localX = (n14 << 4) + 8 - this.world.offsetX;
                        this.localY = (n15 << 4) + 8 - this.world.offsetY;
                        this.setState(STATE_RIGHT_STOP);
                        return false;
                    }
                    if (cell2 != 0 && cell2 != this.ledgeLeftTile && cell2 != this.ledgeRightTile) {
                        b = false;
                    }
                }
            }
            if (b) {
                this.setState(7);
            }
            return true;
        }
    }

    /**
     * Unlike overlaps, (n, n2) here is the other rectangle's centre, since n - n3/2 + n3/2 is
     * exactly n. The player side is the width by height box (8 by 4) centred on pos.
     */
    public final boolean overlapsSprite(final int n, final int n2, final int n3, final int n4) {
        final int n5 = this.posX - this.width / 2;
        final int n6 = this.posY - this.height / 2;
        final int width = this.width;
        final int height = this.height;
        final int abs = Math.abs(n5 + width / 2 - (n - n3 / 2 + n3 / 2));
        final int abs2 = Math.abs(n6 + height / 2 - (n2 - n4 / 2 + n4 / 2));
        return abs <= (width + n3) / 2 && abs2 <= (height + n4) / 2;
    }

    /**
     * Column order follows facing, so the leading column is checked first. The first stop or solid
     * tile snaps localY to its centre and returns true.
     */
    public final boolean collidesVertical() {
        final int n = this.posX - this.width / 2;
        final int n2 = this.posY - this.height / 2;
        final int n3 = n / 16;
        final int n4 = n2 / 16;
        final int n5 = n + this.width >> 4;
        final int n6 = n2 + this.height >> 4;
        if (this.facing == DIR_RIGHT) {
            for (int i = n3; i <= n5; ++i) {
                for (int j = n4; j <= n6; ++j) {
                    final int cell;
                    if ((cell = this.world.handler.getCell(j, i)) == this.rightStopA || cell == this.leftStopA || cell == this.rightStopB || cell == this.leftStopB) {
                        this.localY = (j << 4) + 8 - this.world.offsetY;
                        return true;
                    }
                    if (this.isSolid(cell)) {
                        this.localY = (j << 4) + 8 - this.world.offsetY;
                        return true;
                    }
                }
            }
        }
        else {
            for (int k = n5; k >= n3; --k) {
                for (int l = n4; l <= n6; ++l) {
                    final int cell2;
                    if ((cell2 = this.world.handler.getCell(l, k)) == this.rightStopA || cell2 == this.leftStopA || cell2 == this.rightStopB || cell2 == this.leftStopB) {
                        this.localY = (l << 4) + 8 - this.world.offsetY;
                        return true;
                    }
                    if (this.isSolid(cell2)) {
                        this.localY = (l << 4) + 8 - this.world.offsetY;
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
        final int[] array = this.attackBoxes[this.animations[this.state][this.frame]];
        final int n = this.posY + array[1] >> 4;
        final int n2 = this.posY + array[3] >> 4;
        for (int i = n; i <= n2; ++i) {
            if (this.world.handler.getCell(i, this.ropeCol) == this.ropeTopTile) {
                // Puts the attack box bottom on the bottom edge of the rope top tile.
                this.localY = (i << 4) + 16 - this.world.offsetY - array[3];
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
        final int[] array = this.attackBoxes[this.animations[this.state][this.frame]];
        final int n = this.posY + array[1] >> 4;
        final int n2 = this.posY + array[3] >> 4;
        for (int i = n; i <= n2; ++i) {
            if (this.world.handler.getCell(i, this.ropeCol) == this.ropeTile) {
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
        final int[] array = this.attackBoxes[this.animations[this.state][this.frame]];
        final int n = this.posX + array[2] >> 4;
        final int n2 = this.posX + array[2] >> 4;
        for (int i = n; i <= n2; ++i) {
            if (this.world.handler.getCell(this.barRow, i) == this.barTile) {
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
        final int[] array = this.collideBoxes[this.animations[this.state][this.frame]];
        final int posX = this.posX;
        final int posY = this.posY;
        final int n = posY + array[1] >> 4;
        final int n2 = posY + array[3] >> 4;
        if (this.facing == DIR_RIGHT) {
            final int n3 = posX + array[2] >> 4;
            final int n4 = posX + array[2] + this.getSpeed() >> 4;
            for (int i = n3; i <= n4; ++i) {
                for (int j = n; j <= n2; ++j) {
                    if (this.isWall(this.world.handler.getCell(j, i))) {
                        this.localX = (i << 4) - array[2] - this.world.offsetX;
                        this.moveLeft(8);
                        this.setState(STATE_BUMP);
                        return false;
                    }
                }
            }
            final int n5 = posX - this.width / 2;
            final int n6 = posY - this.height / 2;
            final int n7 = n5 + this.getSpeed() >> 4;
            final int n8 = n6 / 16;
            final int n9 = n5 + this.width + this.getSpeed() >> 4;
            final int n10 = (n6 + this.height) / 16;
            boolean b = true;
            for (int k = n7; k <= n9; ++k) {
                for (int l = n8; l <= n10; ++l) {
                    final int cell;
                    // Facing right, the ledge's right end gives STATE_LEDGE_EDGE; facing left, its
                    // left end does.
                    if ((cell = this.world.handler.getCell(l, k)) == this.ledgeRightTile) {
                        this.setState(STATE_LEDGE_EDGE);
                        return false;
                    }
                    if (cell == this.leftStopA) {
                        this.localX = (k << 4) + 8 - this.world.offsetX;
                        this.localY = (l << 4) + 8 - this.world.offsetY;
                        this.setState(STATE_LEFT_STOP);
                        return false;
                    }
                    if (cell == this.rightStopA || cell == this.rightStopB) {
                        this.localX = (k << 4) + 8 - this.world.offsetX;
                        this.localY = (l << 4) + 8 - this.world.offsetY;
                        this.setState(STATE_RIGHT_STOP);
                        return false;
                    }
                    if (this.isWall(cell)) {
                        // Puts the body box's right edge on the wall tile's left edge.
                        this.localX = (k << 4) - this.width / 2 - this.world.offsetX;
                        return false;
                    }
                    if (cell != 0 && cell != this.ledgeLeftTile && cell != this.ledgeRightTile) {
                        b = false;
                    }
                }
            }
            if (b) {
                this.setState(7);
            }
            return true;
        }
        final int n11 = posX - array[2] - this.getSpeed() >> 4;
        for (int n12 = posX - array[2] >> 4; n12 >= n11; --n12) {
            for (int n13 = n; n13 <= n2; ++n13) {
                if (this.isWall(this.world.handler.getCell(n13, n12))) {
                    this.localX = (n12 << 4) + array[2] - this.world.offsetX + 16;
                    this.moveRight(8);
                    this.setState(STATE_BUMP);
                    return false;
                }
            }
        }
        final int n14 = posX - this.width / 2;
        final int n15 = posY - this.height / 2;
        final int n16 = n14 - this.getSpeed() >> 4;
        final int n17 = n15 / 16;
        final int n18 = n14 - this.getSpeed() + this.width >> 4;
        final int n19 = n15 + this.height >> 4;
        boolean b2 = true;
        for (int n20 = n18; n20 >= n16; --n20) {
            for (int n21 = n17; n21 <= n19; ++n21) {
                final int cell2;
                if ((cell2 = this.world.handler.getCell(n21, n20)) == this.ledgeLeftTile) {
                    this.setState(STATE_LEDGE_EDGE);
                    return false;
                }
                if (cell2 == this.leftStopA || cell2 == this.leftStopB) {
                    this.localX = (n20 << 4) + 8 - this.world.offsetX;
                    this.localY = (n21 << 4) + 8 - this.world.offsetY;
                    this.setState(STATE_LEFT_STOP);
                    return false;
                }
                if (cell2 == this.rightStopA) {
                    this.localX = (n20 << 4) + 8 - this.world.offsetX;
                    this.localY = (n21 << 4) + 8 - this.world.offsetY;
                    this.setState(STATE_RIGHT_STOP);
                    return false;
                }
                if (this.isWall(cell2)) {
                    this.localX = (n20 << 4) + this.width / 2 - this.world.offsetX + 16;
                    return false;
                }
                if (cell2 != 0 && cell2 != this.ledgeLeftTile && cell2 != this.ledgeRightTile) {
                    b2 = false;
                }
            }
        }
        if (b2) {
            this.setState(7);
        }
        return true;
    }

    /**
     * Result codes: 0 for nothing, 1 for a solid tile (localY snapped), 2 for specialTile (localY
     * snapped), and 3 for a stop tile (both axes snapped, state 8). probeDepth (13) extends the
     * probe below the body box. Within one cell, the special tile wins over a stop tile, which
     * wins over a solid one.
     */
    public final int checkLanding() {
        final int n = this.posX - this.width / 2;
        final int n2 = this.posY - this.height / 2;
        final int n3 = n >> 4;
        final int n4 = n2 >> 4;
        final int n5 = n + this.width >> 4;
        final int n6 = n2 + this.height + this.probeDepth >> 4;
        for (int i = n3; i <= n5; ++i) {
            for (int j = n4; j <= n6; ++j) {
                final int cell;
                if ((cell = this.world.handler.getCell(j, i)) == this.specialTile) {
                    this.localY = (j << 4) + 8 - this.world.offsetY;
                    return 2;
                }
                if (cell == this.rightStopA || cell == this.leftStopA || cell == this.rightStopB || cell == this.leftStopB) {
                    this.localX = (i << 4) + 8 - this.world.offsetX;
                    this.localY = (j << 4) + 8 - this.world.offsetY;
                    this.setState(8);
                    return 3;
                }
                if (this.isSolid(cell)) {
                    this.localY = (j << 4) + 8 - this.world.offsetY;
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Every enemy whose box overlaps the attack box takes damage in the same call. The result is
     * false in every case.
     */
    public final boolean attackEnemies() {
        final int[] array = this.attackBoxes[this.animations[this.state][this.frame]];
        final int n = (this.facing == DIR_RIGHT) ? (this.posX + array[0]) : (this.posX - array[2]);
        final int n2 = this.posY + array[1];
        final int n3 = array[2] - array[0];
        final int n4 = array[3] - array[1];
        final Vector enemies = this.world.enemies;
        for (int i = 0; i < enemies.size(); ++i) {
            final GameSprite gameSprite = (GameSprite)enemies.elementAt(i);
            final int[] enemyBox = gameSprite.currentCollideBox();
            // Enemies use facing 1 for the unmirrored box, the opposite of the player, whose
            // unmirrored value is 0.
            final int n5 = (gameSprite.facing == 1) ? (gameSprite.screenX + enemyBox[0]) : (gameSprite.screenX - enemyBox[2]);
            final int n6 = gameSprite.screenY + enemyBox[1];
            final int n7 = enemyBox[2] - enemyBox[0];
            final int n8 = enemyBox[3] - enemyBox[1];
            final int abs = Math.abs(n + n3 / 2 - (n5 + n7 / 2));
            final int abs2 = Math.abs(n2 + n4 / 2 - (n6 + n8 / 2));
            if (abs <= (n3 + n7) / 2 && abs2 <= (n4 + n8) / 2) {
                // Slot 0 deals lightDamage (2), slot 1 deals heavyDamage (4), and any other slot
                // deals 6.
                switch (this.selectedSlot) {
                case 0:
                    gameSprite.takeDamage(this.lightDamage);
                    break;
                case 1:
                    gameSprite.takeDamage(this.heavyDamage);
                    break;
                case 2:
                default:
                    gameSprite.takeDamage(6);
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Reads localX and localY through offsetX and offsetY rather than posX and posY, so a move not
     * yet passed to updatePosition is seen. Returns false while flying.
     */
    public final boolean isClearSpace() {
        if (this.flying) {
            return false;
        }
        final int n = this.localX - this.width / 2 + this.world.offsetX;
        final int n2 = this.localY - this.height / 2 + this.world.offsetY;
        final int n3 = n >> 4;
        final int n4 = n2 >> 4;
        final int n5 = n + this.width >> 4;
        final int n6 = n2 + this.height >> 4;
        for (int i = n3; i <= n5; ++i) {
            for (int j = n4; j <= n6; ++j) {
                final int cell;
                if ((cell = this.world.handler.getCell(j, i)) == this.rightStopA || cell == this.leftStopA || cell == this.rightStopB || cell == this.leftStopB) {
                    return false;
                }
                if (this.isSolid(cell)) {
                    this.localY = (j << 4) + 8 - this.world.offsetY;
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
        final int[] array = this.attackBoxes[this.animations[this.state][this.frame]];
        final int posX = this.posX;
        final int posY = this.posY;
        final int n = posY + array[1] >> 4;
        final int n2 = posY + array[3] >> 4;
        if (this.facing == DIR_RIGHT) {
            final int n3 = posX + array[0] >> 4;
            final int n4 = posX + array[2] >> 4;
            for (int i = n3; i <= n4; ++i) {
                for (int j = n; j <= n2; ++j) {
                    final int cell;
                    // Ropes and bars are caught only after more than 400 of GameScreen.now() have
                    // passed since the last state change. Ledge ends have no such
                    // delay.
                    if ((cell = this.world.handler.getCell(j, i)) == this.ropeTile && GameScreen.now() - this.cooldownStart > 400L) {
                        this.ropeCol = i;
                        // setState must come before the box is read, because the snap uses frame 0
                        // of the new state's box.
                        this.setState(STATE_ROPE);
                        final int[] array2 = this.attackBoxes[this.animations[this.state][this.frame]];
                        // Facing right, the attack box centre sits (a[0] + a[2]) / 2 right of
                        // posX. Example: a[0] 4, a[2] 20 and column 10 give a tile centre of 168,
                        // so posX becomes 156.
                        this.localX = (i << 4) + 8 - this.world.offsetX - (array2[2] + array2[0]) / 2;
                        this.localY = (j << 4) + 8 - this.world.offsetY - (array2[3] + array2[1]) / 2;
                        return true;
                    }
                    if (cell == this.barTile && GameScreen.now() - this.cooldownStart > 400L) {
                        this.barRow = j;
                        this.setState(STATE_BAR);
                        final int[] array3 = this.attackBoxes[this.animations[this.state][this.frame]];
                        this.localX = (i << 4) + 8 - this.world.offsetX - (array3[2] + array3[0]) / 2;
                        this.localY = (j << 4) + 8 - this.world.offsetY - (array3[3] + array3[1]) / 2;
                        return true;
                    }
                    if (cell == this.ledgeLeftTile) {
                        this.setState(STATE_LEDGE_CLIMB);
                        // hitCol points one column past the tile in the facing direction.
                        this.hitCol = i + 1;
                        this.hitRow = j;
                        final int[] array4 = this.attackBoxes[this.animations[this.state][this.frame]];
                        this.localX = (i << 4) + 8 - this.world.offsetX - (array4[2] + array4[0]) / 2;
                        this.localY = (j << 4) + 8 - this.world.offsetY - (array4[3] + array4[1]) / 2;
                        return true;
                    }
                }
            }
        }
        else {
            final int n3 = posX - array[2] >> 4;
            final int n4 = posX - array[0] >> 4;
            for (int i = n3; i <= n4; ++i) {
                for (int j = n; j <= n2; ++j) {
                    final int cell;
                    if ((cell = this.world.handler.getCell(j, i)) == this.ropeTile && GameScreen.now() - this.cooldownStart > 400L) {
                        this.ropeCol = i;
                        this.setState(STATE_ROPE);
                        final int[] array5 = this.attackBoxes[this.animations[this.state][this.frame]];
                        // Facing left, the box centre lies left of posX, so the offset is added
                        // instead of subtracted.
                        this.localX = (i << 4) + 8 - this.world.offsetX + (array5[2] + array5[0]) / 2;
                        this.localY = (j << 4) + 8 - this.world.offsetY - (array5[3] + array5[1]) / 2;
                        return true;
                    }
                    if (cell == this.barTile && GameScreen.now() - this.cooldownStart > 400L) {
                        this.barRow = j;
                        this.setState(STATE_BAR);
                        final int[] array6 = this.attackBoxes[this.animations[this.state][this.frame]];
                        this.localX = (i << 4) + 8 - this.world.offsetX + (array6[2] + array6[0]) / 2;
                        this.localY = (j << 4) + 8 - this.world.offsetY - (array6[3] + array6[1]) / 2;
                        return true;
                    }
                    // Facing left, only the ledge's right end starts the climb; facing right,
                    // only its left end does.
                    if (cell == this.ledgeRightTile) {
                        this.setState(STATE_LEDGE_CLIMB);
                        this.hitCol = i - 1;
                        this.hitRow = j;
                        final int[] array7 = this.attackBoxes[this.animations[this.state][this.frame]];
                        this.localX = (i << 4) + 8 - this.world.offsetX + (array7[2] + array7[0]) / 2;
                        this.localY = (j << 4) + 8 - this.world.offsetY - (array7[3] + array7[1]) / 2;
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
        final int[] array = this.collideBoxes[this.animations[this.state][this.frame]];
        final int posX = this.posX;
        final int posY = this.posY;
        final int n = posX + array[0] >> 4;
        final int n2 = posY + array[1] - this.getMaxSpeed() >> 4;
        final int n3 = posX + array[2] >> 4;
        final int n4 = posY + array[1] >> 4;
        for (int i = n; i <= n3; ++i) {
            for (int j = n4; j >= n2; --j) {
                if (this.isWall(this.world.handler.getCell(j, i))) {
                    final int n5;
                    if ((n5 = (j << 4) - array[1] - this.world.offsetY + 16) <= this.localY) {
                        this.localY = n5;
                    }
                    this.setState(7);
                    return false;
                }
            }
        }
        final int n6 = posX + array[2] >> 4;
        final int n7 = posY + array[1] >> 4;
        final int n8 = posX + array[2] + this.getSpeed() >> 4;
        final int n9 = posY + array[3] >> 4;
        for (int k = n6; k <= n8; ++k) {
            for (int l = n7; l <= n9; ++l) {
                if (this.isWall(this.world.handler.getCell(l, k))) {
                    this.localX = (k << 4) - array[2] - this.world.offsetX;
                    this.setState(7);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mirror of canStepRight, using the box mirrored about posX.
     */
    public final boolean canStepLeft() {
        if (GameScreen.checkThree()) {
            return false;
        }
        final int[] array = this.collideBoxes[this.animations[this.state][this.frame]];
        final int posX = this.posX;
        final int posY = this.posY;
        final int n = posX - array[2] >> 4;
        final int n2 = posY + array[1] - this.getMaxSpeed() >> 4;
        final int n3 = posX - array[0] >> 4;
        final int n4 = posY + array[1] >> 4;
        for (int i = n; i <= n3; ++i) {
            for (int j = n4; j >= n2; --j) {
                if (this.isWall(this.world.handler.getCell(j, i))) {
                    final int n5;
                    if ((n5 = (j << 4) - array[1] - this.world.offsetY + 16) <= this.localY) {
                        this.localY = n5;
                    }
                    this.setState(7);
                    return false;
                }
            }
        }
        final int n6 = posX - array[2] - this.getSpeed() >> 4;
        final int n7 = posX - array[2] >> 4;
        final int n8 = posY + array[1] >> 4;
        final int n9 = posY + array[3] >> 4;
        for (int k = n7; k >= n6; --k) {
            for (int l = n8; l <= n9; ++l) {
                if (this.isWall(this.world.handler.getCell(l, k))) {
                    this.localX = (k << 4) + array[2] - this.world.offsetX + 16;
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
        // Only standing and walking clear the tile stored in hitCol and hitRow.
        case STATE_STAND:
        case STATE_WALK:
            this.hitCol = 0;
            this.hitRow = 0;
            break;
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
     * Tiles are 16 pixels, and posX is the world pixel, localX plus offsetX. Because >> 4 floors,
     * x = -1 maps to column -1.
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
     * Moves to the next slot with a positive count, wrapping around. With slots {1, 0}, advancing
     * from 0 checks slot 1, finds 0, wraps and settles on 0 again. If no slot is positive, the
     * index simply advances by one.
     */
    public final void nextSlot() {
        ++this.selectedSlot;
        if (this.selectedSlot >= this.slots.length) {
            this.selectedSlot = 0;
        }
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
        final int cell = this.world.handler.getCell(this.tileY, this.tileX);
        // getCell takes row then column. A request is cancelled while standing on a stop tile for
        // that direction, but facing has already been changed above.
        if ((this.moveRequest == 2 && (cell == this.rightStopB || cell == this.rightStopA)) || (this.moveRequest == 1 && (cell == this.leftStopB || cell == this.leftStopA))) {
            this.moveRequest = 0;
        }
        switch (this.moveRequest) {
        case 0: {
            if (this.grabHold()) {
                break;
            }
            final int[] array = this.collideBoxes[this.animations[this.state][this.frame]];
            final int posX = this.posX;
            final int n = this.posY + array[1] - this.getMaxSpeed() >> 4;
            final int n2 = this.posY + array[1] >> 4;
            int n3;
            int n4;
            if (this.facing == DIR_RIGHT) {
                n3 = posX + array[0] >> 4;
                n4 = posX + array[2] >> 4;
            }
            else {
                n3 = posX - array[2] >> 4;
                n4 = posX - array[0] >> 4;
            }
            for (int i = n3; i <= n4; ++i) {
                // Rows are scanned from the box top upward, so the lowest wall within
                // getMaxSpeed pixels above the head is found first.
                for (int j = n2; j >= n; --j) {
                    if (this.isWall(this.world.handler.getCell(j, i))) {
                        final int n5;
                        // This snap puts the box top on the wall tile's bottom edge. It is
                        // applied only if it does not move the sprite down, that is, to a larger
                        // localY.
                        if ((n5 = (j << 4) - array[1] - this.world.offsetY + 16) <= this.localY) {
                            this.localY = n5;
                        }
                        this.setState(7);
                        return;
                    }
                }
            }
            // Hop arc with jumpSpeed 15: frames 0..2 rise 15, 12 and 9, and frames 3..5 fall 9, 12
            // and 15, so a six-frame animation ends at the starting height. A longer animation
            // keeps falling faster, for example 18 on frame 6.
            if (this.frame < 3) {
                this.scrollUp(this.jumpSpeed - this.frame * 3);
            }
            else {
                this.scrollDown(this.jumpSpeed - (5 - this.frame) * 3);
            }
            // The frame is advanced here instead of through nextFrame, because reaching the end
            // must change state rather than wrap.
            ++this.frame;
            if (this.frame >= this.animations[this.state].length) {
                // At the end of the arc, contact gives state 8 and no contact gives 7. Contact
                // mid-arc ends the hop early with state 8.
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
     * Linear match against the stage's tile list set in configure.
     */
    private boolean isSolid(final int n) {
        for (int i = 0; i < this.solidTiles.length; ++i) {
            if (n == this.solidTiles[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean isWall(final int n) {
        for (int i = 0; i < this.wallTiles.length; ++i) {
            if (n == this.wallTiles[i]) {
                return true;
            }
        }
        return false;
    }
}
