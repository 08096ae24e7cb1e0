/*
 * Runs the isometric game world on a MIDP canvas. It loads levels from bundled resources into a
 * 3-D cell grid and advances the player and enemy units once per update. It resolves moves,
 * actions, spawns, destinations and scripted triggers against shared per-entity state records,
 * then draws the grid from back to front as an isometric view. Each cell of cellGrid names a
 * 10-byte tile record in tileData, and flagged records point through stateOffsets into
 * entityStates, so gameplay, drawing and saving all read and write the same bytes. The same class
 * also serves as the startup canvas: the MIDlet constructor decrypts and shows a splash image, and
 * run starts the game afterwards; until then getResource returns null. Several methods first
 * compare a hash of a keyStrings entry, minus elapsed, with a stored value and do nothing when the
 * two differ.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Two constructors give two roles. IsoCanvas(IsoRPG) builds the world used by update and render,
 * and IsoCanvas(MIDlet) builds the splash canvas whose run method later starts the game. The
 * static fields keyStrings, elapsed, startupStage and midlet are shared by both instances, so the
 * splash must have finished before the world's checked methods give their normal results.
 */
public final class IsoCanvas extends Canvas implements Runnable
{
    IsoRPG game;
    /**
     * Added to the y position of every cell drawn by drawCell and render. The constructor starts
     * it at 0, and update sets it to -20 whenever a unit is in a step state.
     */
    int yOffset;
    /**
     * Player level from 0 to 5. It rises when experience reaches 100 + 100 × level³, so the
     * thresholds for leaving levels 0 to 4 are 100, 200, 900, 2800 and 6500.
     */
    public int level;
    /**
     * Earned in update when the player's action kills an enemy. saveGame stores it as eight bytes,
     * and the end-of-game code in performAction turns its low 32 bits into a code.
     */
    public long experience;
    /**
     * Set by initLevel when the profile matches one of the names it tests. It selects another
     * player image, makes loadLevel overwrite the player's stats, moves sprite slot 2 during
     * steps, and shifts the player's picture on the paused screen.
     */
    public boolean bossMode;
    /**
     * Frames left for the flashing icon in render. It is set to 20 on a level-up, counted down
     * once per map frame, and cleared by initLevel.
     */
    private int messageTimer;
    /**
     * Counts update ticks and wraps to 0 at 1800. render uses its parity for the two spark frames
     * and one step per 500 counts, over three frames, for the sky strip.
     */
    private long frameCounter;
    /**
     * Tile record indices of up to ten kind-11 records, collected by loadLevel; any further ones
     * are not stored. update advances the counter of each one and runs its script when the counter
     * reaches the period.
     */
    private short[] warpTiles;
    private byte warpCount;
    /**
     * While true, update skips all unit and trigger processing and render draws the stats screen
     * instead of the map. KEY_NUM0 toggles it in phase 3, and in phases 0, 1 and 3 other keys clear
     * it first.
     */
    public boolean paused;
    /**
     * Set by performAction just before another map is loaded and drawn by the forced repaint.
     * While it is not null, phase-3 key handling drops every key.
     */
    public String loadingText;
    /**
     * Tile sheet with 42 frames. drawIcon draws all tiles and HUD icons from it, and its frame
     * size sets the projection constants in initLevel.
     */
    private SpriteSheet tileSprite;
    /**
     * Five-frame sheet; drawCell alternates frames 0 and 1 for kind-10 cells.
     */
    SpriteSheet sparkSprite;
    /**
     * Three-frame sheet that drawHud repeats 15 times across the top of the screen.
     */
    private SpriteSheet skySprite;
    /**
     * Four-frame sheet used by drawCell for kind-7 records with raw frame 31 or 32: frame 0 or 1
     * chosen by that value, plus 2 when the record is off.
     */
    private SpriteSheet itemSprite;
    private Image topHudImage;
    private Image bottomHudImage;
    /**
     * Shared source of coin flips for enemy movement; nextInt() & 1 keeps only the lowest bit.
     */
    public Random random;
    /**
     * actors[0] is the player, a single unit with behaviour -1. actors[1] is the enemy group of
     * three units; it stays null on maps where loadLevel finds no enemy image, so the loops over
     * actors skip null entries.
     */
    Actor[] actors;
    public int currentMap;
    /**
     * Five bytes per level, read from /map: the tile count as a little-endian 16-bit value, then
     * the width, height and depth of that level's cell grid.
     */
    private byte[] levelTable;
    private int levelCount;
    /**
     * Ten bytes per tile record of the current map. Bytes 0 to 2 hold x, y and z of its cell (x of
     * -1 means not placed). Byte 3 holds the kind in its low seven bits, and its 0x80 bit says
     * that bytes 9 (high) and 8 (low) index stateOffsets. Byte 4 is the sprite frame plus 2.
     * loadLevel adds one spare record at the end.
     */
    byte[] tileData;
    /**
     * Per tile record, the number of its script in scriptIndex, or -1 when it has none.
     * triggerCell finds a record's script through this field.
     */
    short[] tileIndex;
    /**
     * State records stored one after another; each starts with a byte giving how many bytes
     * follow. Byte 1 holds the record's kind and byte 2 a flag, where 1 means off (hidden, used up
     * or dead) and -1 marks a spawned record. Later bytes hold per-kind values such as health,
     * cooldowns, counters and offsets. saveGame and loadGame store and restore the array whole.
     */
    byte[] entityStates;
    /**
     * Start offset of each state record in entityStates, in file order, so record n begins at
     * stateOffsets[n]. initLevel builds it by following the length bytes.
     */
    short[] stateOffsets;
    private int stateLength;
    /**
     * Offset of the player's state record. The HUD compares health at +4 with the maximum at +3,
     * and the paused screen shows +6 and +8. The field is saved and restored with the game.
     */
    int playerStateOffset;
    /**
     * Packed scripts of the current map. Each script is a count byte followed by that many
     * little-endian 16-bit state record indices. Every script of a map, plus one count byte per
     * script, must fit in the 200 bytes.
     */
    byte[] scriptData;
    private int scriptPos;
    /**
     * Position in scriptData of each script's count byte, indexed by the script number stored in
     * tileIndex.
     */
    byte[] scriptIndex;
    private int scriptCount;
    /**
     * One byte per cell at index x·height·depth + y·depth + z, holding the tile record in that
     * cell or -1 when the cell is empty. On a 10×4×8 map, cell (2, 1, 3) is at 2·32 + 1·8 + 3 =
     * 75.
     */
    byte[] cellGrid;
    /**
     * The number of the text that showScreen(0) and showScreen(4) show: set from a kind-2 record's
     * +3 and +4 just before showScreen(0), and to 5 just before showScreen(4) when the game is won.
     */
    public int textId;
    /**
     * Projection constants derived in initLevel from the tile sheet. tileWidth is the frame width,
     * tileHeight is the frame height and tileHalfHeight is half the frame height. originX and
     * originY place the grid around the centre (88, 110) of the 176×220 screen.
     */
    byte tileHalfHeight;
    byte tileWidth;
    byte tileHeight;
    byte originX;
    byte originY;
    /**
     * Size of the current grid. loadLevel copies these values into Actor's static fields so that
     * both classes index cellGrid the same way.
     */
    private byte mapWidth;
    public byte mapHeight;
    public byte mapDepth;
    /**
     * True while loadLevel should turn the first placed kind-8 record into the player. It is
     * cleared once the player is placed, and before a map entered through a kind-7 record, which
     * places the player itself.
     */
    boolean spawnPending;
    /**
     * update does nothing while this is 0. initLevel sets it to 1, and it drops back to 0 when a
     * unit's attack makes the player's changeHealth fail.
     */
    public int ready;
    /**
     * Twenty strings that loadSplash fills with decimal numbers and paint then rewrites through
     * decodeString, one per splash frame. Entries 2, 17 and 18 feed the hash checks in
     * toggleTrigger, triggerCell, isOccupied and drawCell.
     */
    static String[] keyStrings = new String[20];
    /**
     * Encrypted block that decryptData reads once; loadSplash then drops the reference.
     * decryptData only accepts it when it is at least 36 bytes long and byte 0 equals keyByte.
     */
    private static byte[] splashData = {
        2, 119, 75, -23, -30, -116, -1, -15, 103, -34, -55, -31, -104, 114, -119, -102,
        -32, 12, 122, -125, -127, -125, 84, 95, 97, 44, -50, -102, -92, 78, 1, 1,
        91, 3, 67, 48, 107, -48, -80, 70, -37, -65, -3, 34, 115, -118, 75, 50,
        -38, -62, 40, -127, -69, -91, 12, 51, 116, 116, -27, -55, -29, -19, -45, -16,
        -73, -46, 75, -53, -11, -96, 112, 115, 18, -112, 21, 84, 66, -104, 117, 66,
        10, 65, -44, -128, -64, -7, 34, 23, 37, 85, -85, 124, 12, -6, 35, -63,
        -29, -5, -33, 21, -27, -77, 54, -61, 86, -85, -84, 23, 113, -62, -33, -124,
        33, -79, -122, -15, 50, -69, -79, -20, -50, -106, 80, -90, -16, -34, 123, -42,
        -13, 41, -119, -93, 96, -47, 104, 85, 29, 61, 10, 84, -84, 43, 31, 70,
        -35, 48, 19, -124, 13, 8, -84, 124, -110, -6, -114, -21, 18, 84, -81, -66,
        100, -20, 79, -103, 67, -28, 26, 90, -24, 51, 74, 109, -3, -110, -21, -87,
        39, -6, -94, 66, 58, -128, -80, -14, 12, 61, -74, 28, 24, 112, 24, 50,
        -100, -5, -2, 122, 109, -104, 51, 45, 11, -30, 90, -55, 117, -3, -69, 78,
        -50, -83, 80, -122, 80, 123, 43, 94, -19, 115, -107, -53, 92, -18, 44, -112,
        -61, -120, 56, 22, -109, 70, -63, -95, -71, -119, -114, -113, -43, 9, -46, 30,
        -30, -83, 65, 35, 28, 6, -47, 41, 74, -61, 9, -39, 23, -73, -36, -114,
        80, -83, -121, 29, 69, -44, -116, -95, 59, -70, 27, -74, -5, 81, -100, 119,
        114, -64, -6, 125, 82, 75, -118, 112, 93, 72, -16, -41, 119, -82, 27, 56,
        86, -87, -23, 75, 57, -87, 0, 108, -38, 48, -124, 26, 102, -106, -69, 107,
        -98, -3, -124, -51, -104, 70, 79, -67, 95, -66, 66, -59, 15, -86, 61, -35,
        107, -66, -120, -71, -95, 7, 84, -36, 116, 36, -116, 107, -54, 85, 80, -74,
        -11, 18, 104, -104, -42, 23, -69, -44, 86, -46, -60, 97, 84, 117, -52, 1,
        51, -87, -115, -91, -75, 37, 32, -66, -55, 60, 71, -84, 1, -115, -26, 103,
        76, 99, 61, -103, -103, 82, 74, -22, 115, -23, -60, -78, 121, -13, -17, -30,
        76, -36, -42, -55, -41, 115, -71, 34, 55, -56, -16, -101, -53, 36, -106, -22,
        7, -77, 29, -4, 91, 35, -32, -9, -124, 52, -121, -25, -42, 103, 77, 7,
        99, 53, -23, 68, -40, 45, 75, 105, 112, 106, -65, 27, -56, -105, 25, 54,
        60, 32, 5, -77, 107, 63, -96, -26, 14, -95, -127, -3, -31, 19, 4, 9,
        -120, -100, -71, -57, 100, 117, 5, 79, 19, -105, -58, 108, -94, -38, 66, -59,
        57, 41, -63, 119, -84, 57, -10, -23, 34, 121, -32, -24, -5, -33, 12, 97,
        -29, -30, -16, -4, -62, -19, -82, -86, 15, -61, -38, 34, -72, 90, -32, -83,
        113, 71, 18, 89, -76, -79, 27, -116, 104, -83, 41, -78, -81, -121, 21, -102,
        51, 107, 94, -58, -39, 58, -122
    };
    /**
     * Next keyStrings entry that paint will decode; it stops at 20.
     */
    private int stringIndex = 0;
    /**
     * Target length in milliseconds of one splash frame. run also adds it to elapsed for every
     * frame shown.
     */
    private int frameDelay;
    /**
     * The splash lasts until elapsed reaches this value. With frameDelay 64 that is 2048 / 64 = 32
     * shown frames, more than the 20 that paint needs to decode every keyStrings entry.
     */
    private long splashDuration;
    /**
     * Splash time counted in whole frameDelay steps, not read from the clock. Every hash check
     * subtracts its final value, so the checks depend on frameDelay and splashDuration leaving it
     * at the value they expect.
     */
    static long elapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Value that byte 0 of splashData must have for decryptData to continue.
     */
    private byte keyByte = 2;
    /**
     * Permutation of the stream cipher. initCipher sets it up, and crypt advances it along with
     * cipherI and cipherJ.
     */
    private final byte[] cipherState = new byte[256];
    private int cipherI;
    private int cipherJ;
    /**
     * Running SHA-1 state: five chaining words, the bits already processed in whole blocks, the
     * count of bytes waiting in hashBuffer, and the 80-word schedule. finishHash releases both
     * buffers, so resetSha1 must run before each new digest.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long hashBits;
    private int hashLength;
    private byte[] hashBuffer;
    private int[] hashWords;
    /**
     * 0 during the splash. run increments it afterwards, which makes getResource and now return
     * real values and stops paint from drawing.
     */
    private static int startupStage = 0;
    /**
     * Expected results of the hash checks: toggleCheck for keyStrings[2] in toggleTrigger,
     * triggerCheck for keyStrings[17] in triggerCell, and drawCheck for keyStrings[18] in
     * isOccupied and drawCell.
     */
    private static int toggleCheck = 19546;
    private static long triggerCheck = -1249893607;
    static int drawCheck = 2041371898;

    /**
     * Prepares only the fixed-size buffers; warpTiles has 10 entries, matching the cap in
     * loadLevel. The map, sprites and actors come later from initLevel and loadLevel. update waits
     * on ready, but render has no such guard and must not run before a level exists.
     */
    public IsoCanvas(IsoRPG game)
    {
        this.yOffset = 0;
        this.frameCounter = 0L;
        this.warpTiles = new short[10];
        this.random = new Random();
        this.scriptData = new byte[200];
        this.scriptIndex = new byte[200];
        this.game = game;
        this.level = 0;
        this.experience = 0L;
    }

    /**
     * Runs one game tick. It turns the pending key in game.keyCode into a player action, then,
     * unless paused or in phases 0 to 2, steps every unit through its behaviour and state and
     * advances the timed triggers. game.busy is true during the tick. Every exit after that point
     * resets keyCode to 65535, the value this code treats as no key, and clears busy again.
     */
    public final void update()
    {
        if (this.ready == 0)
        {
            return;
        }

        if (this.game.screen == null)
        {
            return;
        }

        if (!this.game.screen.active)
        {
            return;
        }

        // The key is read once. Each early return below clears keyCode and busy so that the same
        // key is never handled twice.
        int key = this.game.keyCode;
        this.game.busy = true;

        if (key != 65535)
        {
            switch (this.game.state)
            {
                // Only game state 13 reacts to keys here. Key code -7 leaves for state 14 with
                // timer 1 in every phase.
                case 13:
                    if (key == -7)
                    {
                        this.game.timer = 1;
                        this.game.screen.active = false;
                        this.game.setState(14);
                        this.game.keyCode = 65535;
                        this.game.busy = false;
                        return;
                    }

                    switch (this.game.subState)
                    {
                        case 0:
                        case 1:
                            // skipNextKey swallows exactly one key in phases 0 and 1.
                            if (this.game.skipNextKey)
                            {
                                this.game.skipNextKey = false;
                                this.game.keyCode = 65535;
                                this.game.busy = false;
                                return;
                            }

                            // In phases 0 and 1 the codes -1 to -4 are ignored. Any other key
                            // either clears the pause or, when not paused, calls showScreen(2).
                            switch (key)
                            {
                                case -1:
                                case -2:
                                case -3:
                                case -4:
                                    break;
                                default:
                                    if (this.paused)
                                    {
                                        this.paused = false;
                                    }
                                    else
                                    {
                                        this.game.showScreen(2);
                                    }
                            }
                            break;
                        case 3:
                            // In phase 3, a key other than KEY_NUM0 only clears an active pause
                            // and is consumed. KEY_NUM0 falls through so that it can toggle the
                            // pause below.
                            switch (key)
                            {
                                case KEY_NUM0:
                                    break;
                                default:
                                    if (this.paused)
                                    {
                                        this.game.keyCode = 65535;
                                        this.game.busy = false;
                                        this.paused = false;
                                        return;
                                    }
                            }

                            // While a map is loading, every key is dropped.
                            if (this.loadingText != null)
                            {
                                this.game.keyCode = 65535;
                                this.game.busy = false;
                                return;
                            }

                            // Every action needs the player idle (state 0), and moves also need
                            // canAct to accept the target. 5, -5 and -6 start action state 1. 6/-4
                            // and 4/-3 turn with 9 and 10. 2/-1 and 8/-2 move forward and back
                            // (states 7 and 8), 9 and 7 step sideways (states 9 and 10), and 0
                            // toggles the pause.
                            switch (key)
                            {
                                case -6:
                                case -5:
                                case KEY_NUM5:
                                    if (this.actors[0].state[0] == 0)
                                    {
                                        this.actors[0].setState(1, 0);
                                    }

                                    break;
                                case -4:
                                case KEY_NUM6:
                                    if (this.actors[0].state[0] == 0)
                                    {
                                        this.actors[0].turn(9);
                                    }

                                    break;
                                case -3:
                                case KEY_NUM4:
                                    if (this.actors[0].state[0] == 0)
                                    {
                                        this.actors[0].turn(10);
                                    }

                                    break;
                                case -2:
                                case KEY_NUM8:
                                    // canAct calls performAction, which for the player can already
                                    // move it through a kind-7 record. The step state is set only
                                    // when the result is -1.
                                    if (this.actors[0].state[0] == 0 && this.canAct(0, 8, 0))
                                    {
                                        this.actors[0].setState(8, 0);
                                    }

                                    break;
                                case -1:
                                case KEY_NUM2:
                                    if (this.actors[0].state[0] == 0 && this.canAct(0, 7, 0))
                                    {
                                        this.actors[0].setState(7, 0);
                                    }

                                    break;
                                case KEY_NUM0:
                                    this.paused = !this.paused;
                                    break;
                                case KEY_NUM7:
                                    if (this.actors[0].state[0] == 0 && this.canAct(0, 10, 0))
                                    {
                                        this.actors[0].setState(10, 0);
                                    }

                                    break;
                                case KEY_NUM9:
                                    if (this.actors[0].state[0] == 0 && this.canAct(0, 9, 0))
                                    {
                                        this.actors[0].setState(9, 0);
                                    }

                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // Units and triggers advance only when not paused and when the phase is outside 0 to 2.
        if (!this.paused)
        {
            switch (this.game.subState)
            {
                case 0:
                case 1:
                case 2:
                    break;
                default:
                    // Every unit of each group is handled in order: first its state record
                    // bookkeeping, then its behaviour choice, then its current state. When the
                    // player dies, the rest of that group's units are skipped for this tick.
                    for (int i = 0; i < this.actors.length; i++)
                    {
                        if (this.actors[i] != null)
                        {
                            boolean alive = true;
                            Actor actor = this.actors[i];
                            units:
                            for (int unit = 0; unit < actor.count; unit++)
                            {
                                int x = actor.x[unit];
                                byte y = actor.y[unit];
                                int z = actor.z[unit];

                                // dead and inactive units are skipped
                                if (actor.state[unit] == -1 || actor.state[unit] == -2)
                                {
                                    continue;
                                }

                                int stateOffset;
                                // A unit with a behaviour uses the state record of the tile in its
                                // own cell. An off record skips the unit, the cooldown at +19
                                // counts down, and a stun at +18 counts down in place of acting.
                                // The player, with behaviour -1, only counts down the cooldown at
                                // playerStateOffset + 19.
                                if (actor.behaviour[unit] != -1)
                                {
                                    // Rebuilds the 16-bit state index from bytes 9 (high) and 8
                                    // (low) of the tile record. (b + 256) % 256 turns a signed
                                    // byte into 0 to 255, so bytes -1 and 2 give 255·256 + 2 =
                                    // 65282.
                                    int record = (Actor.canvas.tileData[Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (Actor.canvas.tileData[Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] * 10 + 8] + 256) % 256;
                                    stateOffset = Actor.canvas.stateOffsets[record];
                                    if (Actor.canvas.entityStates[stateOffset + 2] == 1)
                                    {
                                        continue;
                                    }

                                    if (Actor.canvas.entityStates[stateOffset + 19] > 0)
                                    {
                                        Actor.canvas.entityStates[stateOffset + 19]--;
                                    }

                                    // a stunned unit skips its turn
                                    if (Actor.canvas.entityStates[stateOffset + 18] > 0)
                                    {
                                        Actor.canvas.entityStates[stateOffset + 18]--;
                                        continue;
                                    }
                                }
                                else
                                {
                                    stateOffset = Actor.canvas.playerStateOffset;
                                    if (Actor.canvas.entityStates[stateOffset + 19] > 0)
                                    {
                                        Actor.canvas.entityStates[stateOffset + 19]--;
                                    }
                                }

                                // Behaviour 0 closes in on the player and strikes when one cell
                                // away along an axis. Behaviours 1 and 2 move away along the
                                // larger offset, and 4 only wanders. Any other value, including
                                // the player's -1, chooses nothing here.
                                switch (actor.behaviour[unit])
                                {
                                    case 0:
                                        if (actor.state[unit] == 0)
                                        {
                                            // Chasing and fleeing only work on the player's own
                                            // layer; a unit on another y wanders instead.
                                            int dy = actor.y[unit] - Actor.canvas.actors[0].y[0];
                                            if (dy != 0)
                                            {
                                                actor.wander(unit);
                                                break;
                                            }

                                            int dx = actor.x[unit] - Actor.canvas.actors[0].x[0];
                                            int dz = actor.z[unit] - Actor.canvas.actors[0].z[0];
                                            // A positive sign means the unit has the larger
                                            // coordinate on that axis. Direction 3 (x-1) and
                                            // direction 0 (z-1) then lead towards the player, as
                                            // the state-1 mapping below shows.
                                            int signX = dx < 0 ? -1 : dx > 0 ? 1 : 0;
                                            int distX = dx < 0 ? -dx : dx;
                                            int signZ = dz < 0 ? -1 : dz > 0 ? 1 : 0;
                                            int distZ = dz < 0 ? -dz : dz;
                                            byte facing = actor.direction[unit];
                                            boolean moved = false;

                                            // On the same z line, a distance of 1 in x means a
                                            // strike. Otherwise the unit tries to step along x
                                            // towards the player and falls back to a random
                                            // perpendicular direction when blocked.
                                            if (signZ == 0)
                                            {
                                                if (distX == 1)
                                                {
                                                    facing = signX > 0 ? (byte) 3 : (byte) 1;

                                                    // The cooldown at +19 gates strikes, and each strike
                                                    // reloads it from +11. With +11 = 6, the per-tick
                                                    // countdown above brings it back to 0 six ticks
                                                    // later, and the unit strikes again on that tick.
                                                    if (Actor.canvas.entityStates[stateOffset + 19] == 0)
                                                    {
                                                        Actor.canvas.entityStates[stateOffset + 19] = Actor.canvas.entityStates[stateOffset + 11];
                                                        int damage = actor.attack(actor, unit, Actor.canvas.actors[0], 0);

                                                        // A false result from changeHealth is treated as the
                                                        // player's death. alive is cleared and the group's
                                                        // loop ends, after which ready drops to 0 and update
                                                        // stops working.
                                                        if (!Actor.canvas.actors[0].changeHealth(0, -damage))
                                                        {
                                                            alive = false;
                                                            break units;
                                                        }

                                                        if (damage > 0)
                                                        {
                                                            // hitTimer is set to 3 only when hitTimer % 4 is 0,
                                                            // so a hit does not restart a value that is still
                                                            // running.
                                                            if (Actor.canvas.actors[0].hitTimer[0] % 4 == 0)
                                                            {
                                                                Actor.canvas.actors[0].hitTimer[0] = 3;
                                                            }

                                                            Actor.canvas.game.playSound(128);

                                                            if (IsoRPG.options[1])
                                                            {
                                                                // Vibration only happens when option 1 is set.
                                                                // Display.vibrate takes milliseconds.
                                                                Display.getDisplay(Actor.canvas.game).vibrate(700);
                                                            }
                                                        }

                                                        // The striking unit enters action state 1 so that
                                                        // its state is processed below.
                                                        if (actor.state[unit] != 1)
                                                        {
                                                            actor.setState(1, unit);
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    actor.setDirection(signX > 0 ? 3 : 1, unit);

                                                    if (Actor.canvas.canAct(1, 7, unit))
                                                    {
                                                        moved = true;
                                                    }
                                                    else
                                                    {
                                                        // When the straight step is blocked, a coin picks
                                                        // one of the two perpendicular directions, and
                                                        // canAct tests it.
                                                        actor.setDirection((Actor.canvas.random.nextInt() & 1) == 0 ? 2 : 0, unit);

                                                        if (Actor.canvas.canAct(1, 7, unit))
                                                        {
                                                            moved = true;
                                                        }
                                                    }
                                                }
                                            }
                                            else if (signX == 0)
                                            {
                                                if (distZ == 1)
                                                {
                                                    facing = signZ > 0 ? (byte) 0 : (byte) 2;

                                                    if (Actor.canvas.entityStates[stateOffset + 19] == 0)
                                                    {
                                                        Actor.canvas.entityStates[stateOffset + 19] = Actor.canvas.entityStates[stateOffset + 11];
                                                        int damage = actor.attack(actor, unit, Actor.canvas.actors[0], 0);

                                                        if (!Actor.canvas.actors[0].changeHealth(0, -damage))
                                                        {
                                                            alive = false;
                                                            break units;
                                                        }

                                                        if (damage > 0)
                                                        {
                                                            if (Actor.canvas.actors[0].hitTimer[0] % 4 == 0)
                                                            {
                                                                Actor.canvas.actors[0].hitTimer[0] = 3;
                                                            }

                                                            Actor.canvas.game.playSound(128);

                                                            if (IsoRPG.options[1])
                                                            {
                                                                Display.getDisplay(Actor.canvas.game).vibrate(700);
                                                            }
                                                        }

                                                        if (actor.state[unit] != 1)
                                                        {
                                                            actor.setState(1, unit);
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    actor.setDirection(signZ > 0 ? 0 : 2, unit);

                                                    if (Actor.canvas.canAct(1, 7, unit))
                                                    {
                                                        moved = true;
                                                    }
                                                    else
                                                    {
                                                        actor.setDirection((Actor.canvas.random.nextInt() & 1) == 0 ? 1 : 3, unit);

                                                        if (Actor.canvas.canAct(1, 7, unit))
                                                        {
                                                            moved = true;
                                                        }
                                                    }
                                                }
                                            }
                                            else if ((Actor.canvas.random.nextInt() & 1) == 0)
                                            {
                                                // Off both axis lines, a coin decides whether the z
                                                // step or the x step is tried first. Each try turns
                                                // the unit and asks canAct for a forward move.
                                                actor.setDirection(signZ > 0 ? 0 : 2, unit);

                                                if (Actor.canvas.canAct(1, 7, unit))
                                                {
                                                    moved = true;
                                                }
                                                else
                                                {
                                                    actor.setDirection(signX > 0 ? 3 : 1, unit);

                                                    if (Actor.canvas.canAct(1, 7, unit))
                                                    {
                                                        moved = true;
                                                    }
                                                }

                                                if (!moved)
                                                {
                                                    actor.setDirection(signX > 0 ? 3 : 1, unit);

                                                    if (Actor.canvas.canAct(1, 7, unit))
                                                    {
                                                        moved = true;
                                                    }
                                                    else
                                                    {
                                                        actor.setDirection(signZ > 0 ? 0 : 2, unit);

                                                        if (Actor.canvas.canAct(1, 7, unit))
                                                        {
                                                            moved = true;
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                actor.setDirection(signX > 0 ? 3 : 1, unit);

                                                if (Actor.canvas.canAct(1, 7, unit))
                                                {
                                                    moved = true;
                                                }
                                                else
                                                {
                                                    actor.setDirection(signZ > 0 ? 0 : 2, unit);

                                                    if (Actor.canvas.canAct(1, 7, unit))
                                                    {
                                                        moved = true;
                                                    }
                                                }

                                                if (!moved)
                                                {
                                                    actor.setDirection(signZ > 0 ? 0 : 2, unit);

                                                    if (Actor.canvas.canAct(1, 7, unit))
                                                    {
                                                        moved = true;
                                                    }
                                                    else
                                                    {
                                                        actor.setDirection(signX > 0 ? 3 : 1, unit);

                                                        if (Actor.canvas.canAct(1, 7, unit))
                                                        {
                                                            moved = true;
                                                        }
                                                    }
                                                }
                                            }

                                            // A successful test starts step state 7 in the
                                            // direction just set. Otherwise the unit turns back to
                                            // facing, which after a strike is the direction of the
                                            // player.
                                            if (moved)
                                            {
                                                actor.setState(7, unit);
                                                break;
                                            }

                                            actor.setDirection(facing, unit);
                                        }

                                        break;
                                    case 1:
                                    case 2:
                                        if (actor.state[unit] == 0)
                                        {
                                            int dy = actor.y[unit] - Actor.canvas.actors[0].y[0];
                                            if (dy != 0)
                                            {
                                                actor.wander(unit);
                                                break;
                                            }

                                            int dx = actor.x[unit] - Actor.canvas.actors[0].x[0];
                                            int dz = actor.z[unit] - Actor.canvas.actors[0].z[0];
                                            int signX = dx < 0 ? -1 : dx > 0 ? 1 : 0;
                                            int distX = dx < 0 ? -dx : dx;
                                            int signZ = dz < 0 ? -1 : dz > 0 ? 1 : 0;
                                            int distZ = dz < 0 ? -dz : dz;
                                            byte facing = actor.direction[unit];
                                            boolean moved = false;

                                            // Behaviours 1 and 2 move away from the player:
                                            // direction 1 (x+1) or 2 (z+1) is chosen when the
                                            // unit's coordinate is larger. With dx = 3 and dz =
                                            // -1, the order tried is x+1, then z-1, then z+1.
                                            if (distX > distZ)
                                            {
                                                int first;
                                                // A zero sign means equal coordinates on that axis,
                                                // so a coin picks either side.
                                                if (signX == 0)
                                                {
                                                    first = (Actor.canvas.random.nextInt() & 1) == 0 ? 1 : 3;
                                                }
                                                else
                                                {
                                                    first = signX > 0 ? 1 : 3;
                                                }
                                                actor.setDirection(first, unit);

                                                if (Actor.canvas.canAct(1, 7, unit))
                                                {
                                                    moved = true;
                                                }
                                                else
                                                {
                                                    int second;
                                                    if (signZ == 0)
                                                    {
                                                        second = (Actor.canvas.random.nextInt() & 1) == 0 ? 2 : 0;
                                                    }
                                                    else
                                                    {
                                                        second = signZ > 0 ? 2 : 0;
                                                    }
                                                    actor.setDirection(second, unit);

                                                    if (Actor.canvas.canAct(1, 7, unit))
                                                    {
                                                        moved = true;
                                                    }
                                                    else
                                                    {
                                                        int third;
                                                        if (signZ == 0)
                                                        {
                                                            third = (Actor.canvas.random.nextInt() & 1) == 0 ? 2 : 0;
                                                        }
                                                        else
                                                        {
                                                            third = signZ < 0 ? 2 : 0;
                                                        }
                                                        actor.setDirection(third, unit);

                                                        if (Actor.canvas.canAct(1, 7, unit))
                                                        {
                                                            moved = true;
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                int first;
                                                if (signZ == 0)
                                                {
                                                    first = (Actor.canvas.random.nextInt() & 1) == 0 ? 2 : 0;
                                                }
                                                else
                                                {
                                                    first = signZ > 0 ? 2 : 0;
                                                }
                                                actor.setDirection(first, unit);

                                                if (Actor.canvas.canAct(1, 7, unit))
                                                {
                                                    moved = true;
                                                }
                                                else
                                                {
                                                    int second;
                                                    if (signX == 0)
                                                    {
                                                        second = (Actor.canvas.random.nextInt() & 1) == 0 ? 1 : 3;
                                                    }
                                                    else
                                                    {
                                                        second = signX > 0 ? 1 : 3;
                                                    }
                                                    actor.setDirection(second, unit);

                                                    if (Actor.canvas.canAct(1, 7, unit))
                                                    {
                                                        moved = true;
                                                    }
                                                    else
                                                    {
                                                        int third;
                                                        if (signX == 0)
                                                        {
                                                            third = (Actor.canvas.random.nextInt() & 1) == 0 ? 1 : 3;
                                                        }
                                                        else
                                                        {
                                                            third = signX < 0 ? 1 : 3;
                                                        }
                                                        actor.setDirection(third, unit);

                                                        if (Actor.canvas.canAct(1, 7, unit))
                                                        {
                                                            moved = true;
                                                        }
                                                    }
                                                }
                                            }

                                            if (moved)
                                            {
                                                actor.setState(7, unit);
                                                break;
                                            }

                                            actor.setDirection(facing, unit);
                                        }

                                        break;
                                    case 4:
                                        if (actor.state[unit] == 0)
                                        {
                                            actor.wander(unit);
                                        }

                                        break;
                                    default:
                                        break;
                                }

                                // The current state acts next. State 1 acts on the cell in front,
                                // states 7 to 10 are steps in progress, and all other states do
                                // nothing here.
                                switch (actor.state[unit])
                                {
                                    case 1:
                                        // Direction mapping shared with performAction and
                                        // isOccupied: 0 is z-1, 1 is x+1, 2 is z+1 and 3 is x-1.
                                        switch (actor.direction[unit])
                                        {
                                            case 0:
                                                z--;
                                                break;
                                            case 1:
                                                x++;
                                                break;
                                            case 2:
                                                z++;
                                                break;
                                            case 3:
                                                x--;
                                                break;
                                            default:
                                                break;
                                        }

                                        // A target outside the map in x or z goes to the plain
                                        // advance call at the end. y is the unit's own layer, so
                                        // it stays in range.
                                        if (x >= 0 && x < Actor.mapWidth && z >= 0 && z < Actor.mapDepth)
                                        {
                                            // An empty target only calls advance, with sound 32
                                            // while the unit's state stays nonzero.
                                            if (Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] == -1)
                                            {
                                                actor.advance(unit);
                                                if (actor.state[unit] != 0)
                                                {
                                                    Actor.canvas.game.playSound(32);
                                                }
                                                break;
                                            }

                                            // Kind 8 marks a cell held by a unit. An enemy in
                                            // state 1 only advances here, because behaviour 0
                                            // deals its damage directly.
                                            if ((Actor.canvas.tileData[Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] * 10 + 3] & 0x7f) == 8)
                                            {
                                                if (actor.behaviour[unit] != -1)
                                                {
                                                    actor.advance(unit);
                                                    break;
                                                }

                                                actor.advance(unit);

                                                // While the player's state stays nonzero, the live
                                                // enemy on the target cell takes damage from attack.
                                                // A failed changeHealth runs the cell's script, sets
                                                // hitTimer to 3 and state to -1, and adds +3, +5, +6
                                                // and +8 of its record plus the level to experience.
                                                // A surviving enemy that took damage is stunned for
                                                // +10 ticks.
                                                if (actor.state[unit] != 0)
                                                {
                                                    int record = (Actor.canvas.tileData[Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (Actor.canvas.tileData[Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] * 10 + 8] + 256) % 256;
                                                    short target = Actor.canvas.stateOffsets[record];

                                                    if (Actor.canvas.entityStates[target + 2] != 1)
                                                    {
                                                        for (int k = 0; k < Actor.canvas.actors[1].count; k++)
                                                        {
                                                            if (Actor.canvas.actors[1].x[k] == x && Actor.canvas.actors[1].y[k] == y && Actor.canvas.actors[1].z[k] == z && Actor.canvas.actors[1].state[k] != -1)
                                                            {
                                                                int damage = actor.attack(actor, 0, Actor.canvas.actors[1], k);

                                                                if (!Actor.canvas.actors[1].changeHealth(k, -damage))
                                                                {
                                                                    Actor.canvas.useCell(x, y, z);
                                                                    Actor.canvas.actors[1].resetAnimation(k);
                                                                    Actor.canvas.actors[1].hitTimer[k] = 3;
                                                                    Actor.canvas.actors[1].state[k] = -1;
                                                                    Actor.canvas.experience += (long) (Actor.canvas.entityStates[target + 3] + Actor.canvas.entityStates[target + 5] + Actor.canvas.entityStates[target + 6] + Actor.canvas.entityStates[target + 8] + Actor.canvas.level);

                                                                    // A single kill raises the level by at most one
                                                                    // step. At level 1, experience going from 180 to 205
                                                                    // passes the threshold of 200, so the level becomes
                                                                    // 2 and the icon flashes for 20 frames.
                                                                    if (Actor.canvas.experience >= 100 + 100 * Actor.canvas.level * Actor.canvas.level * Actor.canvas.level && Actor.canvas.level < 5)
                                                                    {
                                                                        Actor.canvas.level++;
                                                                        Actor.canvas.messageTimer = 20;
                                                                    }

                                                                    Actor.canvas.game.playSound(64);
                                                                    break;
                                                                }

                                                                if (damage > 0)
                                                                {
                                                                    Actor.canvas.entityStates[target + 18] = Actor.canvas.entityStates[target + 10];

                                                                    if (Actor.canvas.actors[1].hitTimer[k] % 4 == 0)
                                                                    {
                                                                        Actor.canvas.actors[1].hitTimer[k] = 3;
                                                                    }

                                                                    Actor.canvas.game.playSound(64);
                                                                    break;
                                                                }

                                                                Actor.canvas.game.playSound(32);
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }

                                                    Actor.canvas.game.playSound(32);
                                                    break;
                                                }

                                                // Once advance has returned the player to state 0,
                                                // the player's cooldown is reloaded from +11 if it
                                                // had run out.
                                                if (Actor.canvas.entityStates[Actor.canvas.playerStateOffset + 19] == 0)
                                                {
                                                    Actor.canvas.entityStates[Actor.canvas.playerStateOffset + 19] = Actor.canvas.entityStates[Actor.canvas.playerStateOffset + 11];
                                                }
                                                break;
                                            }

                                            // Any other occupied target is an object. If its
                                            // record is off, the action passes through it;
                                            // otherwise the unit returns to state 0 and the object
                                            // reacts according to its kind.
                                            int record = (Actor.canvas.tileData[Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (Actor.canvas.tileData[Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] * 10 + 8] + 256) % 256;
                                            short target = Actor.canvas.stateOffsets[record];

                                            if (Actor.canvas.entityStates[target + 2] == 1)
                                            {
                                                actor.advance(unit);
                                                if (actor.state[unit] != 0)
                                                {
                                                    Actor.canvas.game.playSound(32);
                                                }
                                                break;
                                            }

                                            actor.setState(0, unit);
                                            switch (Actor.canvas.tileData[Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] * 10 + 3] & 0x7f)
                                            {
                                                // Kind 1 is used up: its record switches off and its
                                                // script runs in mode 0.
                                                case 1:
                                                    Actor.canvas.entityStates[target + 2] = 1;
                                                    Actor.canvas.useCell(x, y, z);
                                                    break;
                                                // Kind 2 builds a level number from +3 (low) and +4
                                                // (high), so bytes 3 and 1 give 259, then shows
                                                // screen 0 and runs its script. A nonzero +5
                                                // switches it off, so it works only once.
                                                case 2:
                                                    Actor.canvas.textId = (Actor.canvas.entityStates[target + 3] + 256) % 256 + 256 * ((Actor.canvas.entityStates[target + 4] + 256) % 256);
                                                    Actor.canvas.game.showScreen(0);
                                                    Actor.canvas.useCell(x, y, z);
                                                    if (Actor.canvas.entityStates[target + 5] != 0)
                                                    {
                                                        Actor.canvas.entityStates[target + 2] = 1;
                                                    }

                                                    break;
                                                case 3:
                                                    actor.activateTile(x, y, z, 0);
                                                    break;
                                                // Kind 5 runs its script, then +3/+4 names a tile
                                                // record that replaces it in this cell; 65535 (bytes
                                                // -1, -1) means nothing, and the record just
                                                // switches off. The new record's flag becomes -1,
                                                // which loadLevel reads as already spawned. If its
                                                // kind is 8, the first unused enemy slot (state -2)
                                                // among three takes its place.
                                                case 5:
                                                {
                                                    Actor.canvas.useCell(x, y, z);
                                                    int spawn;
                                                    if ((spawn = (Actor.canvas.entityStates[target + 3] + 256) % 256 + 256 * ((Actor.canvas.entityStates[target + 4] + 256) % 256)) == 65535)
                                                    {
                                                        Actor.canvas.entityStates[target + 2] = 1;
                                                        break;
                                                    }

                                                    Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] = (byte) spawn;
                                                    int spawnRecord = (Actor.canvas.tileData[spawn * 10 + 9] + 256) % 256 << 8 | (Actor.canvas.tileData[spawn * 10 + 8] + 256) % 256;
                                                    short spawnState = Actor.canvas.stateOffsets[spawnRecord];
                                                    Actor.canvas.entityStates[spawnState + 2] = -1;
                                                    switch (Actor.canvas.tileData[spawn * 10 + 3] & 0x7f)
                                                    {
                                                        case 8:
                                                            for (int k = 0; k < 3; k++)
                                                            {
                                                                if (Actor.canvas.actors[1].state[k] == -2)
                                                                {
                                                                    Actor.canvas.actors[1].setPosition(x, y, z, k);
                                                                    Actor.canvas.actors[1].behaviour[k] = 4;
                                                                    Actor.canvas.actors[1].setDirection(Actor.canvas.entityStates[spawnState + 17], k);
                                                                    Actor.canvas.actors[1].resetAnimation(k);
                                                                    Actor.canvas.actors[1].state[k] = 0;
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // Kind 9 switches off, runs its script and plays
                                                // sound 2. It adds the record's +7 to the player's
                                                // health, then raises the player's +9, +8, +7 and +6
                                                // by the record's +6, +5, +4 and +3.
                                                case 9:
                                                    Actor.canvas.entityStates[target + 2] = 1;
                                                    Actor.canvas.useCell(x, y, z);
                                                    Actor.canvas.game.playSound(2);
                                                    Actor.canvas.actors[0].changeHealth(0, Actor.canvas.entityStates[target + 7]);
                                                    Actor.raiseStat(Actor.canvas.playerStateOffset + 9, Actor.canvas.entityStates[target + 6]);
                                                    Actor.raiseStat(Actor.canvas.playerStateOffset + 8, Actor.canvas.entityStates[target + 5]);
                                                    Actor.raiseStat(Actor.canvas.playerStateOffset + 7, Actor.canvas.entityStates[target + 4]);
                                                    Actor.raiseStat(Actor.canvas.playerStateOffset + 6, Actor.canvas.entityStates[target + 3]);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            break;
                                        }

                                        // Reached only when the target lies outside the grid.
                                        actor.advance(unit);

                                        if (actor.state[unit] != 0)
                                        {
                                            Actor.canvas.game.playSound(32);
                                        }

                                        break;
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    {
                                        // During a step, offsetX and offsetY count down towards 0.
                                        // Their signs give the screen direction, 5 pixels across
                                        // and 2 pixels down per tick.
                                        int stepX = actor.offsetX[unit] < 0 ? -1 : actor.offsetX[unit] > 0 ? 1 : 0;
                                        int stepY = actor.offsetY[unit] < 0 ? -1 : actor.offsetY[unit] > 0 ? 1 : 0;
                                        int spriteIndex = unit;

                                        // the player in monster form is drawn from slot 2 of its sprite
                                        if (Actor.canvas.bossMode && actor.behaviour[spriteIndex] == -1)
                                        {
                                            spriteIndex = 2;
                                        }

                                        SpriteSheet sprite = actor.sprite;
                                        // The sprite shift grows by the same 5 and 2 that the
                                        // remaining offset loses, so the picture slides between
                                        // cells while the unit's cell stays the same.
                                        sprite.offsetX[spriteIndex] += stepX * 5;
                                        sprite.offsetY[spriteIndex] += stepY << 1;
                                        Actor.canvas.yOffset = -20;
                                        actor.advance(unit);

                                        // When one more step would empty both offsets, the unit
                                        // changes cell: x + sign(stepX + stepY), z - sign(stepX -
                                        // stepY). So (1, 1) gives x+1, (-1, 1) gives z+1, (-1, -1)
                                        // gives x-1 and (1, -1) gives z-1.
                                        if (actor.offsetX[unit] - stepX * 5 == 0 && actor.offsetY[unit] - (stepY << 1) == 0)
                                        {
                                            // The unit's record moves into the target cell and its
                                            // old cell gets back underCell. What the target held
                                            // becomes the new underCell, so tiles beneath units
                                            // survive a move.
                                            byte swapped = Actor.canvas.cellGrid[(x + (stepX + stepY < 0 ? -1 : stepX + stepY > 0 ? 1 : 0)) * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + (z - (stepX - stepY < 0 ? -1 : stepX - stepY > 0 ? 1 : 0))];
                                            Actor.canvas.cellGrid[(x + (stepX + stepY < 0 ? -1 : stepX + stepY > 0 ? 1 : 0)) * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + (z - (stepX - stepY < 0 ? -1 : stepX - stepY > 0 ? 1 : 0))] = Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z];
                                            Actor.canvas.cellGrid[x * Actor.mapHeight * Actor.mapDepth + y * Actor.mapDepth + z] = actor.underCell[unit];
                                            actor.underCell[unit] = swapped;
                                            actor.offsetY[unit] = 0;
                                            actor.offsetX[unit] = 0;
                                            actor.setPosition(x + (stepX + stepY < 0 ? -1 : stepX + stepY > 0 ? 1 : 0), y, z - (stepX - stepY < 0 ? -1 : stepX - stepY > 0 ? 1 : 0), unit);

                                            // After the player arrives, a kind-4 cell directly
                                            // below is passed to activateTile with mode 1.
                                            if (actor.behaviour[unit] == -1 && (Actor.canvas.tileData[Actor.canvas.cellGrid[actor.x[0] * Actor.mapHeight * Actor.mapDepth + (actor.y[0] - 1) * Actor.mapDepth + actor.z[0]] * 10 + 3] & 0x7f) == 4)
                                            {
                                                actor.activateTile(actor.x[0], actor.y[0] - 1, actor.z[0], 1);
                                            }

                                            actor.setState(0, unit);
                                            break;
                                        }

                                        actor.offsetX[unit] -= stepX * 5;
                                        actor.offsetY[unit] -= stepY << 1;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            // With the player dead, ready drops to 0 so later ticks return at
                            // once. busy is cleared here as well.
                            if (!alive)
                            {
                                this.ready = 0;
                                this.game.busy = false;
                            }
                        }
                    }

                    // timed triggers fire whenever their counter reaches the period
                    for (int k = 0; k < this.warpCount; k++)
                    {
                        // Example: a record with period 3 and a counter at 0 counts 1, 2, 3 and
                        // then runs its script in toggle mode and resets, so it fires on every
                        // fourth tick. Off records do not count.
                        int record = (this.tileData[10 * this.warpTiles[k] + 9] + 256) % 256 << 8 | (this.tileData[10 * this.warpTiles[k] + 8] + 256) % 256;
                        short state = this.stateOffsets[record];

                        if (this.entityStates[state + 2] != 1)
                        {
                            if (this.entityStates[state + 3] == this.entityStates[state + 4])
                            {
                                this.entityStates[state + 4] = 0;
                                this.triggerCell(this.warpTiles[k], 2);
                            }
                            else
                            {
                                this.entityStates[state + 4]++;
                            }
                        }
                    }

                    break;
            }
        }

        this.game.keyCode = 65535;
        this.game.busy = false;
        // The counter wraps after 30 × 60 = 1800 ticks.
        this.frameCounter++;

        if (this.frameCounter >= 30 * 60)
        {
            this.frameCounter = 0L;
        }
    }

    /**
     * Creates the enemy group of three units with the image chosen by type, where 0 picks one
     * image and any other value picks the other. The first two slots start unused (state -2)
     * facing direction 1, so loadLevel and kind-5 records can fill them.
     */
    private void loadSprites(int type) throws IOException
    {
        String s;
        int kind;
        switch (type)
        {
            case 0:
                s = "/images/" + "sk";
                kind = 0;
                break;
            default:
                s = "/images/" + "sp";
                kind = 1;
                break;
        }
        // A new group replaces any earlier one, so loadLevel calls this only for the first enemy
        // of a map.
        this.actors[1] = new Actor(this, 3, kind);
        this.actors[1].sprite = new SpriteSheet(Image.createImage(s), 12, 3);

        for (int j = 0; j < 2; j++)
        {
            this.actors[1].behaviour[j] = 4;
            this.actors[1].state[j] = -2;
            this.actors[1].setDirection(1, j);
        }
    }

    /**
     * Reads /map, builds the actors and sprites, derives the projection constants and indexes the
     * state records. With newGame true it also loads map 0 and places the player. Any exception
     * stops the work silently, yet ready is still set to 1 and messageTimer cleared.
     */
    public final void initLevel(boolean newGame)
    {
        try
        {
            InputStream inputstream = openResource(this.getClass(), "/map");
            byte[] header = new byte[1];
            // /map layout: one byte holding the level count, five bytes per level, a little-endian
            // 16-bit state length, then that many state bytes.
            inputstream.read(header, 0, 1);
            this.levelCount = header[0];
            this.levelTable = new byte[5 * this.levelCount];
            inputstream.read(this.levelTable);
            byte[] lengthBytes = new byte[2];
            inputstream.read(lengthBytes, 0, 2);
            // Length bytes 44 and 1 give 1·256 + 44 = 300 state bytes.
            this.stateLength = (lengthBytes[1] + 256) % 256 << 8 | (lengthBytes[0] + 256) % 256;
            this.entityStates = new byte[this.stateLength];
            inputstream.read(this.entityStates, 0, this.stateLength);
            inputstream.close();
            this.actors = new Actor[2];
            // Images survive between calls; only those still missing are loaded.
            if (this.tileSprite == null)
            {
                this.tileSprite = new SpriteSheet(Image.createImage("/images/c"), 42, 1);
            }
            if (this.itemSprite == null)
            {
                this.itemSprite = new SpriteSheet(Image.createImage("/images/d"), 4, 1);
            }
            if (this.sparkSprite == null)
            {
                this.sparkSprite = new SpriteSheet(Image.createImage("/images/s"), 5, 1);
            }
            if (this.skySprite == null)
            {
                this.skySprite = new SpriteSheet(Image.createImage("/images/b"), 3, 1);
            }
            if (this.topHudImage == null)
            {
                this.topHudImage = Image.createImage("/images/l");
            }
            if (this.bottomHudImage == null)
            {
                this.bottomHudImage = Image.createImage("/images/h");
            }
            // With 24×24 frames: tileHalfHeight 12, tileWidth 24, tileHeight 24, originX 88 - 12
            // = 76 and originY 110 - 12 = 98.
            this.tileHalfHeight = (byte) (this.tileSprite.frameHeight / 2);
            this.tileWidth = (byte) this.tileSprite.width;
            this.tileHeight = (byte) this.tileSprite.frameHeight;
            this.originX = (byte) (88 - this.tileHeight / 2);
            this.originY = (byte) (110 - this.tileWidth / 2);
            // bossMode is cleared before the profile test, so a new game with another name returns
            // to the normal image and stats.
            this.bossMode = false;
            int kind = 0;
            String s = "/images/p";
            // cheat names let the player take a monster's form
            if (this.game.profile[2].toLowerCase().compareTo("hgskeleton") == 0 && this.game.profile[3].compareTo("77") == 0)
            {
                s = "/images/sk";
                kind = 0;
                this.bossMode = true;
            }
            else if (this.game.profile[2].toLowerCase().compareTo("hgspider") == 0 && this.game.profile[3].compareTo("77") == 0)
            {
                s = "/images/sp";
                kind = 1;
                this.bossMode = true;
            }
            // The player is one unit, of kind 0 with the default image unless a matching name
            // picked another image and kind.
            this.actors[0] = new Actor(this, 1, kind);
            this.actors[0].sprite = new SpriteSheet(Image.createImage(s), 12, 3);
            this.actors[0].setDirection(1, 0);
            this.paused = false;
            int count = 0;
            // Records are chained by their first byte: a record starting with 4 spans five bytes,
            // so the next one starts five bytes later. The first pass counts the records, and the
            // second pass stores their offsets.
            for (int pos = 0; pos < this.stateLength; pos += this.entityStates[pos] + 1)
            {
                count++;
            }

            this.stateOffsets = new short[count];
            int index = 0;
            int pos = 0;
            this.warpCount = 0;
            for (; pos < this.stateLength; pos += this.entityStates[pos] + 1)
            {
                this.stateOffsets[index] = (short) pos;
                index++;
            }

            // With newGame set, a new game loads map 0 and the first placed kind-8 record becomes
            // the player. Otherwise no map is loaded here.
            if (newGame)
            {
                this.spawnPending = true;
                this.loadLevel(0);
            }
            else
            {
                this.spawnPending = false;
            }
        }
        catch (Exception exception)
        {
        }
        this.ready = 1;
        this.messageTimer = 0;
    }

    /**
     * Loads resource /l<map>, then fills a fresh cell grid by record kind, places the player and
     * enemies, and collects timed triggers. It reads the state records as they stand now. So
     * records switched off earlier, such as used objects, fired kind-5 records and dead enemies,
     * keep that state on a revisit.
     */
    public final void loadLevel(int map) throws IOException
    {
        // Catches the level up with experience gained since the last check, one step per threshold
        // passed, but never above 5.
        while (this.experience > 100 + 100 * this.level * this.level * this.level && this.level < 5)
        {
            this.level++;
        }

        InputStream inputstream = openResource(this.getClass(), "/l" + map);
        // The tile count comes little-endian from the level table. One extra record is reserved
        // for the player's cell.
        int tileCount = (this.levelTable[5 * map + 1] + 256) % 256 << 8 | (this.levelTable[5 * map] + 256) % 256;
        this.tileData = new byte[10 * (tileCount + 1)];
        this.tileIndex = new short[tileCount + 1];
        byte[] record = new byte[8];
        byte[] extra = new byte[2];
        this.scriptPos = 0;
        this.scriptCount = 0;
        for (int j = 0; j < tileCount; j++)
        {
            // A short record aborts the load with IOException; initLevel swallows it, while
            // performAction only catches that type.
            if (inputstream.read(record) != 8)
            {
                throw new IOException();
            }
            System.arraycopy(record, 0, this.tileData, j * 10, 8);

            // Only records with the 0x80 bit carry two more bytes, the state record index. Other
            // records keep bytes 8 and 9 at 0.
            if ((record[3] & 0x80) != 0 && inputstream.read(extra) == 2)
            {
                System.arraycopy(extra, 0, this.tileData, j * 10 + 8, 2);
            }

            int length;
            // A nonzero length byte is followed by a script of that many bytes, which is length /
            // 2 record indices. Length 6 stores count 3 followed by three 2-byte indices, and
            // tileIndex links the record to the new script.
            if ((length = inputstream.read()) != 0)
            {
                byte[] script = new byte[length];
                if (inputstream.read(script) != length)
                {
                    throw new IOException();
                }
                this.scriptData[this.scriptPos++] = (byte) (length >> 1);
                System.arraycopy(script, 0, this.scriptData, this.scriptPos, length);
                this.scriptIndex[this.scriptCount] = (byte) (this.scriptPos - 1);
                this.tileIndex[j] = (short) this.scriptCount;

                this.scriptPos += length;
                this.scriptCount++;
            }
            else
            {
                this.tileIndex[j] = -1;
            }
        }
        inputstream.close();

        this.mapWidth = this.levelTable[5 * map + 2];
        this.mapHeight = this.levelTable[5 * map + 3];
        this.mapDepth = this.levelTable[5 * map + 4];
        // Actor keeps its own copy of the grid size, taken here from Actor.canvas, and update
        // indexes cells through those copies.
        Actor.mapWidth = Actor.canvas.mapWidth;
        Actor.mapHeight = Actor.canvas.mapHeight;
        Actor.mapDepth = Actor.canvas.mapDepth;

        int size = this.mapWidth * this.mapHeight * this.mapDepth;
        this.cellGrid = new byte[size];
        // Every cell starts empty (-1) before the records are placed.
        for (int j = 0; j < size; j++)
        {
            this.cellGrid[j] = -1;
        }
        // last is the spare record's index; the placement loop stops before it.
        int last = this.tileData.length / 10 - 1;
        int enemy = -1;
        this.actors[1] = null;
        this.warpCount = 0;

        // Placement by kind: 11 goes to warpTiles, and 5 may be replaced by the record it spawned.
        // 8 becomes the player or an enemy. Anything else with x not -1 is placed at its own
        // coordinates, later records overwriting earlier ones.
        for (int k = 0; k < last; k++)
        {
            if ((this.tileData[10 * k + 3] & 0x7f) == 11)
            {
                if (this.warpCount < 10)
                {
                    this.warpTiles[this.warpCount++] = (short) k;
                }
            }
            else
            {
                if ((this.tileData[10 * k + 3] & 0x7f) == 5)
                {
                    // A kind-5 record whose target's frame byte minus 2 is 34 or 35 spawns an
                    // enemy. The first such target creates the enemy group, and each one takes up
                    // a slot number.
                    int spawnerRecord = (this.tileData[10 * k + 9] + 256) % 256 << 8 | (this.tileData[10 * k + 8] + 256) % 256;
                    short spawner = this.stateOffsets[spawnerRecord];
                    int spawn;
                    if ((spawn = (this.entityStates[spawner + 3] + 256) % 256 + 256 * ((this.entityStates[spawner + 4] + 256) % 256)) != 65535)
                    {
                        int spawnRecord = (this.tileData[spawn * 10 + 9] + 256) % 256 << 8 | (this.tileData[spawn * 10 + 8] + 256) % 256;
                        short spawnState = this.stateOffsets[spawnRecord];
                        int kind = -1;
                        switch (this.tileData[10 * spawn + 4] - 2)
                        {
                            case 34:
                                kind = 0;
                                break;
                            case 35:
                                kind = 1;
                                break;
                            default:
                                break;
                        }
                        if (enemy == -1 && kind != -1)
                        {
                            this.loadSprites(kind);
                            enemy = 0;
                        }
                        if (enemy != -1 && kind != -1)
                        {
                            enemy++;
                        }
                        // The target's flag decides. 1 means it is gone, so nothing is placed. -1
                        // means the spawn already happened, so the target record takes the
                        // spawner's cell, with an enemy unit when one was counted. 0 falls
                        // through, and the kind-5 record itself is placed.
                        if (this.entityStates[spawnState + 2] == 1)
                        {
                            continue;
                        }
                        if (this.entityStates[spawnState + 2] == -1)
                        {
                            this.cellGrid[this.tileData[10 * k] * this.mapHeight * this.mapDepth + this.tileData[10 * k + 1] * this.mapDepth + this.tileData[10 * k + 2]] = (byte) spawn;
                            if (kind != -1)
                            {
                                // enemy was already incremented above, so enemy - 1 is this
                                // target's slot.
                                this.actors[1].setPosition(this.tileData[10 * k], this.tileData[10 * k + 1], this.tileData[10 * k + 2], enemy - 1);
                                this.actors[1].behaviour[enemy - 1] = 4;
                                this.actors[1].setDirection(this.entityStates[this.stateOffsets[(this.tileData[k * 10 + 9] + 256) % 256 << 8 | (this.tileData[k * 10 + 8] + 256) % 256] + 17], enemy - 1);
                                this.actors[1].resetAnimation(enemy - 1);
                                this.actors[1].state[enemy - 1] = 0;
                            }
                            continue;
                        }
                    }
                }

                if ((this.tileData[10 * k + 3] & 0x7f) == 8)
                {
                    // While spawnPending, the first placed kind-8 record becomes the player. Its
                    // state record becomes playerStateOffset, and its +17 gives the starting
                    // direction.
                    if (this.spawnPending)
                    {
                        if (this.tileData[10 * k] != -1)
                        {
                            this.actors[0].behaviour[0] = -1;
                            this.actors[0].setPosition(this.tileData[10 * k], this.tileData[10 * k + 1], this.tileData[10 * k + 2], 0);
                            this.cellGrid[this.tileData[10 * k] * this.mapHeight * this.mapDepth + this.tileData[10 * k + 1] * this.mapDepth + this.tileData[10 * k + 2]] = (byte) k;
                            this.playerStateOffset = this.stateOffsets[(this.tileData[this.cellGrid[this.actors[0].x[0] * this.mapHeight * this.mapDepth + this.actors[0].y[0] * this.mapDepth + this.actors[0].z[0]] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[this.actors[0].x[0] * this.mapHeight * this.mapDepth + this.actors[0].y[0] * this.mapDepth + this.actors[0].z[0]] * 10 + 8] + 256) % 256];
                            this.actors[0].setDirection(this.entityStates[this.playerStateOffset + 17], 0);
                            this.actors[0].resetAnimation(0);
                            // In monster form the player's stats are overwritten. actors[0].type 1
                            // gets 50 for +3 and +4 and 0 for +8, any other type gets 100, 100 and
                            // 50, and both get +5 = 1, +6 = 2, +7 = 15 and +9 = 15.
                            if (this.bossMode)
                            {
                                if (this.actors[0].type == 1)
                                {
                                    this.entityStates[this.playerStateOffset + 3] = 50;
                                    this.entityStates[this.playerStateOffset + 4] = 50;
                                    this.entityStates[this.playerStateOffset + 8] = 0;
                                }
                                else
                                {
                                    this.entityStates[this.playerStateOffset + 3] = 100;
                                    this.entityStates[this.playerStateOffset + 4] = 100;
                                    this.entityStates[this.playerStateOffset + 8] = 50;
                                }
                                this.entityStates[this.playerStateOffset + 5] = 1;
                                this.entityStates[this.playerStateOffset + 6] = 2;
                                this.entityStates[this.playerStateOffset + 7] = 15;
                                this.entityStates[this.playerStateOffset + 9] = 15;
                            }
                            this.spawnPending = false;
                        }
                    }
                    else if (this.tileData[10 * k] != -1)
                    {
                        int kind;
                        // Other kind-8 records become enemies only when their frame byte minus 2
                        // is 34 or 35. Any other frame skips the record, leaving it out of the
                        // grid.
                        switch (this.tileData[10 * k + 4] - 2)
                        {
                            case 34:
                                kind = 0;
                                break;
                            case 35:
                                kind = 1;
                                break;
                            default:
                                continue;
                        }
                        if (enemy == -1 && kind != -1)
                        {
                            this.loadSprites(kind);
                            enemy = 0;
                        }
                        if (enemy != -1)
                        {
                            this.actors[1].behaviour[enemy] = 4;
                            this.actors[1].setPosition(this.tileData[10 * k], this.tileData[10 * k + 1], this.tileData[10 * k + 2], enemy);
                            this.cellGrid[this.tileData[10 * k] * this.mapHeight * this.mapDepth + this.tileData[10 * k + 1] * this.mapDepth + this.tileData[10 * k + 2]] = (byte) k;

                            // An off record makes the unit start dead (-1) but still in the grid,
                            // where toggleTrigger can find it by its cell and revive it.
                            if (this.entityStates[this.stateOffsets[(this.tileData[k * 10 + 9] + 256) % 256 << 8 | (this.tileData[k * 10 + 8] + 256) % 256] + 2] == 1)
                            {
                                this.actors[1].state[enemy] = -1;
                            }
                            else
                            {
                                this.actors[1].state[enemy] = 0;
                            }
                            this.actors[1].setDirection(this.entityStates[this.stateOffsets[(this.tileData[k * 10 + 9] + 256) % 256 << 8 | (this.tileData[k * 10 + 8] + 256) % 256] + 17], enemy);
                            this.actors[1].initUnit(enemy);
                            enemy++;
                        }
                    }
                }
                else if (this.tileData[10 * k] != -1)
                {
                    this.cellGrid[this.tileData[10 * k] * this.mapHeight * this.mapDepth + this.tileData[10 * k + 1] * this.mapDepth + this.tileData[10 * k + 2]] = (byte) k;
                }
            }
        }
        // The spare record gets type byte -120, which is 0x88 as an unsigned byte: bit 0x80 set
        // and kind 8. Its bytes 8 and 9 are still 0, so it reads as a unit cell using state record
        // 0.
        this.currentMap = map;
        // the spare last record stands for the player's cell
        this.tileData[10 * last + 3] = -120;
    }

    /**
     * Moves each enemy that stands on the player's cell to the first free neighbour, in the order
     * x-1, x+1, z-1, z+1. It carries the enemy's record along, gives the old cell back what the
     * enemy covered and keeps what the new cell held as underCell. Enemies whose record is off
     * stay where they are. performAction calls it right after placing the player at a
     * destination.
     */
    public final void moveEnemies()
    {
        if (this.actors[1] == null)
        {
            return;
        }

        for (int i = 0; i < this.actors[1].count; i++)
        {
            byte x = this.actors[1].x[i];
            byte y = this.actors[1].y[i];
            byte z = this.actors[1].z[i];
            if (x != this.actors[0].x[0] || y != this.actors[0].y[0] || z != this.actors[0].z[0])
            {
                continue;
            }

            byte cell = this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
            if (this.entityStates[this.stateOffsets[(this.tileData[cell * 10 + 9] + 256) % 256 << 8 | (this.tileData[cell * 10 + 8] + 256) % 256] + 2] == 1)
            {
                continue;
            }

            // When none of the four neighbours is free, the method returns, and any enemies after
            // this one are not checked.
            if (this.isFree(x - 1, y, z))
            {
                x--;
            }
            else if (this.isFree(x + 1, y, z))
            {
                x++;
            }
            else if (this.isFree(x, y, z - 1))
            {
                z--;
            }
            else
            {
                if (!this.isFree(x, y, z + 1))
                {
                    return;
                }
                z++;
            }
            this.cellGrid[this.actors[1].x[i] * this.mapHeight * this.mapDepth + this.actors[1].y[i] * this.mapDepth + this.actors[1].z[i]] = this.actors[1].underCell[i];
            this.actors[1].setPosition(x, y, z, i);
            this.actors[1].underCell[i] = this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
            this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = cell;
        }
    }

    /**
     * Tests the move given by action (7 forward, 8 back, 9 and 10 sideways) from the unit's
     * facing. It returns -1 when the move is allowed and 65535 when not. For the player it also
     * acts on kind-7 records: it may report a lock, move the player to another cell or map, or end
     * the game. Callers must therefore treat a call as an action and not only as a test.
     */
    private int performAction(int actorIndex, int action, int unit)
    {
        int x = this.actors[actorIndex].x[unit];
        byte y = this.actors[actorIndex].y[unit];
        int z = this.actors[actorIndex].z[unit];
        int result = -1;
        int forward = 0;
        int side = 0;
        switch (action)
        {
            case 7:
                forward = 1;
                break;
            case 8:
                forward = -1;
                break;
            case 9:
                side = 1;
                break;
            case 10:
                side = -1;
                break;
            default:
                break;
        }
        // Facing 0 means forward is z-1 and side 9 is x+1. Facing 1 with action 9 gives z+1.
        switch (this.actors[actorIndex].direction[unit])
        {
            case 0:
                z -= forward;
                x += side;
                break;
            case 1:
                z += side;
                x += forward;
                break;
            case 2:
                z += forward;
                x -= side;
                break;
            case 3:
                z -= side;
                x -= forward;
                break;
            default:
                break;
        }

        // isFree sets the first result, but a unit already stepping into the cell overrides
        // everything with 65535.
        if (!this.isFree(x, y, z))
        {
            result = 65535;
        }
        if (this.isOccupied(x, y, z))
        {
            return 65535;
        }

        // Only the player, entering an in-grid occupied cell, reaches this code. An off flagged
        // record in the target makes the cell enterable even where isFree refused it.
        if (this.actors[actorIndex].behaviour[unit] == -1 && this.isWalkable(x, y, z) && this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1)
        {
            if ((this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x80) != 0)
            {
                int record = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
                short state = this.stateOffsets[record];
                if (this.entityStates[state + 2] == 1)
                {
                    result = -1;
                }
            }
            switch (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7f)
            {
                case 7:
                    try
                    {
                        int record = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
                        short state = this.stateOffsets[record];
                        // Raw frames 31 and 32 are locks: when their record is off, sound 8 plays
                        // and the move is refused. Other kind-7 records that are off have no
                        // effect here and keep the earlier result.
                        if (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] != 31 && this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] != 32)
                        {
                            if (this.entityStates[state + 2] == 1)
                            {
                                break;
                            }
                        }
                        else if (this.entityStates[state + 2] == 1)
                        {
                            // a locked door
                            this.game.playSound(8);
                            return 65535;
                        }

                        // Destination: map number at +3, and a cell index in cellGrid order,
                        // little-endian at +4/+5.
                        int destMap = (this.entityStates[state + 3] + 256) % 256;
                        int destCell = (this.entityStates[state + 5] + 256) % 256 << 8 | (this.entityStates[state + 4] + 256) % 256;

                        // map 255 is the end of the game
                        if (destMap == 255)
                        {
                            // Outside monster form the score becomes a code. The 9-byte block
                            // holds the low 32 bits of experience, most significant first, at
                            // positions 0, 2, 3 and 5, fixed values at 1 and 4, and the checksum
                            // of the first six bytes at 6 (low) and 7 (high). After scramble,
                            // encodeCode combines it with the name padded to 12 characters, and
                            // the first 11 characters are saved as profile[1].
                            if (!this.bossMode)
                            {
                                String name = this.game.profile[0];
                                long score = this.experience;
                                StringBuffer buffer = new StringBuffer();
                                char[] code = new char[12];
                                byte[] data = new byte[9];
                                data[0] = (byte) (score >>> 24);
                                data[1] = 2;
                                data[2] = (byte) (score >>> 16);
                                data[3] = (byte) (score >>> 8);
                                data[4] = 1;
                                data[5] = (byte) score;
                                int check = IsoRPG.checksum(data, 0, 0, 6, 2873);
                                data[6] = (byte) check;
                                data[7] = (byte) (check >>> 8);
                                IsoRPG.scramble(data);

                                while (name.length() < 12)
                                {
                                    name = name + " ";
                                }

                                IsoRPG.encodeCode(data, name, code);

                                for (int k = 0; k < 11; k++)
                                {
                                    buffer.append(code[k]);
                                }

                                this.game.profile[1] = buffer.toString();
                                this.saveNames(1);
                                this.game.finishGame(2);
                            }
                            // Both forms then set textId 5 and show screen 4.
                            this.textId = 5;
                            this.game.showScreen(4);
                            break;
                        }

                        // A different map is loaded after a forced repaint with the loading text.
                        // spawnPending is cleared so that only this code places the player. On the
                        // same map, the player's old cell first gets back what the player covered.
                        if (destMap != this.currentMap)
                        {
                            this.game.loadState = 2;
                            this.loadingText = IsoRPG.getText(48);
                            this.game.screen.repaint();
                            this.game.screen.serviceRepaints();
                            this.spawnPending = false;
                            this.loadLevel(destMap);
                        }
                        else
                        {
                            this.cellGrid[this.actors[0].x[0] * this.mapHeight * this.mapDepth + this.actors[0].y[0] * this.mapDepth + this.actors[0].z[0]] = this.actors[0].underCell[0];
                        }
                        // Splits the cell index: with height 4, depth 5 and cell 47, newX = 47 / 4
                        // / 5 = 2, newY = (47 - 40) / 5 = 1 and newZ = 47 % 5 = 2. The player then
                        // stands one layer higher, at y 2.
                        int newX = destCell / this.mapHeight / this.mapDepth;
                        int newY = (destCell - newX * this.mapHeight * this.mapDepth) / this.mapDepth;
                        int newZ = destCell % this.mapDepth;
                        newY++;

                        this.actors[0].setPosition(newX, newY, newZ, 0);

                        // Enemies on the arrival cell are moved off before the player's record is
                        // written there.
                        this.moveEnemies();
                        this.actors[0].underCell[0] = this.cellGrid[newX * this.mapHeight * this.mapDepth + newY * this.mapDepth + newZ];
                        // The arrival cell takes the spare last record, the player's kind-8
                        // marker, after its content is kept in underCell.
                        this.cellGrid[newX * this.mapHeight * this.mapDepth + newY * this.mapDepth + newZ] = (byte) (this.tileData.length / 10 - 1);
                        this.game.loadState = 1;
                        break;
                    }
                    catch (IOException ioexception)
                    {
                        // An IOException from loadLevel ends the handling before the player is
                        // placed, and the result computed earlier is returned.
                        break;
                    }
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Despite the name, this only checks that (x, y, z) lies inside the grid.
     */
    private boolean isWalkable(int x, int y, int z)
    {
        return x >= 0 && x <= this.mapWidth - 1 && y >= 0 && y <= this.mapHeight - 1 && z >= 0 && z <= this.mapDepth - 1;
    }

    /**
     * A cell can be entered when it lies inside the grid above layer 0 and holds nothing, or only
     * an off flagged record that is not kind 7. The cell below must hold a record, and if that
     * record is flagged it must not be off.
     */
    private boolean isFree(int x, int y, int z)
    {
        if (!this.isWalkable(x, y, z))
        {
            return false;
        }
        // Excluding layer 0 also keeps the y - 1 lookups below inside the grid.
        if (y == 0)
        {
            return false;
        }

        if (this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1)
        {
            if ((this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x80) == 0)
            {
                return false;
            }
            int record = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
            short state = this.stateOffsets[record];
            if (this.entityStates[state + 2] != 1 || (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7f) == 7)
            {
                return false;
            }
        }

        // there must be ground below
        if (this.cellGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] == -1)
        {
            return false;
        }

        if ((this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 3] & 0x80) != 0)
        {
            int record = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 8] + 256) % 256;
            short state = this.stateOffsets[record];
            if (this.entityStates[state + 2] == 1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True exactly when performAction returns -1; the side effects of performAction on kind-7
     * records happen here too.
     */
    public final boolean canAct(int actorIndex, int action, int unit)
    {
        return this.performAction(actorIndex, action, unit) == -1;
    }

    /**
     * Reports whether some unit in a step state (7 to 10) is heading into (x, y, z). Units in
     * other states are skipped, since their own cell is already marked in cellGrid.
     */
    private boolean isOccupied(int x, int y, int z)
    {
        // When drawCheck differs from the hash of keyStrings[18] minus elapsed, the method reports
        // false for every cell.
        if (drawCheck != hashString(keyStrings[18]) - elapsed)
        {
            return false;
        }
        for (int i = 0; i < this.actors.length; i++)
        {
            if (this.actors[i] != null)
            {
                for (int k = 0; k < this.actors[i].count; k++)
                {
                    int targetX = this.actors[i].x[k];
                    byte targetY = this.actors[i].y[k];
                    int targetZ = this.actors[i].z[k];
                    int forward = 0;
                    int side = 0;
                    switch (this.actors[i].state[k])
                    {
                        case 7:
                            forward = 1;
                            break;
                        case 8:
                            forward = -1;
                            break;
                        case 9:
                            side = 1;
                            break;
                        case 10:
                            side = -1;
                            break;
                        default:
                            continue;
                    }

                    switch (this.actors[i].direction[k])
                    {
                        case 0:
                            targetZ -= forward;
                            targetX += side;
                            break;
                        case 1:
                            targetZ += side;
                            targetX += forward;
                            break;
                        case 2:
                            targetZ += forward;
                            targetX -= side;
                            break;
                        case 3:
                            targetZ -= side;
                            targetX -= forward;
                            break;
                        default:
                            break;
                    }

                    if (x == targetX && y == targetY && z == targetZ)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Switches state record trigger on (open) or off and keeps enemy units in step with it. It
     * returns whether a unit was involved. First it looks for a dead enemy on a cell holding the
     * record, then for the record kept in some unit's underCell. Otherwise only the record's flag
     * changes.
     */
    public final boolean toggleTrigger(int trigger, boolean open)
    {
        if (toggleCheck != hashString(keyStrings[2]) - elapsed)
        {
            return false;
        }
        boolean found = false;
        if (this.actors[1] != null)
        {
            for (int i = 0; i < this.actors[1].count; i++)
            {
                // Only dead enemies (state -1) that are still placed (x not -1) are matched, by
                // the state index of the tile in their cell.
                if (this.actors[1].state[i] == -1 && this.actors[1].x[i] != -1)
                {
                    byte x = this.actors[1].x[i];
                    byte y = this.actors[1].y[i];
                    byte z = this.actors[1].z[i];
                    byte cell = this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                    if (((this.tileData[cell * 10 + 9] + 256) % 256 << 8 | (this.tileData[cell * 10 + 8] + 256) % 256) == trigger)
                    {
                        // Before reviving, an enemy whose cell another unit is stepping into is
                        // moved to the first neighbour that is free and not targeted, in the order
                        // x-1, x+1, z-1, z+1.
                        if (open)
                        {
                            // make room when another unit is moving into this cell
                            if (this.isOccupied(x, y, z))
                            {
                                int dx = 0;
                                int dz = 0;
                                if (this.isFree(x - 1, y, z) && !this.isOccupied(x - 1, y, z))
                                {
                                    dx--;
                                }
                                else if (this.isFree(x + 1, y, z) && !this.isOccupied(x + 1, y, z))
                                {
                                    dx++;
                                }
                                else if (this.isFree(x, y, z - 1) && !this.isOccupied(x, y, z - 1))
                                {
                                    dz--;
                                }
                                else
                                {
                                    if (!this.isFree(x, y, z + 1) || this.isOccupied(x, y, z + 1))
                                    {
                                        break;
                                    }
                                    dz++;
                                }
                                // The move exchanges grid entries the way a step does: the old
                                // cell gets back underCell, and the new cell's content becomes
                                // underCell.
                                byte moved = this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                                this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = this.actors[1].underCell[i];
                                this.actors[1].underCell[i] = this.cellGrid[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)];
                                this.actors[1].setPosition(x + dx, y, z + dz, i);
                                this.cellGrid[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)] = moved;
                            }
                            this.actors[1].state[i] = 0;
                            this.entityStates[this.stateOffsets[trigger] + 2] = 0;
                        }
                        else
                        {
                            this.actors[1].state[i] = -1;
                            this.entityStates[this.stateOffsets[trigger] + 2] = 1;
                        }
                        found = true;
                        break;
                    }
                }
            }
        }
        if (!found)
        {
            // Second pass: the record may be kept in some unit's underCell. If enemy unit 0 lies
            // dead on that same cell and open is set, unit 0 moves to a free neighbour and is
            // revived there.
            for (int j = 0; j < this.actors.length; j++)
            {
                if (this.actors[j] != null)
                {
                    for (int k = 0; k < this.actors[j].count; k++)
                    {
                        byte cell;
                        if ((cell = this.actors[j].underCell[k]) != -1 && ((this.tileData[cell * 10 + 9] + 256) % 256 << 8 | (this.tileData[cell * 10 + 8] + 256) % 256) == trigger)
                        {
                            int x = this.actors[1].x[0];
                            byte y = this.actors[1].y[0];
                            int z = this.actors[1].z[0];
                            if (this.actors[1].state[0] == -1 && x == this.actors[j].x[k] && y == this.actors[j].y[k] && z == this.actors[j].z[k] && open)
                            {
                                moved:
                                {
                                    if (this.isFree(x - 1, y, z) && !this.isOccupied(x - 1, y, z))
                                    {
                                        x--;
                                    }
                                    else if (this.isFree(x + 1, y, z) && !this.isOccupied(x + 1, y, z))
                                    {
                                        x++;
                                    }
                                    else if (this.isFree(x, y, z - 1) && !this.isOccupied(x, y, z - 1))
                                    {
                                        z--;
                                    }
                                    else
                                    {
                                        if (!this.isFree(x, y, z + 1) || this.isOccupied(x, y, z + 1))
                                        {
                                            break moved;
                                        }
                                        z++;
                                    }
                                    this.actors[1].underCell[0] = this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                                    this.actors[1].setPosition(x, y, z, 0);
                                    this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = this.actors[j].underCell[k];
                                    this.actors[1].state[0] = 0;
                                    this.actors[j].underCell[k] = -1;
                                    this.entityStates[this.stateOffsets[trigger] + 2] = 0;
                                    found = true;
                                }
                                if (found)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }

                if (found)
                {
                    break;
                }
            }
        }
        // With no unit involved, the flag alone records the new state.
        if (!found)
        {
            if (open)
            {
                this.entityStates[this.stateOffsets[trigger] + 2] = 0;
            }
            else
            {
                this.entityStates[this.stateOffsets[trigger] + 2] = 1;
            }
        }

        return found;
    }

    /**
     * Runs the script of the record in cell (x, y, z) in mode 0, which switches its listed records
     * on.
     */
    private int useCell(int x, int y, int z)
    {
        return this.triggerCell(this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z], 0);
    }

    /**
     * Applies the script of tile record cell to each state record it lists: mode 0 switches them
     * on, 1 switches them off and 2 flips them. Kind-8 records go through toggleTrigger so that
     * the matching enemies revive or die. Switching a kind-7 record on plays sound 0x10 once after
     * the loop. The method returns the outcome for the last record (1 changed, 0 unchanged), -1
     * without a script, and 0 when the hash check fails.
     */
    private int triggerCell(int cell, int mode)
    {
        if (triggerCheck != hashString(keyStrings[17]) - elapsed)
        {
            return 0;
        }
        int result = -1;
        short script = this.tileIndex[cell];
        int fxFlags = 0;

        if (script != -1)
        {
            int start = (this.scriptIndex[script] + 256) % 256;
            byte count = this.scriptData[start];
            for (int k = 0; k < count; k++)
            {
                // Entry k sits at start + 1 + 2k with the low byte first; bytes 5 and 1 name
                // record 1·256 + 5 = 261.
                int tile = (this.scriptData[start + (k << 1) + 2] + 256) % 256 << 8 | (this.scriptData[start + (k << 1) + 1] + 256) % 256;

                switch (mode)
                {
                    case 0: // reveal
                        if (this.entityStates[this.stateOffsets[tile] + 2] == 1)
                        {
                            if ((this.entityStates[this.stateOffsets[tile] + 1] & 0x7f) == 7)
                            {
                                fxFlags |= 0x10;
                            }
                            if ((this.entityStates[this.stateOffsets[tile] + 1] & 0x7f) == 8)
                            {
                                this.toggleTrigger(tile, true);
                            }
                            else
                            {
                                this.entityStates[this.stateOffsets[tile] + 2] = 0;
                            }
                            // break leaves only the switch, so the loop goes on with the next
                            // entry and result keeps the last outcome.
                            result = 1;
                            break;
                        }
                        result = 0;
                        break;
                    case 1: // hide
                        if (this.entityStates[this.stateOffsets[tile] + 2] != 1)
                        {
                            if ((this.entityStates[this.stateOffsets[tile] + 1] & 0x7f) == 8)
                            {
                                this.toggleTrigger(tile, false);
                            }
                            else
                            {
                                this.entityStates[this.stateOffsets[tile] + 2] = 1;
                            }
                            result = 1;
                            break;
                        }
                        result = 0;
                        break;
                    case 2: // toggle
                        if (this.entityStates[this.stateOffsets[tile] + 2] == 1)
                        {
                            if ((this.entityStates[this.stateOffsets[tile] + 1] & 0x7f) == 7)
                            {
                                fxFlags |= 0x10;
                            }
                            if ((this.entityStates[this.stateOffsets[tile] + 1] & 0x7f) == 8)
                            {
                                this.toggleTrigger(tile, true);
                            }
                            else
                            {
                                this.entityStates[this.stateOffsets[tile] + 2] = 0;
                            }
                        }
                        else if ((this.entityStates[this.stateOffsets[tile] + 1] & 0x7f) == 8)
                        {
                            this.toggleTrigger(tile, false);
                        }
                        else
                        {
                            this.entityStates[this.stateOffsets[tile] + 2] = 1;
                        }
                        result = 1;
                        break;
                    default:
                        break;
                }
            }
        }
        if (fxFlags != 0)
        {
            this.game.playSound(fxFlags);
        }

        return result;
    }

    /**
     * Draws whatever occupies one cell at its isometric position. Screen x is (x - z)·tileWidth/2
     * + originX, and screen y is (x + z)·tileHalfHeight/2 - y·(tileHeight - tileHalfHeight) +
     * originY + yOffset. With 24×24 frames and yOffset 0, cell (2, 1, 1) lands at (76 + 12, 98 +
     * 18 - 12) = (88, 104). Nothing is drawn when drawCheck differs from the hash of
     * keyStrings[18] minus elapsed.
     */
    private void drawCell(Graphics g, int x, int y, int z)
    {
        if (drawCheck != hashString(keyStrings[18]) - elapsed)
        {
            return;
        }
        boolean visible = true;
        // An off flagged record clears visible. Most kinds then draw nothing, while kinds 7 and 8
        // use visible in their own way.
        if (this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1)
        {
            return;
        }
        short cellOffset = 0;
        if ((this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x80) != 0)
        {
            int record = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
            cellOffset = this.stateOffsets[record];
            if (this.entityStates[cellOffset + 2] == 1)
            {
                visible = false;
            }
        }
        switch (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7f)
        {
            // These kinds draw one tile-sheet frame, the frame byte minus 2.
            case 1:
            case 2:
            case 5:
            case 6:
            case 9:
                if (!visible)
                {
                    return;
                }
                this.drawIcon(g, this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - z) * (this.tileWidth >> 1) + this.originX, (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this.originY + this.yOffset);
                return;

            case 3:
            {
                if (!visible)
                {
                    return;
                }
                // For frames 22 and 23, the other frame is drawn when (+4 != 0) differs from (+3
                // == 1). So +3 = 1 with +4 = 0 draws 23 in place of 22.
                int dir;
                // switch tiles show their other frame when their state differs from the default
                if ((dir = this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2) == 22)
                {
                    if (this.entityStates[cellOffset + 4] != 0)
                    {
                        if (this.entityStates[cellOffset + 3] != 1)
                        {
                            dir = 23;
                        }
                    }
                    else if (this.entityStates[cellOffset + 3] == 1)
                    {
                        dir = 23;
                    }
                }
                else if (dir == 23)
                {
                    if (this.entityStates[cellOffset + 4] != 0)
                    {
                        if (this.entityStates[cellOffset + 3] != 1)
                        {
                            dir = 22;
                        }
                    }
                    else if (this.entityStates[cellOffset + 3] == 1)
                    {
                        dir = 22;
                    }
                }
                this.drawIcon(g, dir, (x - z) * (this.tileWidth >> 1) + this.originX, (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this.originY + this.yOffset);
                return;
            }

            case 7:
            {
                // Raw frames 31 and 32 use item frames 0 and 1, plus 2 when off, raised by half an
                // item frame width. Other kind-7 frames draw as tiles only when not off. Frames at
                // or past the sheet's frame count draw nothing.
                int frame = -1;
                if (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2 < this.tileSprite.getFrameCount())
                {
                    if (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 31 || this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 32)
                    {
                        if (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 31)
                        {
                            frame = 0;
                        }
                        else
                        {
                            frame = 1;
                        }
                        if (!visible)
                        {
                            frame += 2;
                        }
                    }
                    if (frame == -1)
                    {
                        if (visible)
                        {
                            this.drawIcon(g, this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - z) * (this.tileWidth >> 1) + this.originX, (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this.originY + this.yOffset);
                            return;
                        }
                        break;
                    }
                    this.itemSprite.drawFrame(g, 0, frame, (x - z) * (this.tileWidth >> 1) + this.originX, (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this.originY - this.itemSprite.width / 2 + this.yOffset);
                }
                break;
            }

            // A unit cell draws the player when the player stands there. Otherwise it draws an
            // enemy on that cell: a living one only when visible, a dead one only while hitTimer %
            // 4 is nonzero.
            case 8:
                if (x == this.actors[0].x[0] && y == this.actors[0].y[0] && z == this.actors[0].z[0])
                {
                    this.actors[0].draw(g, 0);
                    return;
                }
                for (int l = 0; l < this.actors[1].count; l++)
                {
                    if (x == this.actors[1].x[l] && y == this.actors[1].y[l] && z == this.actors[1].z[l])
                    {
                        if (this.actors[1].state[l] != -1)
                        {
                            if (visible)
                            {
                                this.actors[1].draw(g, l);
                                return;
                            }
                        }
                        else if (this.actors[1].hitTimer[l] % 4 != 0)
                        {
                            this.actors[1].draw(g, l);
                            return;
                        }
                    }
                }
                break;

            // Kind 10 draws one of two spark frames by tick parity, shifted by the part of its
            // offset below one cell (+4 mod 20, +6 mod 8). render handles whole cells by moving
            // the record.
            case 10:
                if (!visible)
                {
                    return;
                }
                this.sparkSprite.drawFrame(g, 0, (int) (this.frameCounter % 2L), (x - z) * (this.tileWidth >> 1) + this.originX + this.entityStates[cellOffset + 4] % 20, (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this.originY + this.entityStates[cellOffset + 6] % 8 + this.yOffset);
                return;

            default:
                break;
        }
    }

    /**
     * Draws the sky strip, the two HUD images and the health bar. Anchor 20 is Graphics.TOP |
     * LEFT, so the top image is right-aligned at 176 and the bottom image ends at 220.
     */
    private void drawHud(Graphics g)
    {
        for (int i = 0; i < 15; i++)
        {
            this.skySprite.drawFrame(g, 0, (int) (this.frameCounter / 500L % 3L), this.skySprite.width * i, 0);
        }
        g.drawImage(this.topHudImage, 176 - this.topHudImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.bottomHudImage, 0, 220 - this.bottomHudImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        byte health = this.entityStates[this.playerStateOffset + 4];
        byte maxHealth = this.entityStates[this.playerStateOffset + 3];
        g.setColor(16225309);
        // The bar is 153·health/maximum pixels, from playerStateOffset +4 and +3; health 30 of 50
        // gives 91 pixels. The second and third fills are one and two pixels narrower.
        g.fillRect(19, 212, 153 * health / maxHealth, 5);
        g.setColor(7929856);
        g.fillRect(19, 212, 153 * health / maxHealth - 1, 4);
        g.setColor(16711680);
        g.fillRect(20, 213, 153 * health / maxHealth - 2, 3);
    }

    /**
     * Clears the 176×220 screen, then draws either the map in four passes or, while paused, the
     * stats screen. The passes draw the floor kinds 0 and 4, advance kind-10 objects and swap
     * their records into the cells they currently appear in, draw everything else diagonal by
     * diagonal, and undo the swaps. The swap and undo passes must stay paired, because between
     * them cellGrid does not hold those records at their home cells.
     */
    public final void render(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (!this.paused)
        {
            // floor tiles
            for (int y = 0; y < this.mapHeight; y++)
            {
                // Floors go first, layer by layer, so that every later pass draws over them.
                for (int x = 0; x < this.mapWidth; x++)
                {
                    for (int z = 0; z < this.mapDepth; z++)
                    {
                        if (this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1)
                        {
                            continue;
                        }
                        switch (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7f)
                        {
                            case 4:
                            {
                                int record = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
                                short state = this.stateOffsets[record];
                                if (this.entityStates[state + 2] == 1)
                                {
                                    continue;
                                }
                            }
                            // visible type 4 tiles are drawn like floor
                            case 0:
                                this.drawIcon(g, this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - z) * (this.tileWidth >> 1) + this.originX, (x + z) * (this.tileHalfHeight >> 1) - y * (this.tileHeight - this.tileHalfHeight) + this.originY + this.yOffset);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // move rolling objects and shift them into the cell they are drawn in
            for (int z = 0; z < this.mapDepth; z++)
            {
                for (int x = 0; x < this.mapWidth; x++)
                {
                    for (int y = 0; y < this.mapHeight; y++)
                    {
                        if (this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1 || (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7f) != 10)
                        {
                            continue;
                        }
                        int record = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
                        short state = this.stateOffsets[record];
                        // Off objects are skipped, and so are objects already moved this frame
                        // (+10 nonzero). A record swapped forward may be visited again in this
                        // loop, and the marker keeps it from advancing twice.
                        if (this.entityStates[state + 2] == 1 || this.entityStates[state + 10] != 0)
                        {
                            continue;
                        }

                        int moverRecord = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
                        short mover = this.stateOffsets[moverRecord];
                        // Per-axis step (+3, +5) and pixel offset from the home cell (+4, +6) of
                        // the object; a nonzero +9 starts a new roll.
                        byte stepX = this.entityStates[mover + 3];
                        byte stepY = this.entityStates[mover + 5];
                        byte screenX = this.entityStates[mover + 4];
                        byte screenY = this.entityStates[mover + 6];

                        // a newly triggered object starts rolling away from the player
                        if (this.entityStates[mover + 9] != 0)
                        {
                            stepY = 0;
                            stepX = 0;
                            int dx = x - this.actors[0].x[0];
                            int dz = z - this.actors[0].z[0];
                            // The larger distance from the player picks the axis, because the
                            // second pair of assignments overrides the first. dx < 0 gives (5, 2),
                            // which the shift code turns into +1 in x, and dz < 0 gives (-5, 2),
                            // which becomes +1 in z.
                            if ((dx < 0 ? -dx : dx) > (dz < 0 ? -dz : dz))
                            {
                                if (dz < 0)
                                {
                                    stepY = 2;
                                    stepX = -5;
                                }
                                else if (dz > 0)
                                {
                                    stepY = -2;
                                    stepX = 5;
                                }
                                if (dx < 0)
                                {
                                    stepX = 5;
                                    stepY = 2;
                                }
                                else if (dx > 0)
                                {
                                    stepX = -5;
                                    stepY = -2;
                                }
                            }
                            else
                            {
                                if (dx < 0)
                                {
                                    stepX = 5;
                                    stepY = 2;
                                }
                                else if (dx > 0)
                                {
                                    stepX = -5;
                                    stepY = -2;
                                }
                                if (dz < 0)
                                {
                                    stepY = 2;
                                    stepX = -5;
                                }
                                else if (dz > 0)
                                {
                                    stepY = -2;
                                    stepX = 5;
                                }
                            }
                            this.entityStates[mover + 3] = stepX;
                            this.entityStates[mover + 5] = stepY;
                            this.entityStates[mover + 9] = 0;
                            // The offset starts one step behind 0, so the first advance lands on
                            // 0, inside the home cell.
                            screenX = (byte) -stepX;
                            screenY = (byte) -stepY;
                            this.game.playSound(4);
                        }

                        // A border is reached when the next offset is a multiple of 20 pixels
                        // across or 8 down, that is after 4 steps of 5 or of 2.
                        boolean free = true;
                        // on reaching a cell border, check the next cell
                        if ((screenX + stepX) % 20 == 0 || (screenY + stepY) % 8 == 0)
                        {
                            // Equal step signs mean the x axis and unequal signs the z axis. The
                            // quotient gives the cell being entered relative to home, so screenX
                            // 15 + 5 = 20 gives cellStepX 1, while 0 checks the home cell itself.
                            int cellStepX = 0;
                            int cellStepZ = 0;
                            if ((stepX < 0 ? -1 : stepX > 0 ? 1 : 0) == (stepY < 0 ? -1 : stepY > 0 ? 1 : 0))
                            {
                                cellStepX = (screenX + stepX) / 20;
                            }
                            else
                            {
                                cellStepZ = (screenY + stepY) / 8;
                            }
                            checked:
                            {
                                // The next cell blocks the roll when it lies outside the grid,
                                // holds an unflagged record, holds a unit, or holds a flagged
                                // record that is not off. A unit there is hit: hitTimer 3, and for
                                // the player 5 health, sound 128 and a 60 ms vibration when option
                                // 1 is set. Another kind-10 object never blocks.
                                if (this.isWalkable(x + cellStepX, y, z + cellStepZ))
                                {
                                    if (this.cellGrid[(x + cellStepX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + cellStepZ)] != -1)
                                    {
                                        if ((this.tileData[this.cellGrid[(x + cellStepX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + cellStepZ)] * 10 + 3] & 0x80) == 0)
                                        {
                                            free = false;
                                        }
                                        else
                                        {
                                            switch (this.tileData[this.cellGrid[(x + cellStepX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + cellStepZ)] * 10 + 3] & 0x7f)
                                            {
                                                case 8:
                                                    for (int i = 0; i < this.actors.length; i++)
                                                    {
                                                        if (this.actors[i] != null)
                                                        {
                                                            for (int k = 0; k < this.actors[i].count; k++)
                                                            {
                                                                if (this.actors[i].x[k] == x + cellStepX && this.actors[i].y[k] == y && this.actors[i].z[k] == z + cellStepZ)
                                                                {
                                                                    this.actors[i].hitTimer[k] = 3;
                                                                    if (i == 0)
                                                                    {
                                                                        this.actors[0].changeHealth(0, -5);
                                                                        this.game.playSound(128);

                                                                        if (IsoRPG.options[1])
                                                                        {
                                                                            Display.getDisplay(this.game).vibrate(60);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    free = false;
                                                    break;
                                                case 10:
                                                    break checked;
                                                default:
                                                    break;
                                            }
                                            int targetRecord = (this.tileData[this.cellGrid[(x + cellStepX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + cellStepZ)] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[(x + cellStepX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + cellStepZ)] * 10 + 8] + 256) % 256;
                                            short target = this.stateOffsets[targetRecord];
                                            if (this.entityStates[target + 2] != 1)
                                            {
                                                free = false;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    free = false;
                                }
                            }

                            // A unit one layer below the next cell is also hit, without sound or
                            // vibration, and blocks the roll.
                            if (this.isWalkable(x + cellStepX, y - 1, z + cellStepZ) && this.cellGrid[(x + cellStepX) * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + (z + cellStepZ)] != -1 && (this.tileData[this.cellGrid[(x + cellStepX) * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + (z + cellStepZ)] * 10 + 3] & 0x80) != 0 && (this.tileData[this.cellGrid[(x + cellStepX) * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + (z + cellStepZ)] * 10 + 3] & 0x7f) == 8)
                            {
                                for (int i = 0; i < this.actors.length; i++)
                                {
                                    if (this.actors[i] != null)
                                    {
                                        for (int k = 0; k < this.actors[i].count; k++)
                                        {
                                            if (this.actors[i].x[k] == x + cellStepX && this.actors[i].y[k] == y - 1 && this.actors[i].z[k] == z + cellStepZ)
                                            {
                                                this.actors[i].hitTimer[k] = 3;
                                                if (i == 0)
                                                {
                                                    this.actors[0].changeHealth(0, -5);
                                                }
                                            }
                                        }
                                    }
                                }

                                free = false;
                            }
                        }

                        byte newScreenX;
                        byte newScreenY;
                        if (free)
                        {
                            newScreenX = (byte) (screenX + stepX);
                            newScreenY = (byte) (screenY + stepY);
                        }
                        else
                        {
                            // bounce back
                            this.game.playSound(4);
                            // A blocked roll resets the offset to one step behind 0, so the object
                            // is drawn back in its home cell and continues from there on the next
                            // tick. The steps themselves are kept.
                            newScreenX = (byte) -stepX;
                            newScreenY = (byte) -stepY;
                        }
                        this.entityStates[mover + 4] = newScreenX;
                        this.entityStates[mover + 6] = newScreenY;

                        // Whole-cell shift from the new offset: screenX 40 on the x axis gives
                        // shiftX 2. The record swaps with the cell it appears in, and +10 becomes
                        // -1 so that the undo pass finds it.
                        byte curStepX = this.entityStates[state + 3];
                        byte curStepY = this.entityStates[state + 5];
                        byte curScreenX = this.entityStates[state + 4];
                        byte curScreenY = this.entityStates[state + 6];
                        int shiftZ;
                        int shiftX;
                        if ((curStepX < 0 ? -1 : curStepX > 0 ? 1 : 0) == (curStepY < 0 ? -1 : curStepY > 0 ? 1 : 0))
                        {
                            shiftZ = 0;
                            shiftX = curScreenX / 20;
                        }
                        else
                        {
                            shiftX = 0;
                            shiftZ = curScreenY / 8;
                        }
                        byte swapped = this.cellGrid[(x + shiftX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + shiftZ)];
                        this.cellGrid[(x + shiftX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + shiftZ)] = this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                        this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = swapped;
                        this.entityStates[state + 10] = -1;
                    }
                }
            }

            // draw cells and actors diagonal by diagonal
            for (int d = 0; d < this.mapWidth + this.mapDepth - 1; d++)
            {
                // Diagonals x + z run from 0 to the front, so later ones cover earlier ones. In
                // each diagonal, units with offsetY < 0 are drawn before the cells, and all other
                // units after them.
                for (int i = 0; i < this.actors.length; i++)
                {
                    if (this.actors[i] != null)
                    {
                        for (int k = 0; k < this.actors[i].count; k++)
                        {
                            if (this.actors[i].x[k] + this.actors[i].z[k] == d && this.actors[i].offsetY[k] < 0)
                            {
                                this.drawCell(g, this.actors[i].x[k], this.actors[i].y[k], this.actors[i].z[k]);
                            }
                        }
                    }
                }

                for (int z = 0; z < this.mapDepth; z++)
                {
                    int x;
                    if ((x = d - z) >= 0 && x < this.mapWidth)
                    {
                        for (int y = 0; y < this.mapHeight; y++)
                        {
                            // Unit cells (kind 8) are left out here because the unit passes around
                            // this loop draw them.
                            if (this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1 && (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7f) != 8)
                            {
                                this.drawCell(g, x, y, z);
                            }
                        }
                    }
                }

                for (int i = 0; i < this.actors.length; i++)
                {
                    if (this.actors[i] != null)
                    {
                        for (int k = 0; k < this.actors[i].count; k++)
                        {
                            if (this.actors[i].x[k] + this.actors[i].z[k] == d && this.actors[i].offsetY[k] >= 0)
                            {
                                this.drawCell(g, this.actors[i].x[k], this.actors[i].y[k], this.actors[i].z[k]);
                            }
                        }
                    }
                }
            }

            // put rolling objects back into their own cells
            for (int z = 0; z < this.mapDepth; z++)
            {
                for (int x = 0; x < this.mapWidth; x++)
                {
                    for (int y = 0; y < this.mapHeight; y++)
                    {
                        if (this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1 || (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7f) != 10)
                        {
                            continue;
                        }
                        int record = (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] + 256) % 256 << 8 | (this.tileData[this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] + 256) % 256;
                        short state = this.stateOffsets[record];
                        // Only records marked -1 by the shift pass move back, by the same shift
                        // computed from their unchanged step and offset. The marker then returns
                        // to 0.
                        if (this.entityStates[state + 2] != 1 && this.entityStates[state + 10] == -1)
                        {
                            byte stepX = this.entityStates[state + 3];
                            byte stepY = this.entityStates[state + 5];
                            byte screenX = this.entityStates[state + 4];
                            byte screenY = this.entityStates[state + 6];
                            int shiftZ;
                            int shiftX;
                            if ((stepX < 0 ? -1 : stepX > 0 ? 1 : 0) == (stepY < 0 ? -1 : stepY > 0 ? 1 : 0))
                            {
                                shiftZ = 0;
                                shiftX = screenX / 20;
                            }
                            else
                            {
                                shiftX = 0;
                                shiftZ = screenY / 8;
                            }
                            byte swapped = this.cellGrid[(x - shiftX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z - shiftZ)];
                            this.cellGrid[(x - shiftX) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z - shiftZ)] = this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                            this.cellGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = swapped;
                            this.entityStates[state + 10] = 0;
                        }
                    }
                }
            }

            this.drawHud(g);
            // The level-up icon flashes in runs of three frames. From messageTimer 20 it shows at
            // timer values 17 to 15, 11 to 9 and 5 to 3.
            if (this.messageTimer > 0)
            {
                if ((this.messageTimer / 3 & 1) == 1)
                {
                    this.drawIcon(g, 38, 0, 0);
                }
                this.messageTimer--;
            }
        }
        else
        {
            // Paused screen: the HUD, frame 3 of the player sprite and profile[2] in
            // Font.getFont(0, 0, 8), which is the small plain system font. Below them come icon
            // rows for the player's +6 (at most 10), +8 (at most 6) and the level.
            this.drawHud(g);
            if (!this.bossMode)
            {
                this.actors[0].sprite.drawFrame(g, 0, 3, -7, 10);
            }
            else
            {
                this.actors[0].sprite.drawFrame(g, 0, 3, 10, 10);
            }
            g.setColor(0xffffff);
            g.setFont(Font.getFont(0, 0, 8));
            g.drawString(this.game.profile[2], 57, 47, Graphics.TOP | Graphics.LEFT);
            // The first icon of each row is drawn at x 10 as its label. The points follow from x
            // 56, 10 pixels apart in this row and 16 in the next two.
            int lifeIcons = this.entityStates[this.playerStateOffset + 6] > 10 ? 10 : this.entityStates[this.playerStateOffset + 6];
            this.drawIcon(g, 36, 10, 65);
            for (lifeIcons--; lifeIcons >= 0; lifeIcons--)
            {
                this.drawIcon(g, 36, 10 * lifeIcons + 56, 65);
            }
            byte armorIcons = this.entityStates[this.playerStateOffset + 8] > 6 ? (byte) 6 : this.entityStates[this.playerStateOffset + 8];
            this.drawIcon(g, 33, 10, 92);
            for (int i = 0; i < armorIcons; i++)
            {
                this.drawIcon(g, 33, (i << 4) + 56, 92);
            }

            int levelIcons = this.level;
            this.drawIcon(g, 38, 10, 118);
            for (int i = 0; i < levelIcons; i++)
            {
                this.drawIcon(g, 38, (i << 4) + 56, 118);
            }

            for (int i = 0; i < 3; i++)
            {
                g.drawLine(53, 81 + 26 * i, 56, 81 + 26 * i);
                g.drawLine(53, 83 + 26 * i, 56, 83 + 26 * i);
            }

            // Experience bar: 80·experience/threshold pixels, at most 80; at level 1 with 150
            // experience the threshold is 200 and the bar is 60 pixels. Below level 5 the text
            // shows experience/threshold, at level 5 only experience.
            long threshold = 100 + 100 * this.level * this.level * this.level;
            long exp = this.experience;
            g.setColor(32768);
            g.drawRect(66, 153, 80, 1);
            g.setColor(65280);

            if (exp > 0L)
            {
                g.drawRect(66, 153, (int) (80L > exp * 80L / threshold ? exp * 80L / threshold : 80L), 1);
            }
            if (this.level < 5)
            {
                g.drawString("" + exp + "/" + threshold, 106, 158, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                g.drawString("" + exp, 106, 158, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws a frame of the tile sheet at (x, y); callers pass a record's frame byte minus 2, or
     * fixed icon numbers.
     */
    private void drawIcon(Graphics g, int frame, int x, int y)
    {
        this.tileSprite.drawFrame(g, 0, frame, x, y);
    }

    /**
     * Writes record 2 as follows: experience in 8 bytes, most significant first; currentMap in 2
     * bytes; playerStateOffset in 4; the player's x, y, z and direction; the state length in 2
     * bytes; then all state bytes. That makes 20 + length bytes, and the result of writeRecord is
     * returned.
     */
    protected final int saveGame(int slot)
    {
        byte[] data = new byte[18 + (this.entityStates.length + 2)];
        data[0] = (byte) (this.experience >> 56);
        data[1] = (byte) (this.experience >> 48);
        data[2] = (byte) (this.experience >> 40);
        data[3] = (byte) (this.experience >> 32);
        data[4] = (byte) (this.experience >> 24);
        data[5] = (byte) (this.experience >> 16);
        data[6] = (byte) (this.experience >> 8);
        data[7] = (byte) this.experience;
        data[8] = (byte) (this.currentMap >> 8);
        data[9] = (byte) this.currentMap;
        data[10] = (byte) (this.playerStateOffset >> 24);
        data[11] = (byte) (this.playerStateOffset >> 16);
        data[12] = (byte) (this.playerStateOffset >> 8);
        data[13] = (byte) this.playerStateOffset;
        data[14] = this.actors[0].x[0];
        data[15] = this.actors[0].y[0];
        data[16] = this.actors[0].z[0];
        data[17] = this.actors[0].direction[0];
        int j = this.entityStates.length;
        data[18] = (byte) (j >> 8);
        data[19] = (byte) j;
        System.arraycopy(this.entityStates, 0, data, 20, j);
        return this.game.writeRecord(data, 2);
    }

    /**
     * Writes record 1 as profile[0] then profile[1], each preceded by a big-endian 2-byte length;
     * a null string gets length 0. A name of three bytes and a null code give 0, 3, the three
     * bytes, 0, 0.
     */
    protected final int saveNames(int slot)
    {
        int size = 0;
        if (this.game.profile[0] != null)
        {
            size = this.game.profile[0].getBytes().length;
        }
        size += 2;
        if (this.game.profile[1] != null)
        {
            size += this.game.profile[1].getBytes().length;
        }
        size += 2;
        byte[] data = new byte[size];
        int length = 0;
        if (this.game.profile[0] != null)
        {
            length = this.game.profile[0].getBytes().length;
        }
        data[0] = (byte) (length >> 8);
        data[1] = (byte) length;
        if (this.game.profile[0] != null && length != 0)
        {
            System.arraycopy(this.game.profile[0].getBytes(), 0, data, 2, length);
        }
        int pos = 2 + length;
        int codeLength = 0;
        if (this.game.profile[1] != null)
        {
            codeLength = this.game.profile[1].getBytes().length;
        }
        data[pos++] = (byte) (codeLength >> 8);
        data[pos++] = (byte) codeLength;
        if (this.game.profile[1] != null && codeLength != 0)
        {
            System.arraycopy(this.game.profile[1].getBytes(), 0, data, pos, codeLength);
        }
        return this.game.writeRecord(data, 1);
    }

    /**
     * Reads record 1 in the layout that saveNames writes. The profile changes only when both
     * strings parse; a missing or short record returns false and leaves it as it was.
     */
    protected final boolean loadNames(int slot)
    {
        byte[] data;
        if ((data = this.game.readRecord(1)) == null)
        {
            return false;
        }
        String name;
        String code;
        try
        {
            int pos = 0;
            int length;
            if ((length = (data[pos] + 256) % 256 << 8 | (data[pos + 1] + 256) % 256) != 0)
            {
                name = new String(data, pos + 2, length);
            }
            else
            {
                name = "";
            }
            pos += 2 + length;
            length = (data[pos] + 256) % 256 << 8 | (data[pos + 1] + 256) % 256;
            pos += 2;
            if (length != 0)
            {
                code = new String(data, pos, length);
            }
            else
            {
                code = "";
            }
        }
        catch (Exception exception)
        {
            return false;
        }
        this.game.profile[0] = name;
        this.game.profile[1] = code;
        return true;
    }

    /**
     * Reads record 2 in the layout that saveGame writes. Only if every field parses does it apply
     * the map number, the player's position and direction, the state array, the player offset and
     * experience. No map is loaded here.
     */
    protected final boolean loadGame(int slot)
    {
        byte[] data;
        if ((data = this.game.readRecord(2)) == null)
        {
            return false;
        }
        long exp;
        int map;
        int offset;
        int x;
        int y;
        int z;
        int dir;
        byte[] states;
        try
        {
            exp = (long) (data[0] + 256) % 256 << 56 | (long) (data[1] + 256) % 256 << 48 | (long) (data[2] + 256) % 256 << 40 | (long) (data[3] + 256) % 256 << 32 | (long) (data[4] + 256) % 256 << 24 | (data[5] + 256) % 256 << 16 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256;
            map = (data[8] + 256) % 256 << 8 | (data[9] + 256) % 256;
            offset = (data[10] + 256) % 256 << 24 | (data[11] + 256) % 256 << 16 | (data[12] + 256) % 256 << 8 | (data[13] + 256) % 256;
            x = (data[14] + 256) % 256;
            y = (data[15] + 256) % 256;
            z = (data[16] + 256) % 256;
            dir = (data[17] + 256) % 256;
            int length;
            states = new byte[length = (data[18] + 256) % 256 << 8 | (data[19] + 256) % 256];
            System.arraycopy(data, 20, states, 0, length);
        }
        catch (Exception exception)
        {
            return false;
        }
        this.currentMap = map;
        this.actors[0].x[0] = (byte) x;
        this.actors[0].y[0] = (byte) y;
        this.actors[0].z[0] = (byte) z;
        this.actors[0].setDirection(dir, 0);
        this.entityStates = states;
        this.playerStateOffset = offset;
        this.experience = exp;
        return true;
    }

    /**
     * Counts a resource's bytes by reading one byte at a time. Starting from -1 cancels the final
     * end-of-stream read, so a 3-byte resource gives 3. A stream that cannot be opened, as before
     * startupStage reaches 1, gives -1.
     */
    private static int countResourceBytes(Class c, String t)
    {
        int i = -1;
        try
        {
            InputStream inputstream = getResource(c, t);
            int j = 0;
            while (j != -1)
            {
                j = inputstream.read();
                i++;
            }
            inputstream.close();
        }
        catch (Exception exception)
        {
        }

        return i;
    }

    /**
     * Loads the whole resource into memory and returns it as a ByteArrayInputStream, or null when
     * it is missing, empty or unreadable. initLevel and loadLevel read from this copy.
     */
    public static InputStream openResource(Class c, String t)
    {
        ByteArrayInputStream bytearrayinputstream = null;
        int i;
        if ((i = countResourceBytes(c, t)) > 0)
        {
            try
            {
                InputStream inputstream = getResource(c, t);
                byte[] abyte0 = new byte[i];

                for (int j = 0; j < i; j++)
                {
                    inputstream.read(abyte0, j, 1);
                }

                inputstream.close();
                bytearrayinputstream = new ByteArrayInputStream(abyte0);
            }
            catch (Exception exception)
            {
            }
        }

        return bytearrayinputstream;
    }

    /**
     * Key schedule of the RC4 stream cipher. It permutes 0 to 255 under the key, repeating the key
     * as needed, and resets the two indices that crypt continues from.
     */
    private void initCipher(byte[] key)
    {
        for (int i = 0; i < 256; i++)
        {
            this.cipherState[i] = (byte) i;
        }

        int j = 0;
        for (int k = 0; k < 256; k++)
        {
            // Because + binds tighter than &, the mask applies to the whole sum and keeps j in 0
            // to 255 even though the bytes added are signed.
            j = j + this.cipherState[k] + key[k % key.length] & 0xff;
            byte swap = this.cipherState[k];
            this.cipherState[k] = this.cipherState[j];
            this.cipherState[j] = swap;
        }

        this.cipherI = 0;
        this.cipherJ = 0;
    }

    /**
     * Hashes a string's bytes from last to first. Starting at 147, each step multiplies by 147 and
     * XORs the signed byte, with int overflow wrapping. For the single byte 1 the result is
     * 147·147 ^ 1 = 21608.
     */
    static final int hashString(String s)
    {
        byte[] bytes = s.getBytes();
        int l = 147;
        try
        {
            int length = bytes.length;
            while (length > 0)
            {
                length--;
                l = l * 147 ^ bytes[length];
            }
            return l;
        }
        catch (Exception exception)
        {
            return l;
        }
    }

    /**
     * Current time in milliseconds once startupStage is 1 or more, and 0 before that.
     */
    public static long now()
    {
        if (startupStage >= 1)
        {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Opens a resource through c, or through the class of a string literal with a leading slash
     * added when c is null. It returns null until startupStage reaches 1.
     */
    public static InputStream getResource(Class c, String t)
    {
        if (startupStage >= 1)
        {
            if (c != null)
            {
                return c.getResourceAsStream(t);
            }
            if (!t.startsWith("/"))
            {
                t = "/" + t;
            }
            return "".getClass().getResourceAsStream(t);
        }
        return null;
    }

    /**
     * Subtracts 1 from each char and XORs the result with its position. 'b' at position 0 becomes
     * 'a', and at position 2 it becomes 'c'.
     */
    private static String decodeString(String t)
    {
        char[] ac = new char[t.length()];
        t.getChars(0, t.length(), ac, 0);
        int i = 0;
        for (int j = 0; j < ac.length; j++)
        {
            ac[j] = (char) (ac[j] - 1 ^ i++);
        }

        return new String(ac);
    }

    /**
     * Produces RC4 keystream from the saved indices and XORs it with source bytes from position 8
     * into target from position 0, the layout decryptData uses. It then saves the indices, so a
     * later call continues the same stream.
     */
    private void crypt(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length)
    {
        int i = this.cipherI;
        int j = this.cipherJ;
        for (int k = 0; k < length; k++)
        {
            i = i + 1 & 0xff;
            j = j + this.cipherState[i] & 0xff;
            byte swap = this.cipherState[i];
            this.cipherState[i] = this.cipherState[j];
            this.cipherState[j] = swap;
            target[0 + k] = (byte) (source[8 + k] ^ this.cipherState[this.cipherState[i] + this.cipherState[j] & 0xff]);
        }

        this.cipherI = i;
        this.cipherJ = j;
    }

    /**
     * Loads the SHA-1 initial chaining values and fresh buffers; finishHash drops the buffers, so
     * every digest needs this call first.
     */
    private final void resetSha1()
    {
        this.hashA = 0x67452301;
        this.hashB = 0xefcdab89;
        this.hashC = 0x98badcfe;
        this.hashD = 0x10325476;
        this.hashE = 0;
        this.hashBits = 0L;
        this.hashLength = 0;
        this.hashE = 0xc3d2e1f0;
        this.hashBuffer = new byte[64];
        this.hashWords = new int[80];
    }

    /**
     * Stores j big-endian in the four bytes at i.
     */
    private static void writeInt(byte[] abyte0, int i, int j)
    {
        abyte0[i] = (byte) (j >> 24);
        abyte0[i + 1] = (byte) (j >>> 16);
        abyte0[i + 2] = (byte) (j >>> 8);
        abyte0[i + 3] = (byte) j;
    }

    /**
     * One SHA-1 compression of the 64 bytes at offset. It expands them to 80 words with
     * rotate-left-by-1, runs four rounds of 20 steps with their functions and constants, and adds
     * the result into the chaining values. hashBits grows by 512 per block.
     */
    private void processBlock(byte[] block, int offset)
    {
        int[] words = this.hashWords;
        int i = 0;
        while (i < 16)
        {
            // The first byte needs no mask, because shifting it by 24 pushes its sign bits out of
            // the int.
            words[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++)
        {
            int w = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = w << 1 | w >>> 31;
        }

        int a = this.hashA;
        int b = this.hashB;
        int c = this.hashC;
        int d = this.hashD;
        int e = this.hashE;
        int t;
        for (t = 0; t < 20; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 40; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 60; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 80; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.hashA += a;
        this.hashB += b;
        this.hashC += c;
        this.hashD += d;
        this.hashE += e;
        this.hashBits += 512L;
    }

    /**
     * Pads the buffered tail with 0x80 (written as -128), zeros and the 64-bit message length in
     * bits, then returns the 20-byte digest. One extra block is processed when more than 56 bytes
     * are used after the 0x80. With 10 bytes buffered after one full block, the length is 512 + 80
     * = 592 bits.
     */
    private final byte[] finishHash()
    {
        byte[] digest = new byte[20];
        byte[] buffer;
        if ((buffer = this.hashBuffer) != null)
        {
            int length = this.hashLength;
            long bits = this.hashBits + (length << 3);
            buffer[length++] = -128;
            if (length > 56)
            {
                while (length < 64)
                {
                    buffer[length++] = 0;
                }

                this.processBlock(buffer, 0);
                length = 0;
            }
            while (length < 56)
            {
                buffer[length++] = 0;
            }

            writeInt(buffer, 56, (int) (bits >> 32));
            writeInt(buffer, 60, (int) bits);
            this.processBlock(buffer, 0);
            this.hashBuffer = null;
            this.hashWords = null;
        }
        writeInt(digest, 0, this.hashA);
        writeInt(digest, 4, this.hashB);
        writeInt(digest, 8, this.hashC);
        writeInt(digest, 12, this.hashD);
        writeInt(digest, 16, this.hashE);
        return digest;
    }

    /**
     * Tops up a partly filled buffer to 64 bytes and processes it, then processes whole blocks
     * straight from data and buffers the rest. With 10 bytes buffered and 70 new bytes, 54
     * complete one block and 16 stay buffered.
     */
    private void updateHash(byte[] data, int offset, int length)
    {
        if (this.hashLength > 0)
        {
            int space = 64 - this.hashLength;
            if (length >= space)
            {
                System.arraycopy(data, offset, this.hashBuffer, this.hashLength, space);
                this.processBlock(this.hashBuffer, 0);
                this.hashLength = 0;
                offset += space;
                length -= space;
            }
        }
        for (; length >= 64; length -= 64)
        {
            this.processBlock(data, offset);
            offset += 64;
        }

        System.arraycopy(data, offset, this.hashBuffer, this.hashLength, length);
        this.hashLength += length;
    }

    /**
     * Reads the big-endian int at i.
     */
    private static int readInt(byte[] abyte0, int i)
    {
        return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
    }

    /**
     * Checks and decrypts splashData. Byte 0 must equal keyByte, bytes 1 to 7 go into the key
     * digest, and the bytes from 8 on are ciphertext. The cipher key is the SHA-1 of bytes 1 to 7
     * followed by a 16-byte key built from two decoded strings. The plaintext holds a 4-byte
     * output size, a 4-byte marker that must be -1, the payload, and a 20-byte SHA-1 of the 8
     * header bytes plus all the plaintext before it. Any mismatch or exception returns null.
     */
    private byte[] decryptData()
    {
        try
        {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("g7g37h3d").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("fc437>a6").getBytes(), 0, key, 8, 8);
            byte[] data = splashData;
            int length;
            if ((length = data.length) >= 36 && data[0] == this.keyByte)
            {
                this.resetSha1();
                this.updateHash(data, 1, 7);
                this.updateHash(key, 0, key.length);
                this.initCipher(this.finishHash());
                // 36 is the smallest valid length: 8 header bytes, 8 bytes of size and marker, and
                // the 20-byte digest. The payload copied out is length - 36 bytes.
                byte[] plain = new byte[length - 8];
                this.crypt(data, 8, plain, 0, length - 8);
                // the decrypted block ends with a SHA-1 of the header and the payload
                this.resetSha1();
                this.updateHash(data, 0, 8);
                this.updateHash(plain, 0, length - 28);
                byte[] digest = this.finishHash();
                for (int i = 0; i < 20; i++)
                {
                    if (digest[i] != plain[length - 28 + i])
                    {
                        throw new IllegalArgumentException();
                    }
                }

                int size = readInt(plain, 0);
                int marker = readInt(plain, 4);
                byte[] result = new byte[size];
                if (marker == -1)
                {
                    System.arraycopy(plain, 8, result, 0, length - 36);
                    return result;
                }
                throw new IllegalArgumentException();
            }
            throw new IllegalArgumentException();
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * keyStrings receives the decrypted data's leading 20 big-endian ints as decimal text, and the
     * rest becomes the splash image. Any failure, including a null result from decryptData, ends
     * the MIDlet through notifyDestroyed.
     */
    private void loadSplash()
    {
        try
        {
            splashData = this.decryptData();
            int pos = 0;
            // the first 80 bytes hold the check values
            for (int i = 0; i < keyStrings.length; i++)
            {
                keyStrings[i] = "" + ((splashData[pos] & 0xff) << 24 | (splashData[pos + 1] & 0xff) << 16 | (splashData[pos + 2] & 0xff) << 8 | splashData[pos + 3] & 0xff);
                pos += 4;
            }
            this.splashImage = Image.createImage(splashData, 80, splashData.length - 80);
            splashData = null;
            if (this.splashImage == null)
            {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception exception)
        {
            splashData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Splash canvas: it decrypts the splash, switches to full screen and becomes the current
     * display. run is not called here; it must run on its own thread to get past the splash.
     */
    public IsoCanvas(MIDlet midlet)
    {
        this.frameDelay = 64;
        this.splashDuration = 2048L;
        elapsed = 0L;
        IsoCanvas.midlet = midlet;
        this.loadSplash();
        this.setFullScreenMode(true);
        Display.getDisplay(IsoCanvas.midlet).setCurrent(this);
    }

    /**
     * Repaints the splash about every 64 ms and adds 64 to elapsed per frame shown, so elapsed
     * ends at 2048 after 32 frames. While the canvas is hidden the loop keeps going without
     * counting. Afterwards startupStage rises, which enables resources, and the MIDlet's game is
     * initialised and started, with exceptions there dropped.
     */
    public final void run()
    {
        while (elapsed < this.splashDuration)
        {
            if (this.isShown())
            {
                long start = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                int spent;
                // Only the remaining time is slept, so a slow repaint shortens the sleep instead
                // of adding to it. elapsed grows by frameDelay either way.
                if ((spent = (int) (System.currentTimeMillis() - start)) < this.frameDelay)
                {
                    try
                    {
                        Thread.sleep(this.frameDelay - spent);
                    }
                    catch (Exception exception)
                    {
                    }
                    elapsed += (long) this.frameDelay;
                    continue;
                }
                elapsed += (long) this.frameDelay;
            }
        }
        startupStage++;

        try
        {
            ((IsoRPG) midlet).initGame();
            ((IsoRPG) midlet).startGame();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Draws only during the splash: a black fill and the centred splash image (anchor 3 is HCENTER
     * | VCENTER). After the splash it draws nothing.
     */
    public final void paint(Graphics g)
    {
        if (startupStage < 1)
        {
            // decode one check value per frame while the splash is shown
            if (this.stringIndex < 20)
            {
                keyStrings[this.stringIndex] = decodeString(keyStrings[this.stringIndex]);
                this.stringIndex++;
            }

            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            if (this.splashImage != null)
            {
                g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
        }
    }
}
