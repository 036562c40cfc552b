/*
 * Models one interactive map object whose behaviour is chosen by kind in the constructor: a
 * pickup, a strand of tiles that sink under the player, a two-tile platform that collapses and
 * returns, a pushable block, health items, a moving platform that carries the player,
 * bottom-anchored images that call engine.setStage when approached, and a multi-piece image that
 * shows for a short time after the player touches it. The constructor loads the image, sets the
 * size and for some kinds writes tile cells. After that, update runs one step of behaviour per
 * call and draw renders the object relative to the camera offsets. Both read and change shared
 * state on the player (state, localX, localY, flying, health, slots) and on the engine (the tile
 * handler, the object list, stage calls). release drops the references, so it must come after the
 * last draw or update.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * x and y are map pixels, kind is fixed at construction and selects a branch in the constructor,
 * draw and update; a kind code with no case, such as 4 or 8, loads no image, draws nothing and
 * never changes.
 */
public final class Sprite {

    /* variables */
    private Player player;
    /**
     * Supplies the image cache, the tile handler, the object list, the camera offsets and limits,
     * and the stage calls.
     */
    private GameScreen engine;
    /**
     * row is the vertical tile index and col the horizontal one: y comes from row and x from col.
     * The first argument of handler.getCell and setCell is used the same way here.
     */
    private int row, col; // starting row/col
    /**
     * For most kinds this is the centre in map pixels; kinds 10 to 13 treat y as the bottom edge
     * when drawing, and kind 2 uses it as the centre of the first strand tile.
     */
    private int x, y;
    /**
     * phase: current step of the sprite's behaviour
     */
    private int phase;
    /**
     * variant: sub type given on creation
     */
    private int variant;
    /**
     * frame toggles 0 and 1 for kinds 6, 7 and 15; for kind 3 it counts collapse steps up to 3 and
     * picks the image row. subState is the inner step for kind 3 phase 1 and for kind 5 (0
     * checking, 1 carried, 2 cooldown, 3 pushing).
     */
    private int frame, subState;
    /**
     * Used for culling, clipping and overlap tests; fixed values where the image is a strip of
     * frames, the full image size otherwise.
     */
    private int width, height;
    /**
     * direction of movement or drawing
     */
    private int flipped;
    /**
     * For kinds 1 to 9 this is the shared entry in engine.images; kinds 10 to 15 load their own
     * image on each construction.
     */
    private Image sprite;
    private int kind;
    /**
     * one entry per tile of a strand, set while the player covers that tile
     */
    private int[] flags;
    /**
     * GameScreen.now() value taken when a timed step starts; later compared against 400, 800 or
     * 6000.
     */
    private long stamp;

    /**
     * row and col give the starting tile; variant is the strand length for kind 2, the axis for
     * kind 9 and the layout for kind 15; flipped is kept only for kind 9.
     */
    public Sprite(final GameScreen engine, final Player player, final int row, final int col,
                  final int kind, final int variant, final int flipped) {
        this.engine = engine;
        this.player = player;
        // With 16-pixel tiles, row 3 and col 5 give y = 56 and x = 88.
        this.row = row;
        this.col = col;
        // centre of the starting tile
        this.y = (row << 4) + 8;
        this.x = (col << 4) + 8;
        this.kind = kind;

        // Kinds 1 to 9 load their image only if its engine.images slot is empty, so later sprites
        // of the same kind reuse it; kinds 6 and 7 share slot 6 and one file and differ in size
        // and in the frame offset used in draw.
        switch (kind) {
            case 1:
                if (engine.images[11] == null)
                    engine.images[11] = GameScreen.loadImage("/v11.png");
                sprite = engine.images[11];
                width = 24;
                height = 24;
                break;
            case 2:
                if (engine.images[16] == null)
                    engine.images[16] = GameScreen.loadImage("/v16.png");
                sprite = engine.images[16];
                // For kind 2 this is the whole image, though each strand tile is drawn as 16 by
                // 16; the value is only used to cull.
                width = sprite.getWidth();
                height = sprite.getHeight();
                // The strand length comes from variant but is not kept in this.variant; variant 0
                // gives an empty strand that draws nothing and never flags, and a negative value
                // throws NegativeArraySizeException.
                this.flags = new int[variant];
                break;
            case 3:
                if (engine.images[15] == null)
                    engine.images[15] =
                            GameScreen.loadImage("/v15.png");
                sprite = engine.images[15];
                width = 32;
                height = 16;
                // update only handles phases 1 to 3 for this kind, so it must start at 1
                // (dormant).
                this.phase = 1;
                // The 32-pixel width spans two tiles, so the centre sits on their shared edge: for
                // col 5, x = 96.
                this.x = (col << 4) + 16; // offset as a wide sprite
                // While this sprite is present, the two cells it covers (col and col + 1) hold
                // player.solidTiles[0]. update swaps them between 0 and that value.
                engine.handler.setCell(this.row, col, player.solidTiles[0]);
                engine.handler.setCell(this.row, col + 1, player.solidTiles[0]);
                break;
            case 5:
                if (engine.images[10] == null)
                    engine.images[10] =
                            GameScreen.loadImage("/v10.png");
                sprite = engine.images[10];
                width = sprite.getWidth();
                height = sprite.getHeight();
                break;
            case 6:
                if (engine.images[6] == null)
                    engine.images[6] =
                            GameScreen.loadImage("/v7.png");
                sprite = engine.images[6];
                width = 29;
                height = 30;
                break;
            case 7:
                if (engine.images[6] == null)
                    engine.images[6] =
                            GameScreen.loadImage("/v7.png");
                sprite = engine.images[6];
                width = 26;
                height = 30;
                break;
            case 9:
                if (engine.images[9] == null)
                    engine.images[9] =
                            GameScreen.loadImage("/v9.png");
                sprite = engine.images[9];
                width = sprite.getWidth();
                height = sprite.getHeight();
                this.variant = variant; // 0: horizontal move, else vertical
                this.flipped = flipped; // starting direction
                break;
            case 10:
                // Unlike kinds 1 to 9, these kinds load the image again for each new sprite.
                sprite = GameScreen.loadImage("/b1.png");
                width = sprite.getWidth();
                height = sprite.getHeight();
                break;
            case 11:
                sprite = GameScreen.loadImage("/b2.png");
                width = sprite.getWidth();
                height = sprite.getHeight();
                // update overwrites flipped from player.facing on every call, so this starting
                // value only affects draws before the first update.
                this.flipped = 1;
                break;
            case 12:
                sprite = GameScreen.loadImage("/b3.png");
                width = sprite.getWidth();
                height = sprite.getHeight();
                break;
            case 13:
                sprite = GameScreen.loadImage("/b4.png");
                width = sprite.getWidth();
                height = sprite.getHeight();
                break;
            case 15:
                sprite = GameScreen.loadImage("/num.png");
                width = 50;
                height = 12;
                // phase stays 0, and draw shows nothing until update registers a hit.
                this.variant = variant;
                break;
        }
    }

    /**
     * cX and cY are the camera position in map pixels, so the screen position is the map position
     * minus the camera. Each branch skips sprites whose centre lies more than one width or height
     * outside the 240 by 320 view, sets the clip to the sprite's screen rectangle, and shifts the
     * image so the wanted frame falls inside it. The clip is left at the last rectangle set, so
     * later drawing needs its own setClip.
     */
    public final void draw(final Graphics g, int cX, int cY) {

        switch (kind) {
            case 1:
                // Example: with width 24 and cX 0, the sprite is drawn while x lies strictly
                // between -24 and 264.
                if (x > cX - width && x < cX + 240 + width && y > cY - height && y < cY + 320 + height) {
                    g.setClip(x - cX - width / 2, y - cY - height / 2, width, height);
                    // The image is shifted 32 pixels left and 3 up, so the 24 by 24 clip shows the
                    // image region starting at x 32 and y 3.
                    g.drawImage(sprite,
                            (x - cX - width / 2) - 32, y - cY - height / 2 - 3, 0);
                }
                break;

            case 2:
                // one tile per strand entry, pushed down when flagged
                for (int i = 0; i < flags.length; i++) {
                    // flags[i] is 0 or 1, so a covered tile is drawn 3 pixels lower; the clip
                    // moves with it, so the tile always shows the image's top-left 16 by 16.
                    int shift = flags[i] * 3;
                    // Strand tiles run along x in 16-pixel steps from the starting tile, matching
                    // the col + i cells checked in update.
                    int tileX = x + (i << 4);
                    if (tileX > cX - width && tileX < cX + 240 + width && y > cY - height && y < cY + 320 + height) {
                        // dX and dY are the tile's top-left on screen, 8 pixels up and left of its
                        // centre.
                        int dX = tileX - 8 - cX, dY = y - 8 - cY;
                        g.setClip(dX, dY + shift, 16, 16);
                        g.drawImage(sprite, dX, dY + shift, 0);
                    }
                }
                break;

            case 5:
            case 9:
                if (x > cX - width && x < cX + 240 + width && y > cY - height && y < cY + 320 + height) {
                    g.setClip(x - cX - width / 2, y - cY - height / 2, width, height);
                    g.drawImage(sprite, x - cX - width / 2,
                            y - cY - height / 2, 0);
                }
                break;

            case 6:
                if (x > cX - width && x < cX + 240 + width && y > cY - height && y < cY + 320 + height) {
                    g.setClip(x - cX - width / 2, y - cY - height / 2, width, height);
                    // The frames sit side by side: frame 1 shifts the image one width (29) left,
                    // so the clip shows the second frame.
                    g.drawImage(sprite, x - cX - width / 2 - frame * width,
                            y - cY - height / 2, 0);
                }
                break;
            case 7:
                if (x > cX - width && x < cX + 240 + width && y > cY - height && y < cY + 320 + height) {
                    g.setClip(x - cX - width / 2, y - cY - height / 2, width, height);
                    // This kind's frames start 58 pixels into the shared image and step by its
                    // width of 26.
                    g.drawImage(sprite,
                            (x - cX - width / 2) - frame * width - 58,
                            y - cY - height / 2, 0);
                }
                break;

            case 3:
                if (x > cX - width && x < cX + 240 + width && y > cY - height && y < cY + 320 + height) {
                    g.setClip(x - cX - width / 2, y - cY - height / 2, width, height);
                    // Frames are stacked vertically: row 0 while dormant, rows 1 and 2 while the
                    // cells clear, and row 3 through phase 3, since frame stays 3 until the
                    // platform returns; draw does not check phase, so the sprite is drawn in every
                    // phase.
                    g.drawImage(sprite, x - cX - width / 2,
                            (y - cY - height / 2) - frame * height, 0);
                }
                break;

            case 10:
            case 11:
            case 12:
            case 13:
                // anchored at the bottom, mirrored when flipped
                if (x > cX - width && x < cX + 240 + width && y > cY - height && y < cY + 320 + height) {
                    // tY places y at the bottom edge, so the image rises height pixels above it.
                    int tX = x - cX - width / 2, tY = y - cY - height;
                    if (flipped == 0) {
                        g.setClip(tX, tY, width, height);
                        g.drawImage(sprite, tX, tY, 0);
                    } else {
                        // update sets flipped to 1 when player.facing is 0, so the image is drawn
                        // mirrored through DirectGraphics.FLIP_HORIZONTAL.
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        g.setClip(tX, tY, width, height);
                        dg.drawImage(sprite, tX, tY, 0, DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
                break;

            // phase is advanced here rather than in update, so the display time is counted in draw
            // calls.
            case 15:
                // active once hit
                if (phase != 0) {
                    // remove when the counter runs out
                    if (phase++ > 25) engine.objects.removeElement(this);

                    // Horizontal culling uses a fixed 8-pixel margin rather than the width; the
                    // bottom margin uses height.
                    if (x > cX - 8 && x < cX + 240 + 8 && y > cY - 8 && y < cY + 320 + height) {

                        // tX is 4 pixels left of the centre, so the 8-pixel middle piece is
                        // centred on x; tY is half of the 12-pixel height above y.
                        int tX = (x - cX) - 4, tY = (y - cY) - height / 2;
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        // frame alternates 0 and 1 on each update, so two layouts alternate;
                        // variants 2 and 3 draw only when frame is 0 and show nothing on the other
                        // update.
                        if (frame == 0)
                            switch (variant) {
                                case 0:
                                    // Variant 0 draws three pieces: a 16 by 16 region taken from
                                    // image y 37, the 8-wide middle column from the image origin,
                                    // and a mirrored piece from image y 53 to the left.
                                    g.setClip(tX - 4, tY - 2, 16, 16);
                                    g.drawImage(sprite, tX - 4, (tY - 2) - 37, 0);
                                    g.setClip(tX, tY, 8, height);
                                    g.drawImage(sprite, tX, tY, 0);
                                    g.setClip(tX - 16, tY - 3, 16, 18);
                                    dg.drawImage(sprite, tX - 16, (tY - 3) - 53,
                                            0, DirectGraphics.FLIP_HORIZONTAL);
                                    break;
                                // Variant 1 takes the middle piece 8 pixels into the image and
                                // draws the side piece from image y 53 unmirrored to the right.
                                case 1:
                                    g.setClip(tX - 4, tY - 2, 16, 16);
                                    g.drawImage(sprite, tX - 4, (tY - 2) - 37, 0);
                                    g.setClip(tX, tY, 8, height);
                                    g.drawImage(sprite, tX - 8, tY, 0);
                                    g.setClip(tX + 8, tY - 3, 16, 22);
                                    g.drawImage(sprite, tX + 8, (tY - 3) - 53, 0);
                                    break;
                                case 2:
                                    g.setClip(tX, tY, 16, 13);
                                    // height << 1 is 24, so the 16 by 13 clip shows the image
                                    // region starting at y 24, plain for variant 2 and mirrored
                                    // for variant 3.
                                    g.drawImage(sprite, tX, tY - (height << 1), 0);
                                    break;
                                case 3:
                                    g.setClip(tX, tY, 16, 13);
                                    dg.drawImage(sprite, tX, tY - (height << 1), 0,
                                            DirectGraphics.FLIP_HORIZONTAL);
                                    break;
                            }
                        else
                            switch (variant) {
                                // On the second frame the middle piece is taken one height (12)
                                // lower in the image and the side piece is left out.
                                case 0:
                                    g.setClip(tX - 4, tY - 2, 16, 16);
                                    g.drawImage(sprite, tX - 4, (tY - 2) - 37, 0);
                                    g.setClip(tX, tY, 8, height);
                                    g.drawImage(sprite, tX, tY - height, 0);
                                    break;
                                case 1:
                                    g.setClip(tX - 4, tY - 2, 16, 16);
                                    g.drawImage(sprite, tX - 4, (tY - 2) - 37, 0);
                                    g.setClip(tX, tY, 8, height);
                                    g.drawImage(sprite, tX - 8, tY - height, 0);
                                    break;
                            }
                    }
                }
                break;

        }
    }

    /**
     * One behaviour step per call: it reads the player and engine fields, may move the player or
     * change its state, and removes itself from engine.objects when done.
     */
    public final void update() {
        switch (kind) {
            case 1:
                // picked up on overlap
                if (player.overlaps(x, y, width, height)) {
                    engine.objects.removeElement(this);
                    player.slots[1]++;
                    // notify
                    if (!engine.flags[0]) engine.setStage(76);
                }
                break;

            case 2:
                // The flags are recomputed on every update, so a tile rises again as soon as the
                // player leaves it.
                for (int i = 0; i < flags.length; i++) {
                    // mark each tile of the strand covered by the player
                    if (player.checkTile(row, col + i)) flags[i] = 1;
                    else flags[i] = 0;
                }
                break;
            case 3:
                // Phases cycle 1, 2, 3, 1: a touch starts an 800 timer, the two cells clear over
                // the next updates, and they return after 6000.
                switch (phase) {
                    case 1: // dormant
                        switch (subState) {
                            case 0: // checking
                                // After this first touch the collapse goes ahead even if the
                                // player leaves.
                                if (player.overlapsSprite(x, y, width, height)) {
                                    subState = 1;
                                    stamp = GameScreen.now();
                                }
                                break;
                            case 1: // elapsing
                                // stamp and now() use the same units, so the collapse starts on
                                // the first update more than 800 after the touch.
                                if (GameScreen.now() - stamp > 800) {
                                    phase = 2;
                                    frame = subState = 0;
                                }
                                break;
                        }
                        break;
                    case 2:
                        // clear the tiles one per frame
                        if (frame == 0) engine.handler.setCell(row, col, 0);
                        else if (frame == 1) engine.handler.setCell(row, col + 1, 0);
                        // Phase 2 lasts three updates: frames 0 and 1 each clear one cell, and the
                        // third update moves to phase 3 with frame at 3.
                        if (++frame >= 3) {
                            phase = 3;
                            stamp = GameScreen.now();
                        }
                        break;
                    case 3:
                        // The sprite reappears and the two cells return to player.solidTiles[0]
                        // more than 6000 after collapsing.
                        if (GameScreen.now() - stamp > 6000) {
                            phase = 1;
                            frame = 0;
                            subState = 0;
                            // restore the tiles
                            engine.handler.setCell(row, col, player.solidTiles[0]);
                            engine.handler.setCell(row, col + 1, player.solidTiles[0]);
                        }
                        break;
                }
                break;

            case 5:
                // subState 0 has two triggers: arriving while player.state is 6 or 7 starts
                // carrying, and touching from the side in state 1, 2 or 19 starts pushing.
                switch (subState) {
                    case 0: // checking
                        if (player.state == 6 || player.state == 7)
                            if (player.overlapsSprite(x, y, width, height)) {
                                // The player is placed 6 pixels above the block's centre in screen
                                // coordinates, since localY plus offsetY is the map position.
                                player.localY = y - engine.offsetY - 6;
                                player.flying = true;
                                player.setState(8);
                                subState = 1;
                            }
                        // Because flying was just set by the landing branch, one update cannot
                        // start both carrying and pushing; landing wins.
                        if (!player.flying)
                            if (player.state == 1 || player.state == 2 || player.state == 19)
                                // trigger when the player overlaps and faces the sprite
                                if (player.overlaps(x, y, width, height))
                                    if (player.facing == 0 && (player.localX + engine.offsetX <= x)
                                            || player.facing == 1 && (player.localX + engine.offsetX >= x)) {
                                        player.setState(20);
                                        subState = 3; // go to next state
                                        // position
                                        int[] offset =
                                                player.collideBoxes[player.animations[player.state][player.frame]];
                                        // collideBoxes is read after setState(20), so the snap uses
                                        // the pushing frame's box. The player is placed beside the
                                        // sprite's left or right side, offset by the mean of box
                                        // entries 0 and 2.
                                        if (player.facing == 0)
                                            player.localX =
                                                    x - engine.offsetX
                                                            - width / 2
                                                            - (offset[2] + offset[0]) / 2;
                                        else
                                            player.localX =
                                                    x - engine.offsetX
                                                            + width / 2
                                                            + (offset[2] + offset[0]) / 2;
                                    }
                        break;
                    case 1: // elapsing
                        // Carrying ends when the player returns to state 6 or 7 or stops
                        // overlapping; both paths clear flying and start the 400 cooldown of
                        // subState 2, which blocks a new trigger.
                        if (player.state == 6 || player.state == 7) {
                            subState = 2;
                            player.flying = false;
                            stamp = GameScreen.now();
                        } else if (!player.overlapsSprite(x, y, width, height)) {
                            player.flying = false;
                            subState = 2;
                            stamp = GameScreen.now();
                        }
                        break;
                    case 2:
                        if (GameScreen.now() - stamp > 400)
                            subState = 0;
                        break;
                    case 3: // pushed along by the player
                        // The block stays in push mode while the player is in state 0 or 20, but
                        // only moves in state 20; any other state returns it to checking.
                        if (player.state == 0 || player.state == 20) {
                            if (player.state == 20) {
                                // canMove starts true and is cleared by the first probed cell that
                                // matches a solid tile.
                                boolean canMove = true;
                                if (player.facing == 0) {
                                    // calculate tile pos in array: (non fluid, pixel to row/col)
                                    int hitboxX = x - width / 2; // left edge
                                    int hitboxY = y - height / 2; // upper edge
                                    // edge1 and edge3 are horizontal tile indices and edge2 and
                                    // edge4 vertical ones, so getCell gets the vertical index
                                    // first, matching setCell(row, col). For x = 100 and width 32:
                                    // hitboxX = 84, edge1 = 90 >> 4 = 5, edge3 = 122 >> 4 = 7.
                                    // Columns 5 to 7 are probed, including those the sprite
                                    // already covers.
                                    int edge1 = (hitboxX + 6) >> 4; // left leading edge
                                    int edge2 = hitboxY >> 4; // upper edge
                                    int edge3 = (hitboxX + width + 6) >> 4; // right edge
                                    int edge4 = (hitboxY + height) >> 4; // bottom edge
                                    // check: any solid tile in front?
                                    searchMap:
                                    for (int probeCol = edge1; probeCol <= edge3; probeCol++)
                                        for (int probeRow = edge2; probeRow <= edge4; probeRow++) {
                                            // if solid then disable move, leave loop
                                            int value = engine.handler.getCell(probeRow, probeCol);
                                            // Each probed cell is compared with every entry of
                                            // player.solidTiles; the labelled break leaves both
                                            // loops on the first match.
                                            for (int j = 0; j < player.solidTiles.length; j++)
                                                if (value == player.solidTiles[j]) {
                                                    canMove = false;
                                                    break searchMap;
                                                }
                                        }
                                    // The move is also bounded by the visible area: it stops 16
                                    // pixels before cameraMaxX + 240. The player scrolls by the
                                    // same 6 pixels so both stay together.
                                    if (canMove)
                                        if (x < engine.cameraMaxX + 240 - 16) {
                                            // advance
                                            x += 6;
                                            // The block and the player move 6 pixels per update
                                            // while pushing continues.
                                            player.scrollRight(6);
                                        }
                                } else {
                                    // calculate tile pos in array: (non fluid, pixel to row/col)
                                    int hitboxX = x - width / 2; // left edge
                                    int hitboxY = y - height / 2; // upper edge
                                    // Mirror of the rightward probe shifted 6 pixels left.
                                    // Example: x 100 and width 32 give hitboxX 84, edge1 = 78 >> 4
                                    // = 4 and edge3 = 110 >> 4 = 6, so columns 6 down to 4 are
                                    // probed.
                                    int edge1 = (hitboxX - 6) >> 4; // left leading edge
                                    int edge2 = hitboxY >> 4; // upper edge
                                    int edge3 = (hitboxX + width - 6) >> 4; // right edge
                                    int edge4 = (hitboxY + height) >> 4; // bottom edge
                                    // check: any solid tile in front?
                                    searchMap:
                                    for (int probeCol = edge3; probeCol >= edge1; probeCol--)
                                        for (int probeRow = edge2; probeRow <= edge4; probeRow++) {
                                            int value = engine.handler.getCell(probeRow, probeCol);
                                            // if solid then disable move, leave loop
                                            for (int j = 0; j < player.solidTiles.length; j++)
                                                if (value == player.solidTiles[j]) {
                                                    canMove = false;
                                                    break searchMap;
                                                }
                                        }
                                    // Leftward moves stop once x is no longer above
                                    // engine.cameraMinX.
                                    if (canMove)
                                        if (x > engine.cameraMinX) {
                                            x -= 6;
                                            player.scrollLeft(6);
                                        }
                                }
                            }
                        } else subState = 0;
                        break;
                }
                break;

            case 6:
            case 7:
                // anim frame
                if (++frame > 1) frame = 0;
                if (player.overlaps(x, y, width, height))
                    switch (kind) {
                        case 6:
                        case 7:
                            // Each item adds one health, capped at 10, and is removed on the same
                            // update.
                            if (++player.health > 10) player.health = 10;
                            engine.objects.removeElement(this);
                            break;
                    }
                break;
            case 9:
                // The horizontal mirror swings 32 pixels either side of its starting centre, 2
                // pixels per update. For col 5 that is x between 56 and 120. The vertical mirror
                // below uses 64 pixels around the y of row.
                if (variant == 0) // horizontal move
                    switch (phase) {
                        case 0: // scan player
                            switch (flipped) {
                                case 0:
                                    // move right
                                    if ((x += 2) >= ((col << 4) + 8) + 32)
                                        flipped = 1;
                                    break;
                                case 1:
                                    // move left
                                    if ((x -= 2) <= ((col << 4) + 8) - 32)
                                        flipped = 0;
                                    break;
                            }
                            // check overlap of collision rect of player and mirror
                            if (player.state == 6 || player.state == 7) {
                                // Overlap compares the distance between centres with half the
                                // summed sizes. The scan doubles the player's height, so it
                                // reaches further vertically than the carry check: with mirror
                                // height 16 and player height 30 the scan allows 38 and the carry
                                // check 23.
                                int boxMirrorW = (width + player.width) / 2;
                                int boxMirrorH = (height + (player.height << 1)) / 2;
                                int boxMirrorX = Math.abs(player.localX + engine.offsetX - x);
                                int boxMirrorY = Math.abs(player.localY + engine.offsetY - y);
                                // if rectangles overlap then carry the player
                                if (boxMirrorX <= boxMirrorW && boxMirrorY <= boxMirrorH) {
                                    // The player is snapped to the mirror's height; localY plus
                                    // offsetY is the map position.
                                    player.localY = y - engine.offsetY;
                                    player.flying = true;
                                    player.setState(8);
                                    phase = 1;
                                }
                            }
                            break;
                        case 1: // carry
                            switch (flipped) {
                                case 0:
                                    // move right
                                    if ((x += 2) >= ((col << 4) + 8) + 32)
                                        flipped = 1;
                                    // move player with mirror
                                    player.scrollRight(2);
                                    break;
                                case 1:
                                    // move left
                                    if ((x -= 2) <= ((col << 4) + 8) - 32)
                                        flipped = 0;
                                    // move player with mirror
                                    player.scrollLeft(2);
                                    break;
                            }
                            // Release comes either from the player returning to state 6 or 7 or
                            // from drifting outside the carry box; both start the 400 cooldown.
                            if (player.state == 6 || player.state == 7) {
                                // release the player
                                phase = 2;
                                player.flying = false;
                                stamp = GameScreen.now();
                            } else {
                                int boxMirrorW = (width + player.width) / 2;
                                int boxMirrorH = (height + player.height) / 2;
                                int boxMirrorX = Math.abs(player.localX + engine.offsetX - x);
                                int boxMirrorY = Math.abs(player.localY + engine.offsetY - y);
                                // release when the player no longer overlaps
                                if (boxMirrorX > boxMirrorW || boxMirrorY > boxMirrorH) {
                                    player.flying = false;
                                    phase = 2;
                                    stamp = GameScreen.now();
                                }
                            }
                            break;
                        case 2: // return
                            switch (flipped) {
                                case 0:
                                    // move right
                                    if ((x += 2) >= ((col << 4) + 8) + 32)
                                        flipped = 1;
                                    break;
                                case 1:
                                    // move left
                                    if ((x -= 2) <= ((col << 4) + 8) - 32)
                                        flipped = 0;
                                    break;
                            }
                            // rebound
                            if (GameScreen.now() - stamp > 400) phase = 0;
                            break;
                    }
                else
                    // vertical move
                    switch (phase) {
                        case 0: // scan player
                            switch (flipped) {
                                case 0:
                                    // move down
                                    if ((y += 2) >= ((row << 4) + 8) + 64)
                                        flipped = 1;
                                    break;
                                case 1:
                                    // move up
                                    if ((y -= 2) <= ((row << 4) + 8) - 64)
                                        flipped = 0;
                                    break;
                            }
                            // check overlap of collision rect of player and mirror
                            if (player.state == 6 || player.state == 7) {
                                int boxMirrorW = (width + player.width) / 2;
                                int boxMirrorH = (height + (player.height << 1)) / 2;
                                int boxMirrorX = Math.abs(player.localX + engine.offsetX - x);
                                int boxMirrorY = Math.abs(player.localY + engine.offsetY - y);
                                // if rectangles overlap then carry the player
                                if (boxMirrorX <= boxMirrorW && boxMirrorY <= boxMirrorH) {
                                    player.localY = y - engine.offsetY;
                                    player.flying = true;
                                    player.setState(8);
                                    phase = 1;
                                }
                            }
                            break;
                        case 1: // carry
                            switch (flipped) {
                                case 0:
                                    // move down
                                    if ((y += 2) >= ((row << 4) + 8) + 64)
                                        flipped = 1;
                                    // move player with mirror
                                    player.scrollDown(2);
                                    break;
                                case 1:
                                    // move up
                                    if ((y -= 2) <= ((row << 4) + 8) - 64)
                                        flipped = 0;
                                    // move player with mirror
                                    player.scrollUp(2);
                                    break;
                            }
                            if (player.state == 6 || player.state == 7) {
                                // release the player
                                phase = 2;
                                player.flying = false;
                                stamp = GameScreen.now();
                            } else {
                                int boxMirrorW = (width + player.width) / 2;
                                int boxMirrorH = (height + player.height) / 2;
                                int boxMirrorX = Math.abs(player.localX + engine.offsetX - x);
                                int boxMirrorY = Math.abs(player.localY + engine.offsetY - y);
                                // release when the player no longer overlaps
                                if (boxMirrorX > boxMirrorW || boxMirrorY > boxMirrorH) {
                                    player.flying = false;
                                    phase = 2;
                                    stamp = GameScreen.now();
                                }
                            }
                            break;

                        case 2: // return
                            switch (flipped) {
                                case 0:
                                    // move down
                                    if ((y += 2) >= ((row << 4) + 8) + 64)
                                        flipped = 1;
                                    break;
                                case 1:
                                    // move up
                                    if ((y -= 2) <= ((row << 4) + 8) - 64)
                                        flipped = 0;
                                    break;
                            }
                            // rebound
                            if (GameScreen.now() - stamp > 400) phase = 0;
                            break;
                    }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                // update face direction at every cycle
                flipped = player.facing == 0 ? 1 : 0;
                switch (phase) {
                    case 0: // waiting for the player to come near
                        // Triggers when the player is on the same vertical tile index (row) and at
                        // most 4 tiles away horizontally.
                        if (player.tileY == row && Math.abs(player.tileX - col) <= 4) {
                            switch (kind) {
                                case 10:
                                    if (engine.level == 1)
                                        engine.setStage(0);
                                    else if (engine.level == 2)
                                        engine.setStage(7);
                                    else if (engine.level == 10)
                                        engine.setStage(69);
                                    // phase becomes 1 even when no level matched. The
                                    // sprite is then removed on the next update unless
                                    // engine.subState is 4.
                                    phase = 1;
                                    break;

                                case 11:
                                    if (engine.level == 3)
                                        engine.setStage(15);
                                    else if (!engine.flags[3] && engine.level == 6)
                                        engine.setStage(36);
                                    else if (engine.level == 7)
                                        engine.setStage(53);
                                    phase = 1;
                                    break;

                                case 12:
                                    // Unlike the other kinds, phase is set only for matched cases.
                                    // On level 6 with flags[1] false, stage 35 is set but phase
                                    // stays 0, so the check repeats on every update while the
                                    // player stays in range. That test comes before the flags[3]
                                    // one.
                                    if (engine.level == 3) {
                                        engine.setStage(23);
                                        phase = 1;
                                    } else if (engine.level == 4) {
                                        engine.setStage(24);
                                        phase = 1;
                                    } else if (!engine.flags[1] && engine.level == 6)
                                        engine.setStage(35);
                                    else if (engine.flags[3] && engine.level == 6) {
                                        engine.setStage(38);
                                        phase = 1;
                                    } else if (engine.level == 10) {
                                        engine.setStage(71);
                                        phase = 1;
                                    }
                                    break;

                                case 13:
                                    if (engine.level == 4)
                                        engine.setStage(25);
                                    else if (engine.level == 5)
                                        engine.setStage(33);
                                    else if (engine.level == 10)
                                        engine.setStage(65);
                                    phase = 1;
                                    break;
                            }
                        }
                        break;

                    case 1: // triggered: removed once the engine leaves state 4
                        // The sprite is removed on the first phase 1 update where engine.subState
                        // is not 4, so it stays while subState stays 4.
                        if (engine.subState != 4)
                            engine.objects.removeElement(this);
                        break;
                }
                break;
            case 15:
                // anim frame
                if (++frame > 1) frame = 0;
                // Only phase 0 tests for a hit; once phase is 1, draw takes over advancing it.
                if (phase == 0) {
                    // calc rect region of the player's current frame
                    int boxX;
                    // The box entries are used as left, top, right and bottom offsets from localX
                    // and localY; when facing 1 the box is mirrored about localX. Example: box
                    // left 2 and right 10 at localX 100 give boxX 102 facing 0 and 90 facing 1,
                    // both 8 wide.
                    if (player.facing == 0)
                        boxX = player.localX + player.collideBoxes[player.animations[player.state][player.frame]][0];
                    else
                        boxX = player.localX - player.collideBoxes[player.animations[player.state][player.frame]][2];
                    int boxY = player.localY + player.collideBoxes[player.animations[player.state][player.frame]][1];
                    int boxW = player.collideBoxes[player.animations[player.state][player.frame]][2] - player.collideBoxes[player.animations[player.state][player.frame]][0];
                    int boxH = player.collideBoxes[player.animations[player.state][player.frame]][3] - player.collideBoxes[player.animations[player.state][player.frame]][1];
                    // check for overlapping rectangles
                    int reachW = (boxW + width) / 2;
                    int reachH = (boxH + height) / 2;
                    // Centres are compared in map pixels by adding the camera offsets to the
                    // player's local position.
                    int distX = Math.abs((boxX + boxW / 2) + engine.offsetX - x);
                    int distY = Math.abs((boxY + boxH / 2) + engine.offsetY - y);
                    // phase becomes 1 once, which makes draw start showing and counting.
                    if (distX <= reachW && distY <= reachH)
                        phase++;
                }
                break;
        }
    }

    /**
     * Drops the player, engine and image references; any later draw or update on a kind that uses
     * them would throw NullPointerException.
     */
    protected final void release() {
        player = null;
        engine = null;
        sprite = null;
    }
}
