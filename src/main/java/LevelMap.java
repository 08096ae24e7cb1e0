/*
 * Keeps an isometric dungeon: loadLevel reads a level table and length-prefixed state records from
 * the "map" resource, then loadMap turns a level's "l" + number resource into 10-byte cell records
 * indexed by a 3D gridMap. updateTurn applies one pending key as a hero turn, step or menu toggle,
 * then ticks actors and timer cells. moveActor checks steps with isWalkable and isOccupied and
 * performs teleports, while useCell and activateAt flip the state flags that decide how cells draw
 * and block. render draws tiles, units and moving blocks back to front, and saveState and
 * loadState keep progress in the game's records.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelMap {

    /**
     * Owning game object; it supplies key input, game state and mode, the canvas, profile strings,
     * sounds, screens and the record store used for saves.
     */
    IsoRPG game;

    public int level;
    /**
     * Total experience. loadMap raises level while this exceeds 100 + 100 * level^3, and the menu
     * screen draws it as a bar against that threshold.
     */
    public long experience;
    /**
     * Set by loadLevel when the profile matches one of two fixed name and code pairs. The hero
     * then uses an enemy sprite sheet, resetPlayerStats rewrites its stats, and finishing the game
     * skips the score save.
     */
    public boolean bossMode;
    /**
     * Frames left of the hit flash that render draws; it is decremented once per rendered frame
     * while positive.
     */
    public int hitFlashTimer;
    /**
     * Counts turns and wraps to 0 at 1800. drawCell uses its parity for block animation, and
     * drawHud divides it by 500 to pick the banner frame.
     */
    long turnCounter = 0;
    /**
     * Cell indices of up to 10 timer cells (type 11) found by loadMap. spawnCount says how many
     * are valid, and cells past the tenth are ignored.
     */
    short[] spawnIds = new short[10];
    byte spawnCount;
    public boolean menuOpen;
    /**
     * While non-null, gameplay keys in mode 3 are consumed without effect.
     */
    public String message;
    SpriteSheet floorSprites;
    SpriteSheet effectSprites;
    SpriteSheet iconSprites;
    SpriteSheet doorSprites;
    Image topImage;
    Image bottomImage;
    public Random random = new Random();
    /**
     * Slot 0 is the hero and slot 1 the enemy group of the current level, or null when the level
     * has none.
     */
    Actor[] actors;
    public int currentLevel;
    /**
     * Five bytes per level: the cell count as a little-endian 16-bit value in bytes 0-1, then the
     * width, height and depth of its grid.
     */
    byte[] levelTable;
    int levelCount;
    /**
     * Ten bytes per cell. Bytes 0-2 are x, y, z, and an x of -1 keeps the cell off the grid. Byte
     * 3 holds a type in its low seven bits plus bit 128 when the cell has a state record. Byte 4
     * is the sprite row plus 2, and bytes 8-9 hold the state id, little-endian. One spare record
     * sits at the end.
     */
    byte[] cellData;
    /**
     * For each cell, the index of its entry in the link table built in stringPool, or -1 when the
     * cell has no links.
     */
    short[] cellIndex;
    /**
     * A sequence of records; each starts with a length byte L and takes L + 1 bytes. Byte 2 of a
     * record is a flag: 1 hides most cell types, lets walkers pass through the cell, and makes it
     * count as missing when it is the floor below. Other bytes are used per cell type.
     */
    byte[] stateData;
    /**
     * Start offset in stateData of each record, indexed by the state id stored in cellData bytes
     * 8-9.
     */
    short[] stateOffsets;
    int stateSize;
    /**
     * stateData offset of the hero's record. Byte 3 is maximum health and byte 4 current health,
     * as drawHud reads them. Bytes 5 to 9 hold further stats, and byte 17 holds the facing.
     */
    int playerOffset;
    /**
     * Link table for the current level: each entry is a count byte n followed by n little-endian
     * 16-bit state ids. Every loadMap resets it, and it is limited to 200 bytes in total.
     */
    byte[] stringPool = new byte[200];
    int stringPoolPos;
    /**
     * Offset in stringPool of each entry's count byte, indexed by the value stored in cellIndex.
     */
    byte[] stringIndex = new byte[200];
    int stringCount;
    /**
     * Cell index for each grid position, or -1 for empty, stored at x * mapHeight * mapDepth + y *
     * mapDepth + z. Units and moving blocks are kept in it by rewriting entries as they move.
     */
    byte[] gridMap;
    public int pauseTimer;
    /**
     * Tile metrics taken from the floor sheet. Every draw call uses them to turn grid coordinates
     * into screen positions; see loadLevel.
     */
    byte tileHalfWidth;
    byte tileHeight;
    byte tileWidth;
    byte originX;
    byte originY;
    public byte mapWidth;
    public byte mapHeight;
    public byte mapDepth;
    /**
     * When true, the next loadMap places the hero on the first type-8 cell whose x is not -1,
     * instead of treating that cell as an enemy.
     */
    boolean pendingSpawn;
    /**
     * Zero blocks updateTurn. loadLevel sets it to 1, and updateTurn clears it when an actor's
     * update returns false.
     */
    public int ready;
    SpriteSheet heroSprites;
    SpriteSheet skeletonSprites;
    SpriteSheet spiderSprites;

    /**
     * Loads the three unit sprite sheets up front, and spawnEnemy and loadLevel pick among them.
     * An IOException is swallowed and leaves the remaining sheets null.
     */
    public LevelMap(IsoRPG parent) {
        this.game = parent;
        this.level = 0;
        this.experience = 0;
        try {
            this.heroSprites = new SpriteSheet(Image.createImage("/images/p"), 12, 1);
            this.skeletonSprites = new SpriteSheet(Image.createImage("/images/sk"), 12, 3);
            this.spiderSprites = new SpriteSheet(Image.createImage("/images/sp"), 12, 3);
        } catch (IOException ex) {
        }
    }

    /**
     * Overwrites the hero's stat bytes with fixed starting values; loadMap calls it in boss mode
     * once the hero's record is found. Offsets 3 and 4 are the maximum and current health that
     * drawHud shows, so setting both equal starts the bar full.
     */
    public void resetPlayerStats() {
        if (this.actors[0].type == 1) {
            this.stateData[this.playerOffset + 3] = 50;
            this.stateData[this.playerOffset + 4] = 50;
            this.stateData[this.playerOffset + 8] = 0;
        } else {
            this.stateData[this.playerOffset + 3] = 100;
            this.stateData[this.playerOffset + 4] = 100;
            this.stateData[this.playerOffset + 8] = 50;
        }
        this.stateData[this.playerOffset + 5] = 1;
        this.stateData[this.playerOffset + 6] = 2;
        this.stateData[this.playerOffset + 7] = 15;
        this.stateData[this.playerOffset + 9] = 15;
    }

    /**
     * Handles at most one key per call, then advances the world by one turn. It returns at once
     * until loadLevel has set ready, and while the canvas is missing or stopped.
     */
    public void updateTurn() {
        if (this.ready == 0) {
            return;
        }
        if (this.game.canvas == null) {
            return;
        }
        if (!this.game.canvas.running) {
            return;
        }
        int key = this.game.keyCode;
        // Marks input as being handled. Every exit path that consumes a key resets keyCode to
        // 65535 and keyBusy to false.
        this.game.keyBusy = true;
        // 65535 marks that no key is pending
        if (key != 65535) {
            // Key pressed
            switch (this.game.state) {
                // Only game state 13 reacts to keys here; in other states the key is dropped at
                // the end of the turn.
                case 13:
                    switch (key) {
                        // The soft key pauses, stops the canvas loop and switches to state 14,
                        // returning before any world update.
                        case -7:
                            this.game.paused = true;
                            this.game.canvas.running = false;
                            this.game.setState(14);
                            this.game.keyCode = 65535;
                            this.game.keyBusy = false;
                            return;
                    }
                    switch (this.game.mode) {
                        // Mode 3 is free play: key 0 toggles the menu, and any other key closes an
                        // open menu and is consumed.
                        case 3:
                            switch (key) {
                                case Canvas.KEY_NUM0:
                                    break;
                                default:
                                    if (this.menuOpen) {
                                        this.game.keyCode = 65535;
                                        this.game.keyBusy = false;
                                        this.menuOpen = false;
                                        return;
                                    }
                                    break;
                            }
                            if (this.message != null) {
                                this.game.keyCode = 65535;
                                this.game.keyBusy = false;
                                return;
                            }
                            // Each move or turn starts only when the hero's current action is 0.
                            // Moves also need canMove, which runs moveActor, so testing a step can
                            // already teleport the hero or change the level.
                            switch (key) {
                                // Turns pass codes 9 and 10, the same values that moveActor maps
                                // to x + 1 and x - 1.
                                case -4:
                                case Canvas.KEY_NUM6:
                                    if (this.actors[0].getAction(0) != 0) { break; }
                                    this.actors[0].turn(9, 0);
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    if (this.actors[0].getAction(0) != 0) { break; }
                                    this.actors[0].turn(10, 0);
                                    break;
                                // Both soft keys and key 5 start action 1 on the hero.
                                case -6:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    if (this.actors[0].getAction(0) != 0) { break; }
                                    this.actors[0].startAction(1, 0);
                                    break;
                                // Action 8 is a step with local z offset -1 and action 7 one with
                                // +1; moveActor rotates them by the facing.
                                case -2:
                                case Canvas.KEY_NUM8:
                                    if (this.actors[0].getAction(0) != 0 || !this.canMove(0, 8, 0)) { break; }
                                    this.actors[0].startAction(8, 0);
                                    break;
                                case -1:
                                case Canvas.KEY_NUM2:
                                    if (this.actors[0].getAction(0) != 0 || !this.canMove(0, 7, 0)) { break; }
                                    this.actors[0].startAction(7, 0);
                                    break;
                                case Canvas.KEY_NUM7:
                                    if (this.actors[0].getAction(0) != 0 || !this.canMove(0, 10, 0)) { break; }
                                    this.actors[0].startAction(10, 0);
                                    break;
                                case Canvas.KEY_NUM9:
                                    if (this.actors[0].getAction(0) != 0 || !this.canMove(0, 9, 0)) { break; }
                                    this.actors[0].startAction(9, 0);
                                    break;
                                case Canvas.KEY_NUM0:
                                    this.menuOpen = !this.menuOpen;
                                    break;
                            }
                            break;
                        // In modes 0 and 1, skipKey swallows the current key and clears itself.
                        // Otherwise the four arrow codes do nothing, and any other key closes the
                        // menu or shows screen 2.
                        case 0: 
                        case 1: 
                            if (this.game.skipKey) {
                                this.game.skipKey = false;
                                this.game.keyCode = 65535;
                                this.game.keyBusy = false;
                                return;
                            }
                            switch (key) {
                                case -4: 
                                case -3: 
                                case -2: 
                                case -1: 
                                    break;
                                default:
                                    if (this.menuOpen) {
                                        this.menuOpen = false;
                                    } else {
                                        this.game.showScreen(2);
                                    }
                            }
                            break;
                    }
            }
        }
        // World ticks run only with the menu closed and in modes other than 0, 1 and 2.
        if (!this.menuOpen) {
            switch (this.game.mode) {
                case 0: 
                case 1: 
                case 2:
                     break;
                default:
                    // When Actor.update returns false, ready is cleared and later turns stop,
                    // though the remaining actors still update this turn.
                    for (int i = 0; i < this.actors.length; ++i) {
                        if (this.actors[i] != null && !this.actors[i].update()) {
                            this.ready = 0;
                            this.game.keyBusy = false;
                        }
                    }
                    // For timer cells, state byte 3 is a period and byte 4 a counter. With byte 3
                    // = 5, the counter climbs from 0 to 5 over five turns; on the sixth it resets
                    // and useCell toggles every linked record. A timer whose flag is 1 does not
                    // count.
                    for (int i = 0; i < this.spawnCount; ++i) {
                        // This is the timer cell's state id, read little-endian from cellData
                        // bytes 8-9; (b + 256) % 256 reads each signed byte as unsigned 0 to 255.
                        int idx = ((this.cellData[10 * this.spawnIds[i] + 9] + 256) % 256 << 8 | (this.cellData[10 * this.spawnIds[i] + 8] + 256) % 256);
                        short j = this.stateOffsets[idx];
                        if (this.stateData[j + 2] != 1) {
                            if (this.stateData[j + 3] == this.stateData[j + 4]) {
                                this.stateData[j + 4] = 0;
                                this.useCell(this.spawnIds[i], 2);
                            } else {
                                int n = j + 4;
                                ++this.stateData[n];
                            }
                        }
                    }
            }
        }
        // Reached after every processed turn, so a key is consumed even when nothing reacted to
        // it.
        this.game.keyCode = 65535;
        this.game.keyBusy = false;
        ++this.turnCounter;
        // Keeps the counter bounded; turnCounter / 500 % 3 then yields frames 0, 1, 2, 0 over one
        // cycle.
        if (this.turnCounter >= 1800) {
            this.turnCounter = 0;
        }
    }

    /**
     * Creates the level's enemy group in slot 1, replacing any previous one. Type 0 uses the sheet
     * in skeletonSprites with sprite offset 0, and any other type uses spiderSprites with offset
     * 1. The first two units start with controls 4, action -2 and facing 1, and loadMap then
     * positions the units it finds.
     */
    public void spawnEnemy(int type) throws IOException {
        SpriteSheet sprites = null;
        int actorIndex = 0;
        switch (type) {
            case 0: {
                sprites = this.skeletonSprites;
                actorIndex = 0;
                break;
            }
            default: {
                sprites = this.spiderSprites;
                actorIndex = 1;
            }
        }
        this.actors[1] = new Actor(this, 1, 3, actorIndex);
        this.actors[1].setSprites(sprites);
        for (int i = 0; i < 2; ++i) {
            this.actors[1].controls[i] = 4;
            this.actors[1].actions[i] = -2;
            this.actors[1].setFacing(1, i);
        }
    }

    /**
     * Reads the shared level data and rebuilds the hero. With resume set it also loads level 0 and
     * spawns the hero there; otherwise loadMap must be called later. Any exception, including a
     * missing resource, is swallowed, and ready is set to 1 either way.
     */
    public void loadLevel(boolean resume) {
        try {
            // The "map" resource holds one count byte, 5 bytes per level, a little-endian 16-bit
            // state size, then that many state bytes.
            InputStream stream = this.getClass().getResourceAsStream("map");
            byte[] buf = new byte[1];
            stream.read(buf, 0, 1);
            this.levelCount = buf[0];
            this.levelTable = new byte[5 * this.levelCount];
            stream.read(this.levelTable);
            buf = new byte[2];
            stream.read(buf, 0, 2);
            // This is an unsigned 16-bit little-endian value: bytes 0x34 then 0x12 give 0x1234,
            // which is 4660.
            this.stateSize = ((buf[1] + 256) % 256 << 8 | (buf[0] + 256) % 256);
            this.stateData = new byte[this.stateSize];
            stream.read(this.stateData, 0, this.stateSize);
            stream.close();
            // A fresh actor array drops any enemy group from a previous call.
            this.actors = new Actor[2];
            // Sheets and images are loaded once and kept across later calls.
            if (this.floorSprites == null) {
                this.floorSprites = new SpriteSheet(Image.createImage("/images/c"), 42, 1);
            }
            if (this.doorSprites == null) {
                this.doorSprites = new SpriteSheet(Image.createImage("/images/d"), 4, 1);
            }
            if (this.effectSprites == null) {
                this.effectSprites = new SpriteSheet(Image.createImage("/images/s"), 5, 1);
            }
            if (this.iconSprites == null) {
                this.iconSprites = new SpriteSheet(Image.createImage("/images/b"), 3, 1);
            }
            if (this.topImage == null) {
                this.topImage = Image.createImage("/images/l");
            }
            if (this.bottomImage == null) {
                this.bottomImage = Image.createImage("/images/h");
            }
            // tileHalfWidth is half the sheet's row value, tileHeight is its width, and tileWidth
            // is its row value. drawCell computes screen x as (x - z) * tileHeight / 2 and screen
            // y as (x + z) * tileHalfWidth / 2 minus layer * (tileWidth - tileHalfWidth).
            this.tileHalfWidth = (byte)(this.floorSprites.getRows() / 2);
            this.tileHeight = (byte)this.floorSprites.getWidth();
            this.tileWidth = (byte)this.floorSprites.getRows();
            // Centres the grid origin on the 176 by 208 screen; a sheet with 32 rows gives originX
            // = 88 - 16 = 72.
            this.originX = (byte)(88 - this.tileWidth / 2);
            this.originY = (byte)(104 - this.tileHeight / 2);
            int heroSpriteOffset = 0;
            this.bossMode = false;
            SpriteSheet sprites = this.heroSprites;
            // Boss mode needs profile[2], compared case-insensitively, and profile[3] to match
            // together; the hero then uses an enemy sheet.
            if (this.game.profile[2].toLowerCase().compareTo("hgskeleton") == 0 && this.game.profile[3].compareTo("77") == 0) {
                sprites = this.skeletonSprites;
                heroSpriteOffset = 0;
                this.bossMode = true;
            } else if (this.game.profile[2].toLowerCase().compareTo("hgspider") == 0 && this.game.profile[3].compareTo("77") == 0) {
                sprites = this.spiderSprites;
                heroSpriteOffset = 1;
                this.bossMode = true;
            }
            // The hero is rebuilt on every call, so its position and stats come from loadMap or
            // loadState afterwards.
            this.actors[0] = new Actor(this, 1, 1, heroSpriteOffset);
            this.actors[0].setSprites(sprites);
            this.actors[0].setFacing(1, 0);
            this.menuOpen = false;
            int size = 0;
            // The first pass counts records by hopping over each length byte. A record whose
            // length byte is 4 occupies bytes i to i + 4, and the next record starts at i + 5.
            for (int i = 0; i < this.stateSize; i += this.stateData[i] + 1, ++size) {}
            this.stateOffsets = new short[size];
            int k = 0;
            // The second pass stores each record's start, so state id k maps to stateOffsets[k].
            for (int i = 0; i < this.stateSize; k++) {
                this.stateOffsets[k] = (short)i;
                i += this.stateData[i] + 1;
            }
            this.spawnCount = 0;
            // Resuming places the hero on level 0's spawn cell through pendingSpawn.
            if (resume) {
                this.pendingSpawn = true;
                this.loadMap(0);
            } else {
                this.pendingSpawn = false;
            }
        }
        catch (Exception ioex) {
        }
        this.ready = 1;
        this.hitFlashTimer = 0;
    }

    /**
     * Builds the grid for the given level: decodes its cell records and link lists, places every
     * on-grid cell, creates the enemy group from unit markers, and places the hero if pendingSpawn
     * is set. It needs loadLevel's levelTable, stateOffsets and actors, and any IOException
     * propagates to the caller.
     */
    public void loadMap(int level) throws IOException {
        // Catches up on levels, capped at 5. With experience 250, level 0's threshold of 100 and
        // level 1's threshold of 200 are passed, but 250 does not exceed level 2's 900, so level
        // ends at 2.
        while (this.experience > (long)(100 + 100 * this.level * this.level * this.level) && this.level < 5) {
            ++this.level;
        }
        InputStream stream = this.getClass().getResourceAsStream("l" + level);
        int cellCount = (this.levelTable[5 * level + 1] + 256) % 256 << 8 | (this.levelTable[5 * level] + 256) % 256;
        // One extra record is allocated beyond the count. Its type byte is set at the end, and
        // moveActor writes its index at the hero's spot after a teleport.
        this.cellData = new byte[10 * (cellCount + 1)];
        this.cellIndex = new short[cellCount + 1];
        byte[] cellBuf = new byte[8];
        byte[] stateBuf = new byte[2];
        this.stringPoolPos = 0;
        this.stringCount = 0;
        for (int i = 0; i < cellCount; ++i) {
            if (stream.read(cellBuf) != cellBuf.length) {
                throw new IOException();
            }
            System.arraycopy(cellBuf, 0, this.cellData, i * 10, 8);
            // Bit 128 of byte 3 means two more bytes follow with the state id, stored as bytes
            // 8-9. Cells without it keep zeros there.
            if ((cellBuf[3] & 128) != 0) {
                if (stream.read(stateBuf) == stateBuf.length) {
                    System.arraycopy(stateBuf, 0, this.cellData, i * 10 + 8, 2);
                }
            }
            // Each cell is followed by a byte count of link data. A count of 4 stores entry count
            // 2, followed by two 16-bit state ids.
            int leni = stream.read();
            if (leni != 0) {
                byte[] textBuf = new byte[leni];
                if (stream.read(textBuf) != textBuf.length) {
                    throw new IOException();
                }
                this.stringPool[this.stringPoolPos++] = (byte)(leni >> 1);
                System.arraycopy(textBuf, 0, this.stringPool, this.stringPoolPos, leni);
                // Records where the entry's count byte sits, one position before the copied data.
                this.stringIndex[this.stringCount] = (byte)(this.stringPoolPos - 1);
                this.cellIndex[i] = (short)this.stringCount;
                this.stringPoolPos += leni;
                ++this.stringCount;
                continue;
            }
            // With no links, useCell does nothing for this cell and returns -1.
            this.cellIndex[i] = -1;
        }
        stream.close();
        this.mapWidth = this.levelTable[5 * level + 2];
        this.mapHeight = this.levelTable[5 * level + 3];
        this.mapDepth = this.levelTable[5 * level + 4];
        this.actors[0].reset();
        int size = this.mapWidth * this.mapHeight * this.mapDepth;
        // Every position starts empty (-1) and is filled from the cell records below.
        this.gridMap = new byte[size];
        for (int i = 0; i < size; ++i) {
            this.gridMap[i] = -1;
        }
        // n excludes the spare last record.
        int n = this.cellData.length / 10 - 1;
        // j counts enemy units placed so far; -1 means the enemy group has not been created yet.
        int j = -1;
        // Clearing the enemy group and the timer list means a level without markers has neither.
        this.actors[1] = null;
        this.spawnCount = 0;
        for (int i = 0; i < n; ++i) {
            // Type 11 is a timer cell: it stays off the grid and is listed for updateTurn.
            if ((this.cellData[10 * i + 3] & 127) == 11) {
                if (this.spawnCount >= 10) continue;
                this.spawnIds[this.spawnCount++] = (short)i;
                continue;
            }
            // A type-5 cell points, through bytes 3-4 of its state record, at another cell index
            // m; 65535 means it points nowhere.
            if ((this.cellData[10 * i + 3] & 127) == 5) {
                int idx = ((this.cellData[10 * i + 9] + 256) % 256 << 8 | (this.cellData[10 * i + 8] + 256) % 256);
                short l = this.stateOffsets[idx];
                int m = (this.stateData[l + 3] + 256) % 256 + 256 * ((this.stateData[l + 4] + 256) % 256);
                if (m != 65535) {
                    int spawnType = -1;
                    idx = ((this.cellData[10 * m + 9] + 256) % 256 << 8 | (this.cellData[10 * m + 8] + 256) % 256);
                    l = this.stateOffsets[idx];
                    // Sprite row 34 marks a unit of the first enemy kind and 35 the second; any
                    // other row gives no unit.
                    switch (this.cellData[10 * m + 4] - 2) {
                        case 34: {
                            spawnType = 0;
                            break;
                        }
                        case 35: {
                            spawnType = 1;
                        }
                    }
                    // The first unit-bearing cell creates the group, and each such cell then
                    // advances j, so the unit index used below is j - 1.
                    if (j == -1 && spawnType != -1) {
                        this.spawnEnemy(spawnType);
                        j = 0;
                    }
                    if (j != -1 && spawnType != -1) {
                        ++j;
                    }
                    // If the referenced cell's flag is 1, this type-5 cell stays off the grid.
                    if (this.stateData[l + 2] == 1) continue;
                    // With flag -1, the grid at this cell's position holds m instead of i, and any
                    // enemy unit is placed there, facing as this cell's state byte 17 says. Any
                    // other flag lets the cell fall through and be placed as itself at the end.
                    if (this.stateData[l + 2] == -1) {
                        this.gridMap[this.cellData[10 * i] * this.mapHeight * this.mapDepth + this.cellData[10 * i + 1] * this.mapDepth + this.cellData[10 * i + 2]] = (byte)m;
                        if (spawnType != -1) {
                            this.actors[1].setPosition(this.cellData[10 * i], this.cellData[10 * i + 1], this.cellData[10 * i + 2], j - 1);
                            this.actors[1].controls[j - 1] = 4;
                            idx = ((this.cellData[i * 10 + 9] + 256) % 256 << 8 | (this.cellData[i * 10 + 8] + 256) % 256);
                            l = this.stateOffsets[idx];
                            this.actors[1].setFacing(this.stateData[l + 17], j - 1);
                            this.actors[1].placeUnit(j - 1);
                            this.actors[1].actions[j - 1] = 0;
                        }
                        continue;
                    }
                }
            }
            // A type-8 cell is a unit cell: the hero's spawn while pendingSpawn is set, otherwise
            // an enemy unit.
            if ((this.cellData[10 * i + 3] & 127) == 8) {
                if (this.pendingSpawn) {
                    if (this.cellData[10 * i] == -1) continue;
                    // The hero gets controls -1, which moveActor requires for teleports and for
                    // passing through open cells.
                    this.actors[0].controls[0] = -1;
                    this.actors[0].setPosition(this.cellData[10 * i], this.cellData[10 * i + 1], this.cellData[10 * i + 2], 0);
                    this.gridMap[this.cellData[10 * i] * this.mapHeight * this.mapDepth + this.cellData[10 * i + 1] * this.mapDepth + this.cellData[10 * i + 2]] = (byte)i;
                    // Reads back the cell just written at the hero's position to get its state id,
                    // and from that the hero's stat record.
                    int idx = ((this.cellData[this.gridMap[this.actors[0].posX[0] * this.mapHeight * this.mapDepth + this.actors[0].posY[0] * this.mapDepth + this.actors[0].posZ[0]] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[this.actors[0].posX[0] * this.mapHeight * this.mapDepth + this.actors[0].posY[0] * this.mapDepth + this.actors[0].posZ[0]] * 10 + 8] + 256) % 256);
                    this.playerOffset = this.stateOffsets[idx];
                    this.actors[0].setFacing(this.stateData[this.playerOffset + 17], 0);
                    this.actors[0].placeUnit(0);
                    if (this.bossMode) {
                        this.resetPlayerStats();
                    }
                    // Cleared so that later type-8 cells become enemies.
                    this.pendingSpawn = false;
                    continue;
                }
                if (this.cellData[10 * i] == -1) continue;
                int spawnType = -1;
                // Type-8 cells whose sprite row is not 34 or 35 are skipped and stay off the grid.
                switch (this.cellData[10 * i + 4] - 2) {
                    case 34: {
                        spawnType = 0;
                        break;
                    }
                    case 35: {
                        spawnType = 1;
                        break;
                    }
                    default: {
                        continue;
                    }
                }
                if (j == -1 && spawnType != -1) {
                    this.spawnEnemy(spawnType);
                    j = 0;
                }
                if (j == -1) continue;
                this.actors[1].controls[j] = 4;
                this.actors[1].setPosition(this.cellData[10 * i], this.cellData[10 * i + 1], this.cellData[10 * i + 2], j);
                this.gridMap[this.cellData[10 * i] * this.mapHeight * this.mapDepth + this.cellData[10 * i + 1] * this.mapDepth + this.cellData[10 * i + 2]] = (byte)i;
                int idx = ((this.cellData[i * 10 + 9] + 256) % 256 << 8 | (this.cellData[i * 10 + 8] + 256) % 256);
                short l = this.stateOffsets[idx];
                // Flag 1 starts the unit with action -1, which activateAt treats as inactive; any
                // other flag gives action 0.
                if (this.stateData[l + 2] == 1) {
                    this.actors[1].actions[j] = -1;
                } else {
                    this.actors[1].actions[j] = 0;
                }
                this.actors[1].setFacing(this.stateData[l + 17], j);
                this.actors[1].initUnit(j);
                ++j;
                continue;
            }
            // All remaining cells whose x is not -1 are written under their own index; a later
            // cell at the same position overwrites an earlier one.
            if (this.cellData[10 * i] == -1) continue;
            this.gridMap[this.cellData[10 * i] * this.mapHeight * this.mapDepth + this.cellData[10 * i + 1] * this.mapDepth + this.cellData[10 * i + 2]] = (byte)i;
        }
        this.currentLevel = level;
        // Byte -120 is 0x88: state bit 128 plus type 8, so drawCell draws the hero wherever this
        // record's index is written.
        this.cellData[10 * n + 3] = -120;
    }

    /**
     * Pushes each enemy unit that stands on the hero's cell to the first walkable neighbour,
     * trying x - 1, x + 1, z - 1 and z + 1 in that order; it is called right after a teleport.
     * Units whose cell flag is 1 stay put. If a unit has no walkable neighbour, the method returns
     * and later units are not checked.
     */
    public void moveEnemies() {
        if (this.actors[1] == null) { return; }
        for (int i = 0; i < this.actors[1].count; ++i) {
            byte x = this.actors[1].posX[i];
            byte y = this.actors[1].posY[i];
            byte z = this.actors[1].posZ[i];
            if (x != this.actors[0].posX[0] || y != this.actors[0].posY[0] || z != this.actors[0].posZ[0]) continue;
            int m = this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
            int idx = ((this.cellData[m * 10 + 9] + 256) % 256 << 8 | (this.cellData[m * 10 + 8] + 256) % 256);
            short j = this.stateOffsets[idx];
            if (this.stateData[j + 2] == 1) continue;
            if (this.isWalkable(x - 1, y, z)) {
                --x;
            } else if (this.isWalkable(x + 1, y, z)) {
                ++x;
            } else if (this.isWalkable(x, y, z - 1)) {
                --z;
            } else if (this.isWalkable(x, y, z + 1)) {
                ++z;
            } else return;
            // Restores what lay under the unit, records what lies at the new spot, and writes the
            // unit's cell index there, keeping gridMap consistent.
            this.gridMap[this.actors[1].posX[i] * this.mapHeight * this.mapDepth + this.actors[1].posY[i] * this.mapDepth + this.actors[1].posZ[i]] = this.actors[1].underCells[i];
            this.actors[1].setPosition(x, y, z, i);
            this.actors[1].underCells[i] = this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
            this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = (byte)m;
        }
    }

    /**
     * Resolves one step of a unit in a group with action 7 to 10, returning -1 when the step may
     * start and 65535 when it is blocked. When the hero (controls -1) steps onto a type-7 cell, it
     * also performs the teleport or the level exit.
     */
    public int moveActor(int group, int action, int index) {
        int x = this.actors[group].posX[index];
        int y = this.actors[group].posY[index];
        int z = this.actors[group].posZ[index];
        int offsetX = 0;
        int offsetZ = 0;
        int result = -1;
        // Local offsets: action 7 is z + 1, 8 is z - 1, 9 is x + 1 and 10 is x - 1.
        switch (action) {
            case 7: {
                offsetZ = 1;
                break;
            }
            case 8: {
                offsetZ = -1;
                break;
            }
            case 9: {
                offsetX = 1;
                break;
            }
            case 10: {
                offsetX = -1;
            }
        }
        // Rotates the local step by facing 0 to 3. For example, action 7 (offsetZ 1) moves to z -
        // 1 facing 0, x + 1 facing 1, z + 1 facing 2 and x - 1 facing 3.
        switch (this.actors[group].getFacing(index)) {
            case 0: {
                x += offsetX;
                z -= offsetZ;
                break;
            }
            case 1: {
                x += offsetZ;
                z += offsetX;
                break;
            }
            case 2: {
                x -= offsetX;
                z += offsetZ;
                break;
            }
            case 3: {
                x -= offsetZ;
                z -= offsetX;
            }
        }
        // The block is not returned yet, because a stateful target with flag 1 can still clear it
        // for the hero below.
        if (!this.isWalkable(x, y, z)) {
            result = 65535;
        }
        // Another unit already moving into this cell always blocks the step.
        if (this.isOccupied(x, y, z)) {
            return 65535;
        }
        // Only the hero, marked by controls -1, gets the special handling for filled cells inside
        // the bounds.
        if ((this.actors[group].controls[index] == -1) && inBounds(x, y, z) && (this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1)) {
            if ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 128) != 0) {
                int idx = ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256);
                short i = this.stateOffsets[idx];
                // Flag 1 on the target clears the block set above, so such a cell is passable for
                // the hero whatever isWalkable found.
                if (this.stateData[i + 2] == 1) {
                    result = -1;
                }
            }
            switch (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 127) {
                case 7: {
                    try {
                        int idx = ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256);
                        short i = this.stateOffsets[idx];
                        // For sprite byte 31 or 32, (b + 1) / 2 == 16, and flag 1 plays effect 8
                        // and blocks. Other type-7 cells with flag 1 just return the current
                        // result.
                        if ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] + 1) / 2 == 16) {
                            if (this.stateData[i + 2] == 1) {
                                this.game.playEffect(8);
                                return 65535;
                            }
                        } else if (this.stateData[i + 2] == 1) {
                            return result;
                        }
                        // State byte 3 is the destination level and bytes 4-5 a little-endian flat
                        // grid index there; level 255 ends the game.
                        int m = (this.stateData[i + 3] + 256) % 256;
                        int n = (this.stateData[i + 5] + 256) % 256 << 8 | (this.stateData[i + 4] + 256) % 256;
                        if (m == 255) {
                            // Outside boss mode, the score is encoded into profile[1], both
                            // profile strings are saved as record 1, and record 2 is cleared.
                            if (!this.bossMode) {
                                this.game.profile[1] = IsoRPG.encodeScore(this.game.profile[0], this.experience);
                                this.saveNames(1);
                                this.game.clearRecord(2);
                            }
                            this.pauseTimer = 5;
                            this.game.showScreen(4);
                        } else {
                            // For a different level, text 46 is shown at once with a blocking
                            // repaint, then the grid is rebuilt without a hero spawn, since the
                            // hero is placed from the destination below.
                            if (m != this.currentLevel) {
                                this.game.drawMode = 2;
                                this.message = IsoRPG.getText(46);
                                ((Canvas)this.game.canvas).repaint();
                                ((Canvas)this.game.canvas).serviceRepaints();
                                this.pendingSpawn = false;
                                this.loadMap(m);
                            } else {
                                // On the same level, the hero's current spot gets back the cell
                                // that was under it.
                                int j = this.actors[0].posX[0] * this.mapHeight * this.mapDepth + this.actors[0].posY[0] * this.mapDepth + this.actors[0].posZ[0];
                                this.gridMap[j] = this.actors[0].underCells[0];
                            }
                            // Decodes the flat index and places the hero one layer above it. With
                            // mapHeight 4, mapDepth 5 and index 27: x = 27 / 4 / 5 = 1, y = (27 -
                            // 20) / 5 = 1 and z = 27 % 5 = 2, so the hero lands at (1, 2, 2).
                            x = n / this.mapHeight / this.mapDepth;
                            y = (n - x * this.mapHeight * this.mapDepth) / this.mapDepth;
                            z = n % this.mapDepth;
                            ++y;
                            this.actors[0].setPosition(x, y, z, 0);
                            
                            // Any enemy on the landing spot is pushed aside before the hero's
                            // marker record is written there.
                            moveEnemies();
                            this.actors[0].underCells[0] = this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                            // The spare last record marks the hero's cell, while underCells[0]
                            // keeps the cell it covered.
                            this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = (byte)(this.cellData.length / 10 - 1);
                            this.game.drawMode = 1;
                        }
                    }
                    catch (IOException ioex) {
                    }
                }
            }
        }
        // After a teleport this is 65535, because a type-7 cell whose flag is not 1 fails
        // isWalkable, so no walk action starts from the old spot.
        return result;
    }

    /**
     * True when (x, y, z) indexes a cell inside the current grid.
     */
    public boolean inBounds(int x, int y, int z) {
        if (x < 0 || x > this.mapWidth - 1 || y < 0 || y > this.mapHeight - 1 || z < 0 || z > this.mapDepth - 1) {
            return false;
        }
        return true;
    }

    /**
     * A position can be stood on when it is in bounds and above layer 0, its own cell is empty or
     * is a stateful non-type-7 cell with flag 1, and the cell below is filled and is not a
     * stateful cell with flag 1.
     */
    public boolean isWalkable(int x, int y, int z) {
        if (!this.inBounds(x, y, z)) {
            return false;
        }
        // Layer 0 has nothing beneath it to stand on.
        if (y == 0) {
            return false;
        }
        if (this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1) {
            if ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 128) == 0) {
                return false;
            }
            int idx = ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256);
            short i = this.stateOffsets[idx];
            if (this.stateData[i + 2] != 1 || (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 127) == 7) {
                return false;
            }
        }
        // A stateful cell below with flag 1 counts as absent, so the position has no floor.
        if (this.gridMap[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] == -1) {
            return false;
        }
        if ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 3] & 128) != 0) {
            int idx = ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 8] + 256) % 256);
            short i = this.stateOffsets[idx];
            if (this.stateData[i + 2] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Treats moveActor's -1 as permission; for the hero, this call can already teleport.
     */
    public boolean canMove(int group, int action, int index) {
        return this.moveActor(group, action, index) == -1;
    }

    /**
     * Reports whether any unit is about to step into (x, y, z). Each unit's action 7 to 10 is
     * rotated by its facing as moveActor does, and units with any other action are skipped, so a
     * unit standing still does not count.
     */
    public boolean isOccupied(int x, int y, int z) {
        int offsetX;
        int offsetZ;
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] == null) continue;
            for (int j = 0; j < this.actors[i].count; ++j) {
                int nextX = this.actors[i].posX[j];
                int nextY = this.actors[i].posY[j];
                int nextZ = this.actors[i].posZ[j];
                offsetX = 0;
                offsetZ = 0;
                switch (this.actors[i].actions[j]) {
                    case 7: {
                        offsetZ = 1;
                        break;
                    }
                    case 8: {
                        offsetZ = -1;
                        break;
                    }
                    case 9: {
                        offsetX = 1;
                        break;
                    }
                    case 10: {
                        offsetX = -1;
                        break;
                    }
                    default: {
                        continue;
                    }
                }
                switch (this.actors[i].getFacing(j)) {
                    case 0: {
                        nextX += offsetX;
                        nextZ -= offsetZ;
                        break;
                    }
                    case 1: {
                        nextX += offsetZ;
                        nextZ += offsetX;
                        break;
                    }
                    case 2: {
                        nextX -= offsetX;
                        nextZ += offsetZ;
                        break;
                    }
                    case 3: {
                        nextX -= offsetZ;
                        nextZ -= offsetX;
                    }
                }
                if (x != nextX || y != nextY || z != nextZ) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Opens or closes the object with state id cellIdx. It first looks for an inactive enemy unit
     * (action -1) standing on a cell with that id. Failing that, it looks for a unit covering a
     * cell with that id while inactive enemy unit 0 stands there. Otherwise only the flag is set:
     * 0 to open, 1 to close. Returns true when a unit was handled.
     */
    public boolean activateAt(int cellIdx, boolean open) {
        boolean moved = false;
        if (this.actors[1] != null) {
            for (int i = 0; i < this.actors[1].count; ++i) {
                if (this.actors[1].actions[i] != -1 || this.actors[1].posX[i] == -1) continue;
                byte j = this.actors[1].posX[i];
                byte k = this.actors[1].posY[i];
                byte l = this.actors[1].posZ[i];
                byte m = this.gridMap[j * this.mapHeight * this.mapDepth + k * this.mapDepth + l];
                // Compares the state id of the cell the unit stands on, read from cellData bytes
                // 8-9.
                if (((this.cellData[m * 10 + 9] + 256) % 256 << 8 | (this.cellData[m * 10 + 8] + 256) % 256) != cellIdx) continue;
                if (open) {
                    // If another unit is stepping onto this spot, the woken unit first moves to a
                    // free walkable neighbour. With none free, the search stops with nothing
                    // changed and the fallbacks below run.
                    if (this.isOccupied(j, k, l)) {
                        int offsetX = 0;
                        int offsetZ = 0;
                        if (this.isWalkable(j - 1, k, l) && !this.isOccupied(j - 1, k, l)) {
                            --offsetX;
                        } else if (this.isWalkable(j + 1, k, l) && !this.isOccupied(j + 1, k, l)) {
                            ++offsetX;
                        } else if (this.isWalkable(j, k, l - 1) && !this.isOccupied(j, k, l - 1)) {
                            --offsetZ;
                        } else if (this.isWalkable(j, k, l + 1) && !this.isOccupied(j, k, l + 1)) {
                            ++offsetZ;
                        } else break;
                        m = this.gridMap[j * this.mapHeight * this.mapDepth + k * this.mapDepth + l];
                        this.gridMap[j * this.mapHeight * this.mapDepth + k * this.mapDepth + l] = this.actors[1].underCells[i];
                        this.actors[1].underCells[i] = this.gridMap[(j + offsetX) * this.mapHeight * this.mapDepth + k * this.mapDepth + (l + offsetZ)];
                        this.actors[1].setPosition(j + offsetX, k, l + offsetZ, i);
                        this.gridMap[(j + offsetX) * this.mapHeight * this.mapDepth + k * this.mapDepth + (l + offsetZ)] = m;
                    }
                    // Action 0 wakes the unit, and flag 0 marks the record open.
                    this.actors[1].actions[i] = 0;
                    this.stateData[this.stateOffsets[cellIdx] + 2] = 0;
                } else {
                    this.actors[1].actions[i] = -1;
                    this.stateData[this.stateOffsets[cellIdx] + 2] = 1;
                }
                moved = true;
                break;
            }
        }
        if (!moved) {
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null) {
                    search:
                    for (int j = 0; j < this.actors[i].count; ++j) {
                        // The cell this unit is covering; a match means the cell with this id lies
                        // under the unit rather than in the grid.
                        byte k = this.actors[i].underCells[j];
                        if (k != -1 && ((this.cellData[k * 10 + 9] + 256) % 256 << 8 | (this.cellData[k * 10 + 8] + 256) % 256) == cellIdx) {
                            while (true) {
                                int m = this.actors[1].posX[0];
                                int n = this.actors[1].posY[0];
                                int offsetX = this.actors[1].posZ[0];
                                // Only enemy unit 0, when inactive, standing on the same spot and
                                // while opening, is moved off. The while loops run once and exist
                                // for their breaks.
                                if (this.actors[1].actions[0] == -1 && m == this.actors[i].posX[j] && n == this.actors[i].posY[j] && offsetX == this.actors[i].posZ[j] && open) {
                                    relocate: {
                                        if (this.isWalkable(m - 1, n, offsetX) && !this.isOccupied(m - 1, n, offsetX)) {
                                            --m;
                                        } else if (this.isWalkable(m + 1, n, offsetX) && !this.isOccupied(m + 1, n, offsetX)) {
                                            ++m;
                                        } else if (this.isWalkable(m, n, offsetX - 1) && !this.isOccupied(m, n, offsetX - 1)) {
                                            --offsetX;
                                        } else {
                                            if (!this.isWalkable(m, n, offsetX + 1) || this.isOccupied(m, n, offsetX + 1)) {
                                                break relocate;
                                            }
                                            ++offsetX;
                                        }
                                        // The enemy takes the neighbour spot, the covered cell is
                                        // written there, and the covering unit forgets it.
                                        this.actors[1].underCells[0] = this.gridMap[m * this.mapHeight * this.mapDepth + n * this.mapDepth + offsetX];
                                        this.actors[1].setPosition(m, n, offsetX, 0);
                                        this.gridMap[m * this.mapHeight * this.mapDepth + n * this.mapDepth + offsetX] = this.actors[i].underCells[j];
                                        this.actors[1].actions[0] = 0;
                                        this.actors[i].underCells[j] = -1;
                                        this.stateData[this.stateOffsets[cellIdx] + 2] = 0;
                                        moved = true;
                                    }
                                    if (moved) {
                                        break search;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                if (moved) {
                    break;
                }
            }
        }
        // When no unit was involved, only the record's flag changes.
        if (!moved) {
            if (open) {
                this.stateData[this.stateOffsets[cellIdx] + 2] = 0;
            } else {
                this.stateData[this.stateOffsets[cellIdx] + 2] = 1;
            }
        }
        return moved;
    }

    /**
     * Uses the cell at a grid position with op 0, switching its linked records from flag 1 to 0.
     */
    public int interactAt(int x, int y, int z) {
        return this.useCell(this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z], 0);
    }
    
    /**
     * Applies op to every state id linked from the cell cellIdx: op 0 sets flags of 1 to 0, op 1
     * sets flags other than 1 to 1, and op 2 toggles. Records of type 8 (low seven bits of state
     * byte 1) go through activateAt so their units move too. Returns -1 with no links; otherwise
     * it returns the last link's value, 1 if it changed and 0 if not.
     */
    public int useCell(int cellIdx, int op) {
        int moved = -1;
        int i = this.cellIndex[cellIdx];
        int notifyHero = 0;
        if (i != -1) {
            // Entry layout: the count byte sits at key, and id j sits in bytes key + 2j + 1 (low)
            // and key + 2j + 2 (high).
            int key = (this.stringIndex[i] + 256) % 256;
            byte len = this.stringPool[key];
            for (int j = 0; j < len; ++j) {
                int k = (this.stringPool[key + j * 2 + 2] + 256) % 256 << 8 | (this.stringPool[key + j * 2 + 1] + 256) % 256;
                switch (op) {
                    case 0: {
                        if (this.stateData[this.stateOffsets[k] + 2] == 1) {
                            // Type-7 records switching from 1 to 0 add bit 16 to the effect played
                            // after the loop.
                            if ((this.stateData[this.stateOffsets[k] + 1] & 127) == 7) {
                                notifyHero |= 16;
                            }
                            if ((this.stateData[this.stateOffsets[k] + 1] & 127) == 8) {
                                this.activateAt(k, true);
                            } else {
                                this.stateData[this.stateOffsets[k] + 2] = 0;
                            }
                            moved = 1;
                            break;
                        }
                        moved = 0;
                        break;
                    }
                    case 1: {
                        if (this.stateData[this.stateOffsets[k] + 2] != 1) {
                            if ((this.stateData[this.stateOffsets[k] + 1] & 127) == 8) {
                                this.activateAt(k, false);
                            } else {
                                this.stateData[this.stateOffsets[k] + 2] = 1;
                            }
                            moved = 1;
                            break;
                        }
                        moved = 0;
                        break;
                    }
                    case 2: {
                        if (this.stateData[this.stateOffsets[k] + 2] == 1) {
                            if ((this.stateData[this.stateOffsets[k] + 1] & 127) == 7) {
                                notifyHero |= 16;
                            }
                            if ((this.stateData[this.stateOffsets[k] + 1] & 127) == 8) {
                                this.activateAt(k, true);
                            } else {
                                this.stateData[this.stateOffsets[k] + 2] = 0;
                            }
                        } else if ((this.stateData[this.stateOffsets[k] + 1] & 127) == 8) {
                            this.activateAt(k, false);
                        } else {
                            this.stateData[this.stateOffsets[k] + 2] = 1;
                        }
                        moved = 1;
                    }
                }
            }
        }
        // A single effect call, however many records matched.
        if (notifyHero != 0) {
            this.game.playEffect(notifyHero);
        }
        return moved;
    }
 
    /**
     * Advances the moving block at (x, y, z) by one step. Its state record holds a step in bytes 3
     * (x) and 5 (z), an in-tile offset in bytes 4 and 6, and a trigger in byte 9. The block moves
     * along x when both steps share a sign and along z otherwise; it reaches a tile boundary when
     * the x offset hits a multiple of 20 or the z offset a multiple of 8.
     */
    private void updateMonster(int x, int y, int z) {
        int m = ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256);
        short j = this.stateOffsets[m];
        byte offsetX = this.stateData[j + 3];
        byte offsetZ = this.stateData[j + 5];
        byte currentX = this.stateData[j + 4];
        byte currentZ = this.stateData[j + 6];
        // A set trigger re-aims the block at the hero, clears the trigger, plays effect 4, and
        // rewinds the offsets to minus one step so the next addition brings them to 0.
        if (this.stateData[j + 9] != 0) {
            offsetZ = 0;
            offsetX = 0;
            int deltaX = x - this.actors[0].posX[0];
            int deltaZ = z - this.actors[0].posZ[0];
            // When the x distance is larger, the x test runs last and wins whenever deltaX is
            // non-zero; otherwise the z test wins. For a block at x = 3 with the hero at x = 1 and
            // equal z, deltaX = 2 gives steps -5 and -2, which share a sign, so the block moves
            // toward lower x.
            if (Math.abs(deltaX) > Math.abs(deltaZ)) {
                if (deltaZ < 0) {
                    offsetX = -5;
                    offsetZ = 2;
                } else if (deltaZ > 0) {
                    offsetX = 5;
                    offsetZ = -2;
                }
                if (deltaX < 0) {
                    offsetZ = 2;
                    offsetX = 5;
                } else if (deltaX > 0) {
                    offsetZ = -2;
                    offsetX = -5;
                }
            } else {
                if (deltaX < 0) {
                    offsetZ = 2;
                    offsetX = 5;
                } else if (deltaX > 0) {
                    offsetZ = -2;
                    offsetX = -5;
                }
                if (deltaZ < 0) {
                    offsetX = -5;
                    offsetZ = 2;
                } else if (deltaZ > 0) {
                    offsetX = 5;
                    offsetZ = -2;
                }
            }
            this.stateData[j + 3] = offsetX;
            this.stateData[j + 5] = offsetZ;
            this.stateData[j + 9] = 0;
            currentZ = (byte)(-offsetZ);
            currentX = (byte)(-offsetX);
            this.game.playEffect(4);
        }
        boolean canMove = true;
        // The next cell is checked only at a tile boundary. For example, with both steps positive,
        // an x offset of 15 plus a step of 5 gives 20, so dx = 1 and cell x + 1 is examined.
        if ((currentX + offsetX) % 20 == 0 || (currentZ + offsetZ) % 8 == 0) {
            int dx = 0;
            int dz = 0;
            int signX = offsetX < 0 ? -1 : (offsetX > 0 ? 1 : 0);
            int signZ = offsetZ < 0 ? -1 : (offsetZ > 0 ? 1 : 0);
            if (signX == signZ) {
                dx = (currentX + offsetX) / 20;
            } else {
                dz = (currentZ + offsetZ) / 8;
            }
            target: {
                // Out of bounds blocks the block, an empty cell lets it through, and a filled cell
                // without state blocks it.
                if (this.inBounds(x + dx, y, z + dz)) {
                    if (this.gridMap[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)] != -1) {
                        if ((this.cellData[this.gridMap[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)] * 10 + 3] & 128) != 0) {
                            switch (this.cellData[this.gridMap[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)] * 10 + 3] & 127) {
                                // For a unit cell in the way, every unit there gets hit timer 3,
                                // the hero also loses 5 health with effect 128, and the block
                                // stops.
                                case 8: {
                                    for (int i = 0; i < this.actors.length; ++i) {
                                        if (this.actors[i] == null) continue;
                                        for (int k = 0; k < this.actors[i].count; ++k) {
                                            if (this.actors[i].posX[k] != x + dx || this.actors[i].posY[k] != y || this.actors[i].posZ[k] != z + dz) continue;
                                            this.actors[i].hitTimers[k] = 3;
                                            if (i != 0) continue;
                                            this.actors[0].changeHealth(0, -5);
                                            this.game.playEffect(128);
                                        }
                                    }
                                    canMove = false;
                                    break;
                                }
                                case 10: {
                                    // another moving block: its state is not checked
                                    break target;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Any other stateful cell blocks unless its flag is 1.
                            int n = ((this.cellData[this.gridMap[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)] * 10 + 8] + 256) % 256);
                            short offset = this.stateOffsets[n];
                            if (this.stateData[offset + 2] != 1) {
                                canMove = false;
                            }
                        } else {
                            canMove = false;
                        }
                    }
                } else {
                    canMove = false;
                }
            }
            // A unit cell one layer below the next position also takes the hit and stops the
            // block, but without effect 128.
            if (this.inBounds(x + dx, y - 1, z + dz) && this.gridMap[(x + dx) * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + (z + dz)] != -1 && (this.cellData[this.gridMap[(x + dx) * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + (z + dz)] * 10 + 3] & 128) != 0 && (this.cellData[this.gridMap[(x + dx) * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + (z + dz)] * 10 + 3] & 127) == 8) {
                for (int i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i] == null) continue;
                    for (int k = 0; k < this.actors[i].count; ++k) {
                        if (this.actors[i].posX[k] != x + dx || this.actors[i].posY[k] != y - 1 || this.actors[i].posZ[k] != z + dz) continue;
                        this.actors[i].hitTimers[k] = 3;
                        if (i != 0) continue;
                        this.actors[0].changeHealth(0, -5);
                    }
                }
                canMove = false;
            }
        }
        if (canMove) {
            currentX = (byte)(currentX + offsetX);
            currentZ = (byte)(currentZ + offsetZ);
        } else {
            this.game.playEffect(4);
            currentZ = (byte)(-offsetZ);
            currentX = (byte)(-offsetX);
        }
        // Only the in-tile offsets are stored; updateMonster never rewrites gridMap.
        this.stateData[j + 4] = currentX;
        this.stateData[j + 6] = currentZ;
    }

    /**
     * Draws the floor layer one layer at a time: type 0 cells always, and type 4 cells unless
     * their flag is 1. The loop variable z runs over the second grid index and y over the third,
     * and screen positions use the same isometric formula as drawCell.
     */
    public void drawMap(Graphics g) {
        for (int z = 0; z < this.mapHeight; ++z) {
            for (int x = 0; x < this.mapWidth; ++x) {
                int y;
                for (y = 0; y < this.mapDepth; ++y) {
                    if (this.gridMap[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] == -1) continue;
                    switch (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 3] & 127) {
                        case 0: {
                            // With tileHeight 32, tileHalfWidth 16 and tileWidth 32, grid x 1 on
                            // layer 0 with third index 2 lands at originX - 16 and originY + 24.
                            this.drawFrame(g, 0, this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2, (x - y) * (this.tileHeight >> 1) + this.originX, (x + y) * (this.tileHalfWidth >> 1) - z * (this.tileWidth - this.tileHalfWidth) + this.originY);
                            break;
                        }
                        case 4: {
                            int idx = ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 8] + 256) % 256);
                            short i = this.stateOffsets[idx];
                            if (this.stateData[i + 2] == 1) break;
                            this.drawFrame(g, 0, this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + z * this.mapDepth + y] * 10 + 4] - 2, (x - y) * (this.tileHeight >> 1) + this.originX, (x + y) * (this.tileHalfWidth >> 1) - z * (this.tileWidth - this.tileHalfWidth) + this.originY);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws one non-floor cell according to its type, using byte 4 minus 2 as the sprite row. A
     * stateful cell with flag 1 sets draw to false, which hides most types.
     */
    private void drawCell(Graphics g, int x, int y, int z) {
        int idx;
        short i;
        int row;
        boolean draw = true;
        if (this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1) {
            return;
        }
        i = 0;
        if ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 128) != 0) {
            idx = ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256);
            i = this.stateOffsets[idx];
            if (this.stateData[i + 2] == 1) {
                draw = false;
            }
        }
        switch (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 127) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 9: {
                if (!draw) break;
                this.drawFrame(g, 0, this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - y) * (this.tileHeight >> 1) + this.originX, (x + y) * (this.tileHalfWidth >> 1) - z * (this.tileWidth - this.tileHalfWidth) + this.originY);
                break;
            }
            // Type 3 swaps rows 22 and 23 when (state byte 4 != 0) equals (state byte 3 != 1), so
            // those two bytes pick the frame.
            case 3: {
                if (!draw) break;
                row = this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2;
                if (row == 22) {
                    if (this.stateData[i + 4] != 0) {
                        if (this.stateData[i + 3] != 1) {
                            row = 23;
                        }
                    } else if (this.stateData[i + 3] == 1) {
                        row = 23;
                    }
                } else if (row == 23) {
                    if (this.stateData[i + 4] != 0) {
                        if (this.stateData[i + 3] != 1) {
                            row = 22;
                        }
                    } else if (this.stateData[i + 3] == 1) {
                        row = 22;
                    }
                }
                this.drawFrame(g, 0, row, (x - y) * (this.tileHeight >> 1) + this.originX, (x + y) * (this.tileHalfWidth >> 1) - z * (this.tileWidth - this.tileHalfWidth) + this.originY);
                break;
            }
            // A type-7 cell with byte 4 of 31 or 32 uses the door sheet: frame 0 or 1 when shown
            // and 2 or 3 when its flag is 1, raised by half the door sheet's width. Rows not below
            // floorSprites.getFrameHeight() draw nothing.
            case 7: {
                row = -1;
                if (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2 >= this.floorSprites.getFrameHeight()) break;
                if ((this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] + 1) / 2 == 16) {
                    if (draw) {
                        if (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 31) {
                            row = 0;
                        } else {
                            row = 1;
                        }
                    } else if (this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 31) {
                        row = 2;
                    } else {
                        row = 3;
                    }
                }
                if (row == -1) {
                    if (!draw) break;
                    this.drawFrame(g, 0, this.cellData[this.gridMap[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - y) * (this.tileHeight >> 1) + this.originX, (x + y) * (this.tileHalfWidth >> 1) - z * (this.tileWidth - this.tileHalfWidth) + this.originY);
                    break;
                }
                this.doorSprites.drawFrame(g, 0, row, (x - y) * (this.tileHeight >> 1) + this.originX, (x + y) * (this.tileHalfWidth >> 1) - z * (this.tileWidth - this.tileHalfWidth) + this.originY - this.doorSprites.getWidth() / 2);
                break;
            }
            // For a unit cell, the hero is drawn if it stands here; otherwise the first enemy unit
            // here that qualifies. Active units draw while the cell is shown, and inactive ones
            // (action -1) only on calls where hitTimers % 4 is not 0.
            case 8: {
                if (x == this.actors[0].posX[0] && y == this.actors[0].posY[0] && z == this.actors[0].posZ[0]) {
                    this.actors[0].draw(g, 0);
                    break;
                }
                for (int j = 0; j < this.actors[1].count; ++j) {
                    if (x != this.actors[1].posX[j] || y != this.actors[1].posY[j] || z != this.actors[1].posZ[j]) continue;
                    if (this.actors[1].actions[j] != -1) {
                        if (draw) {
                            this.actors[1].draw(g, j);
                            break;
                        }
                    } else if (this.actors[1].hitTimers[j] % 4 != 0) {
                        this.actors[1].draw(g, j);
                        break;
                    }
                }
                break;
            }
            // A moving block alternates its effect sheet frame every turn and is shifted by its
            // in-tile offsets mod 20 and mod 8.
            case 10: {
                if (!draw) break;
                this.effectSprites.drawFrame(g, 0, (int)(this.turnCounter % 2L), (x - y) * (this.tileHeight >> 1) + this.originX + this.stateData[i + 4] % 20, (x + y) * (this.tileHalfWidth >> 1) - z * (this.tileWidth - this.tileHalfWidth) + this.originY + this.stateData[i + 6] % 8);
            }
        }
    }

    /**
     * Draws units, cells and moving blocks back to front. Before drawing, each moving block is
     * swapped in gridMap into the tile its offset reaches so it is drawn in that tile's place;
     * after drawing it is swapped back.
     */
    public void drawActors(Graphics g) {
        int i;
        int j;
        int k;
        int l;
        for (l = 0; l < this.mapDepth; ++l) {
            for (k = 0; k < this.mapWidth; ++k) {
                for (j = 0; j < this.mapHeight; ++j) {
                    if (this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] == -1 || (this.cellData[this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] * 10 + 3] & 127) != 10) continue;
                    i = ((this.cellData[this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] * 10 + 8] + 256) % 256);
                    short m = this.stateOffsets[i];
                    // Byte 10 of a block's record is 0 while the block sits in its own tile and -1
                    // while swapped, so a block moved ahead of this scan is not stepped twice.
                    if (this.stateData[m + 2] == 1 || this.stateData[m + 10] != 0) continue;
                    this.updateMonster(k, j, l);
                    byte offsetX = this.stateData[m + 3];
                    byte offsetZ = this.stateData[m + 5];
                    byte currentX = this.stateData[m + 4];
                    byte currentZ = this.stateData[m + 6];
                    byte signX = offsetX < 0 ? (byte)-1 : (offsetX > 0 ? (byte)1 : 0);
                    byte signZ = offsetZ < 0 ? (byte)-1 : (offsetZ > 0 ? (byte)1 : 0);
                    int dx = 0;
                    int dz = 0;
                    if (signX == signZ) {
                        dz = 0;
                        // An offset of 25 along x gives dx = 1, so the block is drawn one tile
                        // over; offsets below 20 give 0 and swap the cell with itself.
                        dx = currentX / 20;
                    } else {
                        dx = 0;
                        dz = currentZ / 8;
                    }
                    byte cell = this.gridMap[(k + dx) * this.mapHeight * this.mapDepth + j * this.mapDepth + (l + dz)];
                    this.gridMap[(k + dx) * this.mapHeight * this.mapDepth + j * this.mapDepth + (l + dz)] = this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l];
                    this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] = cell;
                    this.stateData[m + 10] = -1;
                }
            }
        }
        // Diagonals x + z from 0 to mapWidth + mapDepth - 2 are drawn back to front. On each,
        // units with negative drawOffsets go first, then all non-unit cells layer by layer, then
        // the remaining units.
        for (l = 0; l < this.mapWidth + this.mapDepth - 1; ++l) {
            for (k = 0; k < this.actors.length; ++k) {
                if (this.actors[k] == null) continue;
                for (j = 0; j < this.actors[k].count; ++j) {
                    if (this.actors[k].posX[j] + this.actors[k].posZ[j] != l || this.actors[k].drawOffsets[j] >= 0) continue;
                    this.drawCell(g, this.actors[k].posX[j], this.actors[k].posY[j], this.actors[k].posZ[j]);
                }
            }
            for (k = 0; k < this.mapDepth; ++k) {
                j = l - k;
                if (j < 0 || j >= this.mapWidth) continue;
                for (i = 0; i < this.mapHeight; ++i) {
                    // Unit cells are skipped here because the unit loops draw them.
                    if (this.gridMap[j * this.mapHeight * this.mapDepth + i * this.mapDepth + k] == -1 || (this.cellData[this.gridMap[j * this.mapHeight * this.mapDepth + i * this.mapDepth + k] * 10 + 3] & 127) == 8) continue;
                    this.drawCell(g, j, i, k);
                }
            }
            for (k = 0; k < this.actors.length; ++k) {
                if (this.actors[k] == null) continue;
                for (j = 0; j < this.actors[k].count; ++j) {
                    if (this.actors[k].posX[j] + this.actors[k].posZ[j] != l || this.actors[k].drawOffsets[j] < 0) continue;
                    this.drawCell(g, this.actors[k].posX[j], this.actors[k].posY[j], this.actors[k].posZ[j]);
                }
            }
        }
        // Finds each swapped block at the tile it was moved to and swaps it back. stateData does
        // not change during drawing, so recomputing dx and dz gives the same tiles.
        for (l = 0; l < this.mapDepth; ++l) {
            for (k = 0; k < this.mapWidth; ++k) {
                for (j = 0; j < this.mapHeight; ++j) {
                    if (this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] == -1 || (this.cellData[this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] * 10 + 3] & 127) != 10) continue;
                    i = ((this.cellData[this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] * 10 + 9] + 256) % 256 << 8 | (this.cellData[this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] * 10 + 8] + 256) % 256);
                    short m = this.stateOffsets[i];
                    if (this.stateData[m + 2] == 1 || this.stateData[m + 10] != -1) continue;
                    byte offsetX = this.stateData[m + 3];
                    byte offsetZ = this.stateData[m + 5];
                    byte currentX = this.stateData[m + 4];
                    byte currentZ = this.stateData[m + 6];
                    byte signX = offsetX < 0 ? (byte)-1 : (offsetX > 0 ? (byte)1 : 0);
                    byte signZ = offsetZ < 0 ? (byte)-1 : (offsetZ > 0 ? (byte)1 : 0);
                    int dx = 0;
                    int dz = 0;
                    if (signX == signZ) {
                        dz = 0;
                        dx = currentX / 20;
                    } else {
                        dx = 0;
                        dz = currentZ / 8;
                    }
                    byte cell = this.gridMap[(k - dx) * this.mapHeight * this.mapDepth + j * this.mapDepth + (l - dz)];
                    this.gridMap[(k - dx) * this.mapHeight * this.mapDepth + j * this.mapDepth + (l - dz)] = this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l];
                    this.gridMap[k * this.mapHeight * this.mapDepth + j * this.mapDepth + l] = cell;
                    this.stateData[m + 10] = 0;
                }
            }
        }
    }

    /**
     * Draws the banner, the frame images and the health bar. The banner is 15 copies of one icon
     * frame that changes every 500 turns.
     */
    public void drawHud(Graphics g) {
        for (int i = 0; i < 15; ++i) {
            this.iconSprites.drawFrame(g, 0, (int)(this.turnCounter / 500L % 3L), this.iconSprites.getWidth() * i, 0);
        }
        // The top image is right-aligned to the 176-pixel width, and the bottom image
        // bottom-aligned to the 208-pixel height.
        g.drawImage(this.topImage, 176 - this.topImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.bottomImage, 0, 208 - this.bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        byte health = this.stateData[this.playerOffset + 4];
        byte maxHealth = this.stateData[this.playerOffset + 3];
        g.setColor(16225309);
        // The bar width scales current over maximum health into 153 pixels, so 25 of 50 gives 76.
        // Three nested rectangles form the outline and the fill.
        g.fillRect(19, 200, 153 * health / maxHealth, 5);
        g.setColor(7929856);
        g.fillRect(19, 200, 153 * health / maxHealth - 1, 4);
        g.setColor(16711680);
        g.fillRect(20, 201, 153 * health / maxHealth - 2, 3);
    }

    /**
     * Clears the screen, then draws either the stats menu or the map, units, HUD and hit flash.
     */
    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (this.menuOpen) {
            this.drawHud(g);
            if (!this.bossMode) {
                // Draws the hero portrait with frame 3, placed at x 10 in boss mode instead of -7.
                this.actors[0].sprites.drawFrame(g, 0, 3, -7, 10);
            } else {
                this.actors[0].sprites.drawFrame(g, 0, 3, 10, 10);
            }
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
            g.drawString(this.game.profile[2], 57, 47, Graphics.TOP | Graphics.LEFT);
            // Stat byte 6 is drawn as up to 10 icons and byte 8 as up to 6, one icon per point.
            byte health = this.stateData[this.playerOffset + 6] > 10 ? (byte)10 : this.stateData[this.playerOffset + 6];
            this.drawFrame(g, 0, 36, 10, 65);
            for (int i = health - 1; i >= 0; --i) {
                this.drawFrame(g, 0, 36, 10 * i + 56, 65);
            }
            byte mana = this.stateData[this.playerOffset + 8] > 6 ? (byte)6 : this.stateData[this.playerOffset + 8];
            this.drawFrame(g, 0, 33, 10, 102);
            for (int i = 0; i < mana; ++i) {
                this.drawFrame(g, 0, 33, 16 * i + 56, 102);
            }
            int k = this.level;
            this.drawFrame(g, 0, 38, 10, 139);
            for (int i = 0; i < k; ++i) {
                this.drawFrame(g, 0, 38, 16 * i + 56, 139);
            }
            for (int i = 0; i < 3; ++i) {
                g.drawLine(53, 81 + 37 * i, 56, 81 + 37 * i);
                g.drawLine(53, 83 + 37 * i, 56, 83 + 37 * i);
            }
            // The experience bar is 80 pixels wide, measured against the next level's threshold:
            // at level 1 that is 200, so 50 experience fills 20 pixels. At level 5 only the total
            // is printed.
            long next = 100 + 100 * this.level * this.level * this.level;
            long former = this.experience;
            g.setColor(32768);
            g.drawRect(66, 176, 80, 1);
            g.setColor(65280);
            if (former > 0) {
                g.drawRect(66, 176, 80 > 80 * former / next ? (int)(80 * former / next) : 80, 1);
            }
            if (this.level < 5) {
                g.drawString("" + former + "/" + next, 106, 179, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("" + former, 106, 179, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            this.drawMap(g);
            this.drawActors(g);
            this.drawHud(g);
            if (this.hitFlashTimer > 0) {
                // The overlay is drawn while timer / 3 is odd, giving three frames on and three
                // off.
                if ((this.hitFlashTimer / 3 & 1) == 1) {
                    this.drawFrame(g, 0, 38, 0, 0);
                }
                --this.hitFlashTimer;
            }
        }
    }
    
    /**
     * Every map sprite comes from the floor sheet.
     */
    private void drawFrame(Graphics g, int sheet, int frame, int x, int y) {
        this.floorSprites.drawFrame(g, sheet, frame, x, y);
    }
    
    /**
     * Packs the save as 20 header bytes plus stateData. The header holds an 8-byte experience, a
     * 2-byte currentLevel, a 4-byte playerOffset, the hero's x, y, z and facing, and a 2-byte
     * state length, all big-endian. The result is handed to the game's record store at index, and
     * its result is returned.
     */
    protected int saveState(int index) {
        int datalen = 0;
        datalen += 8;
        datalen += 2;
        datalen += 4;
        datalen += 4;
        // 18 header bytes, then 2 length bytes, then the state copy; loadState reads the state
        // from byte 20.
        byte[] data = new byte[18 + (this.stateData.length + 2)];
        int i = 0;
        data[i++] = (byte)(this.experience >> 56 & 0xFFL);
        data[i++] = (byte)(this.experience >> 48 & 0xFFL);
        data[i++] = (byte)(this.experience >> 40 & 0xFFL);
        data[i++] = (byte)(this.experience >> 32 & 0xFFL);
        data[i++] = (byte)(this.experience >> 24 & 0xFFL);
        data[i++] = (byte)(this.experience >> 16 & 0xFFL);
        data[i++] = (byte)(this.experience >> 8 & 0xFFL);
        data[i++] = (byte)(this.experience & 0xFFL);
        data[i++] = (byte)(this.currentLevel >> 8);
        data[i++] = (byte)(this.currentLevel & 0xFF);
        data[i++] = (byte)(this.playerOffset >> 24);
        data[i++] = (byte)(this.playerOffset >> 16 & 0xFF);
        data[i++] = (byte)(this.playerOffset >> 8 & 0xFF);
        data[i++] = (byte)(this.playerOffset & 0xFF);
        data[i++] = this.actors[0].posX[0];
        data[i++] = this.actors[0].posY[0];
        data[i++] = this.actors[0].posZ[0];
        data[i++] = this.actors[0].getFacing(0);
        int datalen2 = this.stateData.length;
        data[i++] = (byte)(datalen2 >> 8);
        data[i++] = (byte)(datalen2 & 0xFF);
        System.arraycopy(this.stateData, 0, data, i, datalen2);
        return this.game.saveRecord(data, index);
    }

    /**
     * Stores profile[0] and profile[1] as two strings, each a big-endian 2-byte byte count
     * followed by the bytes in the platform's default encoding. A null string is stored as length
     * 0.
     */
    protected int saveNames(int index) {
        int datalen = 0;
        if (this.game.profile[0] != null) {
            datalen += this.game.profile[0].getBytes().length;
        }
        datalen += 2;
        if (this.game.profile[1] != null) {
            datalen += this.game.profile[1].getBytes().length;
        }
        datalen += 2;
        byte[] data = new byte[datalen];
        int i = 0;
        int namelen = 0;
        if (this.game.profile[0] != null) {
            namelen = this.game.profile[0].getBytes().length;
        }
        data[i++] = (byte)(namelen >> 8);
        data[i++] = (byte)(namelen & 0xFF);
        if (this.game.profile[0] != null && namelen != 0) {
            System.arraycopy(this.game.profile[0].getBytes(), 0, data, i, namelen);
            i += namelen;
        }
        namelen = 0;
        if (this.game.profile[1] != null) {
            namelen = this.game.profile[1].getBytes().length;
        }
        data[i++] = (byte)(namelen >> 8);
        data[i++] = (byte)(namelen & 0xFF);
        if (this.game.profile[1] != null && namelen != 0) {
            System.arraycopy(this.game.profile[1].getBytes(), 0, data, i, namelen);
            i += namelen;
        }
        return this.game.saveRecord(data, index);
    }

    /**
     * Reads the two-string record that saveNames writes. A short or malformed record throws inside
     * the try and returns false without touching the profile, and a length of 0 yields an empty
     * string.
     */
    protected boolean loadNames(int index) {
        byte[] data = this.game.loadRecord(index);
        if (data == null) {
            return false;
        }
        String[] name = new String[2];
        try {
            int i = 0;
            int namelen = (data[i] + 256) % 256 << 8 | (data[i + 1] + 256) % 256;
            i += 2;
            if (namelen != 0) {
                name[0] = new String(data, i, namelen);
            } else {
                name[0] = "";
            }
            i += namelen;
            namelen = (data[i] + 256) % 256 << 8 | (data[i + 1] + 256) % 256;
            i += 2;
            if (namelen != 0) {
                name[1] = new String(data, i, namelen);
            } else {
                name[1] = "";
            }
        }
        catch (Exception ex) {
            return false;
        }
        this.game.profile[0] = name[0];
        this.game.profile[1] = name[1];
        return true;
    }

    /**
     * Reads a record in saveState's layout. All values are parsed before any field is assigned, so
     * a bad record returns false and changes nothing. Only currentLevel, the hero's position and
     * facing, stateData, playerOffset and experience are set; stateOffsets and gridMap stay as
     * they are.
     */
    protected boolean loadState(int index) {
        byte[] data = this.game.loadRecord(index);
        if (data == null) {
            return false;
        }
        long exp = 0L;
        int playerIdx = 0;
        int playerCell = 0;
        int px = 0;
        int py = 0;
        int pz = 0;
        int facing = 0;
        byte[] state = null;
        try {
            int i = 0;
            exp = (long)((data[i] + 256) % 256 << 56 | (data[i + 1] + 256) % 256 << 48 | (data[i + 2] + 256) % 256 << 40 | (data[i + 3] + 256) % 256 << 32 | (data[i + 4] + 256) % 256 << 24 | (data[i + 5] + 256) % 256 << 16 | (data[i + 6] + 256) % 256 << 8 | (data[i + 7] + 256) % 256);
            i += 8;
            // playerIdx carries the saved currentLevel, and playerCell the saved playerOffset.
            playerIdx = (data[i] + 256) % 256 << 8 | (data[i + 1] + 256) % 256;
            i += 2;
            playerCell = (data[i] + 256) % 256 << 24 | (data[i + 1] + 256) % 256 << 16 | (data[i + 2] + 256) % 256 << 8 | (data[i + 3] + 256) % 256;
            i += 4;
            // Coordinates are read as unsigned 0 to 255 and cast back to byte below, which
            // restores values such as -1.
            px = (data[i++] + 256) % 256;
            py = (data[i++] + 256) % 256;
            pz = (data[i++] + 256) % 256;
            facing = (data[i++] + 256) % 256;
            int datalen = (data[i] + 256) % 256 << 8 | (data[i + 1] + 256) % 256;
            i += 2;
            state = new byte[datalen];
            System.arraycopy(data, 20, state, 0, datalen);
        }
        catch (Exception ex) {
            return false;
        }
        this.currentLevel = playerIdx;
        this.actors[0].posX[0] = (byte)px;
        this.actors[0].posY[0] = (byte)py;
        this.actors[0].posZ[0] = (byte)pz;
        this.actors[0].setFacing(facing, 0);
        this.stateData = state;
        this.playerOffset = playerCell;
        this.experience = exp;
        return true;
    }
}
