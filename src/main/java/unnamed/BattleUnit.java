/*
 * Holds a group of battle units as parallel byte arrays indexed by unit number, and runs their
 * per-tick behaviour on the isometric map of the shared static world. Stats are not stored per
 * unit. Each unit's record is found from the tile id at its cell, through tileInfo bytes 8 and 9
 * and recordOffsets into world.stats; team -1 units instead use the single record at
 * world.offMapRecord. allFinished calls takeTurn for every unit. takeTurn picks a move for AI
 * teams, then advances walking, bumping or tile-interaction states, calling computeDamage,
 * changeHealth and applyTileEffect along the way. syncDimensions and setRenderer must have run
 * before any turn or placement, since all cell indexing reads the static map sizes and every
 * sprite call goes through the renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleUnit {
    /**
     * Shared by every BattleUnit instance; each constructor call replaces it, so all groups work
     * on the last world passed in.
     */
    public static BattleField world;

    // Per-unit properties
    public byte[] facings;
    /**
     * Team code that selects the AI branch in takeTurn. -1 marks a unit whose stats live at
     * world.offMapRecord and which fog of war draws through renderer slot 2. For other teams,
     * applyTerrain rewrites this value from the cell's record.
     */
    public byte[] teams;
    /**
     * 0 is idle, 1 is a two-tick bump toward the facing cell, and 7 to 10 are a step to a
     * neighbouring cell. -1 is defeated and -2 is a free slot that a spawning tile can fill;
     * takeTurn skips both.
     */
    public byte[] states;
    /**
     * Cell coordinates. The flat cell index is x * mapColumns * mapDepth + y * mapDepth + z, so y
     * is the level while x and z span the floor.
     */
    public byte[] xCoords;
    public byte[] yCoords;
    public byte[] zCoords;
    /**
     * Remaining sprite offset of the current step. takeTurn removes 2 and 1 of it per tick, so a
     * fresh step of 8 by 4 ends after four ticks.
     */
    public byte[] moveX;
    public byte[] moveY;
    public byte[] progress;
    /**
     * Tile id that the unit's own tile covers. It is written back to the old cell when the unit
     * leaves; the starting value of -1 means an empty cell.
     */
    public byte[] tileUnderUnit;
    /**
     * Countdown for the damage digit in draw. It is set to 3 after a hit and decremented once per
     * draw until it reaches a multiple of 4.
     */
    public byte[] animFrames;

    // Rendering
    public UnitRenderer renderer;
    /**
     * Number of slots that allFinished walks through.
     */
    public byte unitCount;
    /**
     * A value of 1 selects the wider digit offset in draw; any other value uses the narrower one.
     */
    public byte spriteSize;

    // Cached map info
    public static byte mapRows;
    /**
     * mapRows bounds x and mapDepth bounds z in the walking check, while mapColumns only scales y
     * in the cell index. All three stay 0 until syncDimensions copies them from the world.
     */
    public static byte mapColumns;
    public static byte mapDepth;

    /**
     * Allocates every per-unit array at initUnits slots. Facing, team and tileUnderUnit start at
     * -1, so draw and advanceAnimation ignore a slot until setFacing runs, and a fresh unit counts
     * as team -1 until a team is assigned. Coordinates start at 0.
     */
    public BattleUnit(BattleField world, int animFPS, int initUnits, int spriteSize) {
        BattleUnit.world = world;
        int size = initUnits;
        this.unitCount = (byte) size;
        this.spriteSize = (byte) spriteSize;
        facings = new byte[size];
        teams = new byte[size];
        states = new byte[size];
        xCoords = new byte[size];
        yCoords = new byte[size];
        zCoords = new byte[size];
        moveX = new byte[size];
        moveY = new byte[size];
        progress = new byte[size];
        tileUnderUnit = new byte[size];
        animFrames = new byte[size];
        for (int ai = 0; ai < size; ai++) {
            facings[ai] = -1;
            tileUnderUnit[ai] = -1;
            teams[ai] = -1;
            states[ai] = 0;
            moveX[ai] = 0;
            moveY[ai] = 0;
            progress[ai] = 0;
            animFrames[ai] = 0;
        }
    }

    /**
     * Converts a cell to its isometric screen position. Each +x moves the sprite half a tile right
     * and down, each +z half a tile left and down, and each level up raises it by blockHeight
     * minus tileHeight. With tileWidth 32, tileHeight 16 and blockHeight 24, cell (3,1,1) gets x =
     * 32 + originX and y = 24 + originY - (heightOffset - 24).
     */
    public void placeAt(int x, int y, int z, int i) {
        xCoords[i] = (byte) x;
        yCoords[i] = (byte) y;
        zCoords[i] = (byte) z;
        // Under fog of war, a team -1 unit is drawn with renderer slot 2 instead of its own index;
        // the same substitution repeats in each renderer call below.
        int ri = world.fogOfWar && teams[i] == -1 ? 2 : i;
        renderer.placeSprite((x - z) * (world.tileWidth >> 1) + world.originX,
                (x + z) * (world.tileHeight >> 1) - y * (world.blockHeight - world.tileHeight) + world.originY - (renderer.getHeightOffset() - world.blockHeight), ri);
    }

    /**
     * Moves the sprite by a screen delta without touching the cell coordinates; dz is folded into
     * the vertical offset.
     */
    public void shiftSprite(int dx, int dy, int dz, int i) {
        int ri = world.fogOfWar && teams[i] == -1 ? 2 : i;
        renderer.moveSprite(dx, dy - dz, ri);
    }

    /**
     * Must run before any cell index or bounds check, because those read these static copies
     * rather than the world.
     */
    public void syncDimensions() {
        mapRows = world.mapRows;
        mapColumns = world.mapColumns;
        mapDepth = world.mapDepth;
    }

    /**
     * Re-derives a non -1 unit's team from its cell record. Byte 14 is used when the unit is
     * healthy, and byte 15 when hp is under half of max and also below the hp in offMapRecord. For
     * example, max 20, hp 9 and offMapRecord hp 12 pick byte 15, while hp 10 picks byte 14.
     */
    public void applyTerrain(int i) {
        if (teams[i] == -1)
            return;
        byte ux = xCoords[i];
        byte uy = yCoords[i];
        byte uz = zCoords[i];
        // Builds the record pointer: tileInfo bytes 9 and 8 of the tile id form an unsigned 16-bit
        // index, high byte first. The + 256 % 256 turns a signed byte into 0..255, so bytes -1 and
        // 2 give 65280 | 2 = 65282.
        int ptr = ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 9] + 256) % 256 << 8)
                | ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 8] + 256) % 256);
        short offset = world.recordOffsets[ptr];

        byte hp = world.stats[offset + 4];
        byte maxHp = world.stats[offset + 3];
        // Every record stores hp at byte 4 and max hp at byte 3.
        byte otherHp = world.stats[world.offMapRecord + 4];

        if (hp < maxHp / 2 && hp < otherHp)
            teams[i] = world.stats[offset + 15];
        else
            teams[i] = world.stats[offset + 14];
    }

    // Combat damage calculation
    public int computeDamage(BattleUnit ac, int ai, BattleUnit dc, int di) {
        // A team -1 side uses offMapRecord; any other side uses the record of the tile at its
        // cell, found as in applyTerrain.
        int aFinal;
        if (ac.teams[ai] == -1)
            aFinal = world.offMapRecord;
        else
            aFinal = world.recordOffsets[(world.tileInfo[world.tiles[ac.xCoords[ai] * mapColumns * mapDepth + ac.yCoords[ai] * mapDepth + ac.zCoords[ai]] * 10 + 9] + 256) % 256 << 8
                    | (world.tileInfo[world.tiles[ac.xCoords[ai] * mapColumns * mapDepth + ac.yCoords[ai] * mapDepth + ac.zCoords[ai]] * 10 + 8] + 256) % 256];
        int dFinal;
        if (dc.teams[di] == -1)
            dFinal = world.offMapRecord;
        else
            dFinal = world.recordOffsets[(world.tileInfo[world.tiles[dc.xCoords[di] * mapColumns * mapDepth + dc.yCoords[di] * mapDepth + dc.zCoords[di]] * 10 + 9] + 256) % 256 << 8
                    | (world.tileInfo[world.tiles[dc.xCoords[di] * mapColumns * mapDepth + dc.yCoords[di] * mapDepth + dc.zCoords[di]] * 10 + 8] + 256) % 256];

        // Attack comes from byte 7 of the attacker and defence from byte 9 of the defender. When
        // the defender uses offMapRecord, the attacker gains level + 1; otherwise the defender
        // gains it.
        int aSkill = world.stats[aFinal + 7];
        int dSkill = world.stats[dFinal + 9];

        if (dFinal == world.offMapRecord)
            aSkill += world.level + 1;
        else
            dSkill += world.level + 1;

        int acc;
        // Hit roll: a random magnitude modulo aSkill + dSkill, which hits when it is at most
        // aSkill. With aSkill 5 and dSkill 3 plus the level-0 bonus of 1, the roll is 0..8 and 6
        // of the 9 values hit.
        if (((acc = world.random.nextInt()) < 0 ? -acc : acc) % (aSkill + dSkill) <= aSkill) {
            // Damage ranges from byte 5 (low) toward byte 6 (high) of the attacker, minus block
            // byte 8 of the defender. Against the offMapRecord side the high end gains 2 * (level
            // + 1); otherwise block gains level + 1.
            int lDmg = world.stats[aFinal + 5];
            int sDmg = world.stats[aFinal + 6];
            int sBlk = world.stats[dFinal + 8];

            if (dFinal == world.offMapRecord)
                sDmg += (world.level + 1) << 1;
            else
                sBlk += world.level + 1;

            // Example: low 2, high 6 and block 1 at level 0 give block 2, so damage is 2 + (0..3)
            // - 2 = 0..3. The floor raises that to 1..3.
            int dmg = (lDmg + ((acc = world.random.nextInt()) < 0 ? -acc : acc) % (sDmg - lDmg)) - sBlk;
            if (dmg < 1)
                dmg = 1;
            return dmg;
        }
        // 0 marks a miss; callers test dmg > 0 to tell whether the attack hit.
        return 0;
    }

    /**
     * Runs one tick for each unit in index order and stops at the first takeTurn that returns
     * false. That happens only when an attack would bring unit 0 of world.armies[0] to 0 hp or
     * below; later units then skip this tick.
     */
    public boolean allFinished() {
        for (int i = 0; i < unitCount; i++) {
            if (!takeTurn(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks a random facing through the mapping 0→0, 1→2, 2→1, 3→3. It starts a step (state 7) if
     * canMoveTo accepts; otherwise the old facing is put back, so a blocked attempt leaves the
     * unit as it was.
     */
    public void wander(int i) {
        int rn = world.random.nextInt() & 3;
        byte ori = getFacing(i);
        setFacing(rn % 3 == 0 ? rn : 3 - rn, i);
        if (world.canMoveTo(1, 7, i))
            setState(7, i);
        else
            setFacing(ori, i);
    }

    /**
     * Returns false only when this unit's strike would defeat unit 0 of world.armies[0]; skipped,
     * stunned and blocked units all return true. The first switch chooses a new action for idle
     * units by team, and the second advances whatever state the unit is now in, so a step chosen
     * here starts moving in the same tick.
     */
    public boolean takeTurn(int i) {
        int ux = xCoords[i];
        byte uy = yCoords[i];
        int uz = zCoords[i];
        // Units that are defeated (-1) or in a free slot (-2) take no turn.
        if (states[i] == -1 || states[i] == -2)
            return true;

        int own;
        if (teams[i] != -1) {
            int vPtr = ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 9] + 256) % 256 << 8)
                    | ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 8] + 256) % 256);
            own = world.recordOffsets[vPtr];
            // A record whose byte 2 equals 1 is inactive, and the unit does nothing.
            if (world.stats[own + 2] == 1)
                return true;

            // Byte 19 is the attack cooldown and counts down every turn. Byte 18 is a stun
            // counter, set by a non-fatal hit in the bump code below; while it is above 0 the unit
            // loses its whole turn.
            if (world.stats[own + 19] > 0)
                world.stats[own + 19]--;
            if (world.stats[own + 18] > 0) {
                world.stats[own + 18]--;
                return true;
            }
        } else {
            // Team -1 units only count down the cooldown in offMapRecord; they have no stun
            // counter and no AI branch below.
            own = world.offMapRecord;
            if (world.stats[own + 19] > 0)
                world.stats[own + 19]--;
        }

        switch (teams[i]) {
            // Team 0 chases unit 0 of world.armies[0] on the same level and wanders on any other
            // level. Facing 0 lowers z, 1 raises x, 2 raises z and 3 lowers x, so mapping sX > 0
            // to 3 and sZ > 0 to 0 turns the unit toward the target.
            case 0: {
                if (states[i] == 0) {
                    if (yCoords[i] - world.armies[0].yCoords[0] != 0) {
                        wander(i);
                    } else {
                        int dX = xCoords[i] - world.armies[0].xCoords[0];
                        int dZ = zCoords[i] - world.armies[0].zCoords[0];
                        int sX = dX < 0 ? -1 : (dX > 0 ? 1 : 0);
                        int dX2 = dX < 0 ? -dX : dX;
                        int sZ = dZ < 0 ? -1 : (dZ > 0 ? 1 : 0);
                        int dZ2 = dZ < 0 ? -dZ : dZ;
                        byte oldOri = getFacing(i);
                        int acted = 0;
                        // Same z: when one cell away along x the unit strikes. Otherwise it steps
                        // along x toward the target and, if blocked, tries a random z direction.
                        if (sZ == 0) {
                            if (dX2 == 1) {
                                byte dir = (byte) (sX > 0 ? 3 : 1);
                                oldOri = dir;
                                // The strike runs only when the cooldown is 0, and it reloads the
                                // cooldown from byte 11. The direction of the target is only kept
                                // in oldOri; the acted == 0 path below applies it with setFacing,
                                // which turns the unit to face its target.
                                if (world.stats[own + 19] == 0) {
                                    world.stats[own + 19] = world.stats[own + 11];
                                    int dmg = computeDamage(this, i, world.armies[0], 0);
                                    // A failed changeHealth means the target would drop to 0 or
                                    // below, so takeTurn returns false at once and allFinished
                                    // ends the tick.
                                    if (!world.armies[0].changeHealth(0, -dmg))
                                        return false;
                                    if (dmg > 0) {
                                        // Starts the damage digit only when the counter sits at a
                                        // multiple of 4 (no digit showing), so a hit during a
                                        // running countdown does not restart it.
                                        if (world.armies[0].animFrames[0] % 4 == 0)
                                            world.armies[0].animFrames[0] = 3;
                                        world.hud.notify(128);
                                    }
                                    // State 1 plays the two-tick bump through advanceAnimation,
                                    // starting in the second switch this same tick.
                                    if (getState(i) != 1)
                                        setState(1, i);
                                }
                            } else {
                                setFacing(sX > 0 ? 3 : 1, i);
                                if (world.canMoveTo(1, 7, i))
                                    acted = 1;
                                else {
                                    setFacing((world.random.nextInt() & 1) == 0 ? 2 : 0, i);
                                    if (world.canMoveTo(1, 7, i))
                                        acted = 1;
                                }
                            }
                        } else if (sX == 0) {
                            // Mirror of the x branch along z: the unit strikes when one cell away,
                            // and otherwise steps toward the target with a random x facing as
                            // fallback.
                            if (dZ2 == 1) {
                                byte dir = (byte) (sZ > 0 ? 0 : 2);
                                oldOri = dir;
                                if (world.stats[own + 19] == 0) {
                                    world.stats[own + 19] = world.stats[own + 11];
                                    int dmg = computeDamage(this, i, world.armies[0], 0);
                                    if (!world.armies[0].changeHealth(0, -dmg))
                                        return false;
                                    if (dmg > 0) {
                                        if (world.armies[0].animFrames[0] % 4 == 0)
                                            world.armies[0].animFrames[0] = 3;
                                        world.hud.notify(128);
                                    }
                                    if (getState(i) != 1)
                                        setState(1, i);
                                }
                            } else {
                                setFacing(sZ > 0 ? 0 : 2, i);
                                if (world.canMoveTo(1, 7, i))
                                    acted = 1;
                                else {
                                    setFacing((world.random.nextInt() & 1) == 0 ? 1 : 3, i);
                                    if (world.canMoveTo(1, 7, i))
                                        acted = 1;
                                }
                            }
                        } else {
                            // AI-POSITIONING
                            if ((world.random.nextInt() & 1) == 0) {
                                // Diagonal offset: a coin flip picks which axis to try first. If
                                // neither axis works, the pair is tried again in the reverse order
                                // before the unit gives up.
                                setFacing(sZ > 0 ? 0 : 2, i);
                                if (world.canMoveTo(1, 7, i))
                                    acted = 1;
                                else {
                                    setFacing(sX > 0 ? 3 : 1, i);
                                    if (world.canMoveTo(1, 7, i))
                                        acted = 1;
                                }
                                if (acted == 0) {
                                    setFacing(sX > 0 ? 3 : 1, i);
                                    if (world.canMoveTo(1, 7, i))
                                        acted = 1;
                                    else {
                                        setFacing(sZ > 0 ? 0 : 2, i);
                                        if (world.canMoveTo(1, 7, i))
                                            acted = 1;
                                    }
                                }
                            } else {
                                setFacing(sX > 0 ? 3 : 1, i);
                                if (world.canMoveTo(1, 7, i))
                                    acted = 1;
                                else {
                                    setFacing(sZ > 0 ? 0 : 2, i);
                                    if (world.canMoveTo(1, 7, i))
                                        acted = 1;
                                }
                                if (acted == 0) {
                                    setFacing(sZ > 0 ? 0 : 2, i);
                                    if (world.canMoveTo(1, 7, i))
                                        acted = 1;
                                    else {
                                        setFacing(sX > 0 ? 3 : 1, i);
                                        if (world.canMoveTo(1, 7, i))
                                            acted = 1;
                                    }
                                }
                            }
                        }
                        // acted means canMoveTo accepted the current facing, so a step starts.
                        // Otherwise the facing reverts to oldOri, which after a strike is the
                        // direction of the target.
                        if (acted != 0)
                            setState(7, i);
                        else
                            setFacing(oldOri, i);
                    }
                }
                break;
            }
            // Teams 1 and 2 use the opposite facing for each sign (sX > 0 gives 1, which raises
            // x), so they step away from unit 0 of world.armies[0]. They try the axis with the
            // larger distance first, then away on the other axis, and finally toward the target on
            // that other axis.
            case 1:
            case 2: {
                if (states[i] == 0) {
                    if (yCoords[i] - world.armies[0].yCoords[0] != 0) {
                        wander(i);
                    } else {
                        int dX = xCoords[i] - world.armies[0].xCoords[0];
                        int dZ = zCoords[i] - world.armies[0].zCoords[0];
                        int sX = dX < 0 ? -1 : (dX > 0 ? 1 : 0);
                        int dX2 = dX < 0 ? -dX : dX;
                        int sZ = dZ < 0 ? -1 : (dZ > 0 ? 1 : 0);
                        int dZ2 = dZ < 0 ? -dZ : dZ;
                        byte oldOri = (byte) getFacing(i);
                        int acted = 0;
                        // Ties, including both distances being 0, try the z axis first. A zero
                        // sign on the tried axis is replaced by a random direction.
                        if (dX2 > dZ2) {
                            byte dir;
                            // Try horizontal p1
                            if (sX == 0)
                                dir = (byte) ((world.random.nextInt() & 1) == 0 ? 1 : 3);
                            else
                                dir = (byte) (sX > 0 ? 1 : 3);
                            setFacing(dir, i);
                            if (world.canMoveTo(1, 7, i))
                                acted = 1;
                            else {
                                // Try vertical
                                if (sZ == 0)
                                    dir = (byte) ((world.random.nextInt() & 1) == 0 ? 2 : 0);
                                else
                                    dir = (byte) (sZ > 0 ? 2 : 0);
                                setFacing(dir, i);
                                if (world.canMoveTo(1, 7, i))
                                    acted = 1;
                                else {
                                    // Try opposite vertical
                                    if (sZ == 0)
                                        dir = (byte) ((world.random.nextInt() & 1) == 0 ? 2 : 0);
                                    else
                                        dir = (byte) (sZ < 0 ? 2 : 0);
                                    setFacing(dir, i);
                                    if (world.canMoveTo(1, 7, i))
                                        acted = 1;
                                }
                            }
                        } else {
                            byte dir;
                            // Try vertical p1
                            if (sZ == 0)
                                dir = (byte) ((world.random.nextInt() & 1) == 0 ? 2 : 0);
                            else
                                dir = (byte) (sZ > 0 ? 2 : 0);
                            setFacing(dir, i);
                            if (world.canMoveTo(1, 7, i))
                                acted = 1;
                            else {
                                // Try horizontal
                                if (sX == 0)
                                    dir = (byte) ((world.random.nextInt() & 1) == 0 ? 1 : 3);
                                else
                                    dir = (byte) (sX > 0 ? 1 : 3);
                                setFacing(dir, i);
                                if (world.canMoveTo(1, 7, i))
                                    acted = 1;
                                else {
                                    // Try opposite horizontal
                                    if (sX == 0)
                                        dir = (byte) ((world.random.nextInt() & 1) == 0 ? 1 : 3);
                                    else
                                        dir = (byte) (sX < 0 ? 1 : 3);
                                    setFacing(dir, i);
                                    if (world.canMoveTo(1, 7, i))
                                        acted = 1;
                                }
                            }
                        }
                        if (acted != 0)
                            setState(7, i);
                        else
                            setFacing(oldOri, i);
                    }
                }
                break;
            }
            // Team 4 units only wander when idle.
            case 4: {
                if (states[i] == 0)
                    wander(i);
                break;
            }
        }

        switch (states[i]) {
            case 1: { // Walking forward
                // The cell ahead comes from the facing. y never changes, so only x and z are
                // bounds-checked, against mapRows and mapDepth.
                switch (getFacing(i)) {
                    case 0:
                        uz--;
                        break;
                    case 2:
                        uz++;
                        break;
                    case 3:
                        ux--;
                        break;
                    case 1:
                        ux++;
                        break;
                }
                // Off the map or on an empty cell (tile -1), the bump just plays out. notify(32)
                // fires only on a tick where the bump is still running after advanceAnimation.
                if (ux < 0 || ux >= mapRows || uz < 0 || uz >= mapDepth) {
                    advanceAnimation(i);
                    if (states[i] != 0)
                        world.hud.notify(32);
                    return true;
                }
                if (world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] == -1) {
                    advanceAnimation(i);
                    if (states[i] != 0)
                        world.hud.notify(32);
                    return true;
                }
                // Tile type is the low 7 bits of tileInfo byte 3. Type 8 is the type taken by the
                // tile of a unit spawned in case 5 below, and armies[1] units are looked up on it;
                // only team -1 units attack it.
                if (((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 3]) & 0x7F) == 8) {
                    if (teams[i] != -1) {
                        advanceAnimation(i);
                        return true;
                    }
                    advanceAnimation(i);
                    // The attack resolves on a tick where the bump is still running. Once
                    // advanceAnimation has returned the unit to state 0, the tick only reloads the
                    // offMapRecord cooldown if it has run out.
                    if (states[i] == 0) {
                        if (world.stats[world.offMapRecord + 19] == 0)
                            world.stats[world.offMapRecord + 19] = world.stats[world.offMapRecord + 11];
                        return true;
                    }
                    int nPtr = ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 9] + 256) % 256 << 8)
                            | ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 8] + 256) % 256);
                    short nExit = world.recordOffsets[nPtr];
                    if (world.stats[nExit + 2] == 1) {
                        world.hud.notify(32);
                        return true;
                    }
                    // Finds the live armies[1] unit on that cell. The attack is computed for unit
                    // 0 of this group, not for unit i.
                    for (int ti = 0; ti < world.armies[1].unitCount; ti++) {
                        if (world.armies[1].xCoords[ti] == ux && world.armies[1].yCoords[ti] == uy && world.armies[1].zCoords[ti] == uz
                                && world.armies[1].states[ti] != -1) {
                            int dmg = computeDamage(this, 0, world.armies[1], ti);
                            // A fatal hit clears the cell, resets the defeated unit's hp, starts
                            // its digit countdown and marks it -1. draw later sets its record's
                            // byte 2 to 1 when that countdown ends.
                            if (!world.armies[1].changeHealth(ti, -dmg)) {
                                world.clearTile(ux, uy, uz);
                                world.armies[1].restoreHealth(ti);
                                world.armies[1].animFrames[ti] = 3;
                                world.armies[1].states[ti] = -1;
                                // Score grows by the defeated record's bytes 3, 5, 6 and 8 plus
                                // the level. The next level needs 100 + 100 * level³ points, which
                                // is 100, 200, 900, 2800 and 6500 for levels 0 to 4, and the level
                                // stops at 5.
                                world.score += world.stats[nExit + 3] + world.stats[nExit + 5] + world.stats[nExit + 6] + world.stats[nExit + 8] + (int) world.level;
                                if (world.score >= 100 + (100 * (world.level * world.level * world.level)) && world.level < 5) {
                                    world.level++;
                                    world.spawnDelay = 20;
                                }
                                world.hud.notify(64);
                            } else if (dmg > 0) {
                                // A non-fatal hit stuns the target for byte 10 turns through its
                                // byte 18 counter, which takeTurn consumes.
                                world.stats[nExit + 18] = world.stats[nExit + 10];
                                if (world.armies[1].animFrames[ti] % 4 == 0)
                                    world.armies[1].animFrames[ti] = 3;
                                world.hud.notify(64);
                            } else
                                world.hud.notify(32);
                            return true;
                        }
                    }
                    return true;
                }
                // Any other tile: a record flagged inactive by byte 2 behaves like an empty cell.
                // Otherwise the bump ends at once (state 0) and the tile type decides the effect;
                // the unit does not enter the cell here.
                int gPtr = ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 9] + 256) % 256 << 8)
                        | ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 8] + 256) % 256);
                short gPos = world.recordOffsets[gPtr];
                if (world.stats[gPos + 2] == 1) {
                    advanceAnimation(i);
                    if (states[i] != 0)
                        world.hud.notify(32);
                    return true;
                }
                setState(0, i);

                // Type 1 is a one-shot pickup. Type 5 replaces the tile with the id in bytes 3 and
                // 4, where 65535 only deactivates it. Type 9 heals unit 0 of world.armies[0] by
                // byte 7 and raises four offMapRecord stats. Type 3 fires linked effects. Type 2
                // plays a sound and is deactivated only when its byte 5 is non-zero.
                switch (world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 3] & 0x7F) {
                    case 1:
                        world.stats[gPos + 2] = 1;
                        world.clearTile(ux, uy, uz);
                        break;
                    case 5:
                        world.clearTile(ux, uy, uz);
                        // Bytes 3 and 4 form a little-endian unsigned id; for example, bytes 5 and
                        // 1 give 5 + 256 = 261.
                        int transf = ((world.stats[gPos + 3] + 256) % 256) + (256 * ((world.stats[gPos + 4] + 256) % 256));
                        if (transf == 65535)
                            world.stats[gPos + 2] = 1;
                        else {
                            world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] = (byte) transf;
                            int lPtr = ((world.tileInfo[transf * 10 + 9] + 256) % 256 << 8)
                                    | ((world.tileInfo[transf * 10 + 8] + 256) % 256);
                            short lPos = world.recordOffsets[lPtr];
                            // Byte 2 of the new tile's record is set to -1, which is not 1, so
                            // that record counts as active.
                            world.stats[lPos + 2] = -1;

                            switch (world.tileInfo[transf * 10 + 3] & 0x7F) {
                                case 8:
                                    // Spawns into the first of armies[1]'s slots 0..2 that is free
                                    // (state -2). The team is set before restoreHealth so that
                                    // call reads the new cell's record instead of offMapRecord;
                                    // restoreHealth then lets applyTerrain choose the final team.
                                    for (int ti = 0; ti < 3; ti++) {
                                        if (world.armies[1].states[ti] == -2) {
                                            world.armies[1].placeAt(ux, uy, uz, ti);
                                            world.armies[1].teams[ti] = 4;
                                            world.armies[1].setFacing(world.stats[lPos + 17], ti);
                                            world.armies[1].restoreHealth(ti);
                                            world.armies[1].states[ti] = 0;
                                            break;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    case 9:
                        world.stats[gPos + 2] = 1;
                        world.clearTile(ux, uy, uz);
                        world.hud.notify(2);

                        world.armies[0].changeHealth(0, world.stats[gPos + 7]);

                        // Each stat is clamped to 0..100. offMapRecord bytes 9, 8, 7 and 6 gain
                        // tile bytes 6, 5, 4 and 3 respectively.
                        addClamped(world.offMapRecord + 9, world.stats[gPos + 6], 0, 100);
                        addClamped(world.offMapRecord + 8, world.stats[gPos + 5], 0, 100);
                        addClamped(world.offMapRecord + 7, world.stats[gPos + 4], 0, 100);
                        addClamped(world.offMapRecord + 6, world.stats[gPos + 3], 0, 100);
                        break;
                    case 3:
                        applyTileEffect(ux, uy, uz, 0);
                        break;
                    case 2:
                        // The sound id is the little-endian value of bytes 3 and 4, and it is
                        // stored before hud.play(0) is called.
                        world.soundId = ((world.stats[gPos + 3] + 256) % 256) + (256 * ((world.stats[gPos + 4] + 256) % 256));
                        world.hud.play(0);
                        world.clearTile(ux, uy, uz);

                        if (world.stats[gPos + 5] != 0)
                            world.stats[gPos + 2] = 1;
                        break;
                }
                break;
            }

            case 7:
            case 8:
            case 9:
            case 10: { // Moving (isometric)
                // Each tick moves the sprite 2 across and 1 vertically toward the remaining
                // offset, so an 8 by 4 step takes four ticks and keeps the 2:1 isometric slope.
                int stepX = moveX[i] < 0 ? -1 : (moveX[i] > 0 ? 1 : 0);
                int stepY = moveY[i] < 0 ? -1 : (moveY[i] > 0 ? 1 : 0);

                shiftSprite(stepX * 2, stepY * 1, 0, i);
                advanceAnimation(i);

                // On the last tick the unit changes cell: x adds sign(stepX + stepY) and z
                // subtracts sign(stepX - stepY). Facing 1 in state 7 has steps (1, 1), so x rises
                // by 1; facing 0 has (1, -1), so z drops by 1.
                if (moveX[i] - stepX * 2 == 0 && moveY[i] - stepY * 1 == 0) {
                    // The unit's tile id moves into the destination, the covered tile from
                    // tileUnderUnit goes back to the old cell, and the destination's previous tile
                    // becomes the new covered tile. tempTile keeps that previous tile from being
                    // lost during the swap.
                    byte tempTile = world.tiles[(ux + (stepX + stepY < 0 ? -1 : (stepX + stepY > 0 ? 1 : 0))) * mapColumns * mapDepth + uy * mapDepth + (uz - (stepX - stepY < 0 ? -1 : (stepX - stepY > 0 ? 1 : 0)))];
                    world.tiles[(ux + (stepX + stepY < 0 ? -1 : (stepX + stepY > 0 ? 1 : 0))) * mapColumns * mapDepth + uy * mapDepth + (uz - (stepX - stepY < 0 ? -1 : (stepX - stepY > 0 ? 1 : 0)))] = world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz];
                    world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] = tileUnderUnit[i];
                    tileUnderUnit[i] = tempTile;

                    moveX[i] = moveY[i] = 0;

                    // placeAt snaps the sprite to the exact screen position of the new cell,
                    // removing any drift left by the per-tick shifts.
                    placeAt(ux + (stepX + stepY < 0 ? -1 : (stepX + stepY > 0 ? 1 : 0)),
                            uy,
                            uz - (stepX - stepY < 0 ? -1 : (stepX - stepY > 0 ? 1 : 0)),
                            i);

                    // After a team -1 unit lands, a type-4 tile one level beneath unit 0 of this
                    // group fires its effect with ai = 1.
                    if (teams[i] == -1)
                        if ((world.tileInfo[world.tiles[xCoords[0] * mapColumns * mapDepth + (yCoords[0] - 1) * mapDepth + zCoords[0]] * 10 + 3] & 0x7f) == 4) {
                            applyTileEffect(xCoords[0], yCoords[0] - 1, zCoords[0], 1);
                        }

                    setState(0, i);
                } else {
                    moveX[i] -= stepX * 2;
                    moveY[i] -= stepY * 1;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Adds q to a stats byte and clamps the sum to min..max. The sum is computed as an int before
     * the store: 95 + 10 with max 100 stores 100, and 3 - 5 with min 0 stores 0.
     */
    public void addClamped(int index, int q, int min, int max) {
        if (world.stats[index] + q > max)
            world.stats[index] = (byte) max;
        else if (world.stats[index] + q < min)
            world.stats[index] = (byte) min;
        else
            world.stats[index] += q;
    }

    /**
     * Sets hp (byte 4) back to max (byte 3) in the unit's record, then lets applyTerrain pick the
     * team for full health. Team -1 units only refill offMapRecord.
     */
    public void restoreHealth(int i) {
        if (teams[i] == -1) {
            int own = world.offMapRecord;
            world.stats[own + 4] = world.stats[own + 3];
            return;
        }
        byte ux = xCoords[i];
        byte uy = yCoords[i];
        byte uz = zCoords[i];
        short past = world.recordOffsets[((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 9] + 256) % 256 << 8)
                | ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 8] + 256) % 256)];
        world.stats[past + 4] = world.stats[past + 3];
        applyTerrain(i);
    }

    /**
     * Adds q to the unit's hp, capped at max. When the result would be 0 or less, hp is left
     * unchanged and false is returned, leaving the defeat to the caller; for a team -1 unit the
     * HUD also switches to mode 2 and sound 9 plays. Examples: hp 5 with q -5 returns false and
     * keeps 5, while hp 18, max 20, q +4 stores 20.
     */
    public boolean changeHealth(int i, int q) {
        int now;
        if (teams[i] == -1) {
            now = world.offMapRecord;
        } else {
            byte ux = xCoords[i];
            byte uy = yCoords[i];
            byte uz = zCoords[i];
            now = world.recordOffsets[((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 9] + 256) % 256 << 8)
                    | ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 8] + 256) % 256)];
        }
        byte hp = world.stats[now + 4];
        byte maxHp = world.stats[now + 3];
        if (hp + q > maxHp) {
            world.stats[now + 4] = (byte) maxHp;
            // The team is re-evaluated after every successful change, because applyTerrain depends
            // on hp.
            applyTerrain(i);
        } else if (hp + q <= 0) {
            if (teams[i] == -1) {
                world.hud.setMode(2);
                world.soundId = 9;
                world.hud.play(4);
            }
            return false;
        } else {
            world.stats[now + 4] = (byte) (hp + q);
            applyTerrain(i);
        }
        return true;
    }

    /**
     * Runs the linked-object effect of the tile at (ux, uy, uz). Its record's byte 3 is the kind
     * (0 press, 1 release, 2 toggle) and byte 4 the switch's on/off state. takeTurn passes ai 0
     * when a unit bumps a type-3 tile and 1 when a team -1 unit lands above a type-4 tile; ai
     * chooses notify bit 256 or 512 and whether bit 8 can be raised.
     */
    private void applyTileEffect(int ux, int uy, int uz, int ai) {
        int ptr = ((world.tileInfo[world.tiles[(ux) * mapColumns * mapDepth + (uy) * mapDepth + uz] * 10 + 9] + 256) % 256 << 8)
                | ((world.tileInfo[world.tiles[(ux) * mapColumns * mapDepth + (uy) * mapDepth + uz] * 10 + 8] + 256) % 256);
        short gPos = world.recordOffsets[ptr];
        byte gType = world.stats[gPos + 3];
        byte gState = world.stats[gPos + 4];
        // tileObjects maps a tile id to an effect list, or to -1 for none. The list at
        // effectOffsets[g2] in effectData holds a count followed by that many little-endian 16-bit
        // record pointers.
        short g2 = world.tileObjects[(world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz])];

        if (g2 != -1) {
            byte g2Pos = world.effectOffsets[g2];
            byte g2Size = world.effectData[g2Pos];
            int u = 0;
            for (int i = 0; i < g2Size; i++) {
                // Each pointer goes through recordOffsets like a tile pointer. A target whose byte
                // 1 type is 4 marks the world dirty.
                int gTo = ((world.effectData[i * 2 + 2 + g2Pos] + 256) % 256 << 8) | ((world.effectData[i * 2 + 1 + g2Pos] + 256) % 256);
                short gTo2 = world.recordOffsets[gTo];
                if ((world.stats[gTo2 + 1] & 0x7F) == 4)
                    world.dirty = true;

                // gState was read before the loop, so every target sees the switch's state as it
                // was before this call, even though byte 4 is rewritten on the first target.
                switch (gType) {
                    case 0: // Press
                        // Press acts only when the switch is not yet pressed: it sets each
                        // target's byte 2 to 0, raises bit 16 for type-7 targets and blocks type-8
                        // ones. Pressing an already pressed switch only raises bit 8, and only for
                        // ai 0.
                        if (gState == 0) {
                            world.stats[gTo2 + 2] = 0;
                            world.stats[gPos + 4] = 1;
                            if (ai != 0)
                                u |= 512;
                            else
                                u |= 256;

                            if ((world.stats[gTo2 + 1] & 0x7F) == 7)
                                u |= 16;

                            if ((world.stats[gTo2 + 1] & 0x7F) == 8)
                                world.setBlocked(gTo, true);
                        } else {
                            if (ai == 0)
                                u |= 8;
                        }
                        break;

                    // Release is the inverse: targets get byte 2 = 1 and type-8 targets are
                    // unblocked.
                    case 1: // Release
                        if (gState == 1) {
                            world.stats[gTo2 + 2] = 1;
                            world.stats[gPos + 4] = 0;
                            if (ai != 0)
                                u |= 512;
                            else
                                u |= 256;

                            if ((world.stats[gTo2 + 1] & 0x7F) == 8)
                                world.setBlocked(gTo, false);
                        } else {
                            if (ai == 0)
                                u |= 8;
                        }
                        break;

                    // Toggle flips the switch's own state once, on the first target only, then
                    // flips each target between 1 and 0; any byte 2 other than 1 becomes 1. Bits
                    // combine: a type-7 target turning on with ai 0 gives 256 | 16 = 272.
                    case 2: // Trigger
                        if (i == 0) {
                            if (gState == 0)
                                world.stats[gPos + 4] = 1;
                            else
                                world.stats[gPos + 4] = 0;
                        }

                        if (world.stats[gTo2 + 2] == 1) {
                            world.stats[gTo2 + 2] = 0;
                            if ((world.stats[gTo2 + 1] & 0x7F) == 7)
                                u |= 16;
                            if ((world.stats[gTo2 + 1] & 0x7F) == 8)
                                world.setBlocked(gTo, true);
                        } else {
                            world.stats[gTo2 + 2] = 1;
                            if ((world.stats[gTo2 + 1] & 0x7F) == 8)
                                world.setBlocked(gTo, false);
                        }

                        if (ai != 0)
                            u |= 512;
                        else
                            u |= 256;
                        break;
                }
            }
            // All bits gathered over the list go out in one notify. A tile with no effect list
            // sends 8, but only for ai 0.
            if (u != 0)
                world.hud.notify(u);
        } else if (ai == 0)
            world.hud.notify(8);
    }

    public int getState(int i) {
        return states[i];
    }

    /**
     * Besides storing the state, states 7 to 10 load the step offset for the current facing, so
     * setFacing must come first. With facing 0, states 7, 8, 9 and 10 give (8,-4), (-8,4), (8,4)
     * and (-8,-4), which takeTurn's cell rule turns into z-1, z+1, x+1 and x-1.
     */
    public void setState(int q, int i) {
        states[i] = (byte) q;
        switch (q) {
            case 7: // dx=8, dy=4 before facing adjustment
                moveX[i] = 8;
                moveY[i] = 4;
                switch (getFacing(i)) {
                    case 0:
                        moveY[i] = (byte) -moveY[i];
                        break;
                    // Facing 3 falls through into case 2 and negates both offsets, while facing 2
                    // negates only x.
                    case 3:
                        moveY[i] = (byte) -moveY[i];
                    case 2:
                        moveX[i] = (byte) -moveX[i];
                        break;
                    default:
                        break;
                }
                break;
            case 8: // dx=-8, dy=-4 before facing adjustment
                moveX[i] = -8;
                moveY[i] = -4;
                switch (getFacing(i)) {
                    case 0:
                        moveY[i] = (byte) -moveY[i];
                        break;
                    case 3:
                        moveY[i] = (byte) -moveY[i];
                    case 2:
                        moveX[i] = (byte) -moveX[i];
                        break;
                    default:
                        break;
                }
                break;
            case 9: // dx=8, dy=4 before facing adjustment
                moveX[i] = 8;
                moveY[i] = 4;
                switch (getFacing(i)) {
                    case 1:
                        moveX[i] = (byte) -moveX[i];
                        break;
                    // Here facing 2 falls through into case 3 and negates both offsets, while
                    // facing 1 negates only x and facing 3 only y.
                    case 2:
                        moveX[i] = (byte) -moveX[i];
                    case 3:
                        moveY[i] = (byte) -moveY[i];
                        break;
                    default:
                        break;
                }
                break;
            case 10: // dx=-8, dy=-4 before facing adjustment
                moveX[i] = -8;
                moveY[i] = -4;
                switch (getFacing(i)) {
                    case 1:
                        moveX[i] = (byte) -moveX[i];
                        break;
                    case 2:
                        moveX[i] = (byte) -moveX[i];
                    case 3:
                        moveY[i] = (byte) -moveY[i];
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Action 9 moves one step up the facing order and action 10 one step down, wrapping: facing 0
     * with action 10 becomes 3. Other actions do nothing.
     */
    public void rotateFacing(int action, int i) {
        switch (action) {
            case 9:
                this.setFacing((this.getFacing(i) + 1) % 4, i);
                break;
            case 10:
                this.setFacing((this.getFacing(i) + 3) % 4, i);
                break;
        }
    }

    /**
     * Sprite frames come in groups of 3 per facing. The new frame keeps the current phase within
     * the group; for example, facing 2 at phase 1 shows frame 7.
     */
    public void setFacing(int q, int i) {
        facings[i] = (byte) q;
        int ri = world.fogOfWar && teams[i] == -1 ? 2 : i;
        renderer.setFrame((q * 3) + ((renderer.getFrame(ri) % 3)), ri);
    }

    public byte getFacing(int i) {
        return facings[i];
    }

    /**
     * Must be called before placeAt, setFacing or draw, since they all dereference the renderer.
     */
    public void setRenderer(UnitRenderer r) {
        renderer = r;
    }

    /**
     * Does nothing for a slot whose facing is -1. State 1 moves to phase 1 on one call and back to
     * phase 0 and state 0 on the next, which gives the two-tick bump. States 7 to 10 alternate
     * between phases 2 and 0 on each call, and other states keep their frame.
     */
    public void advanceAnimation(int i) {
        if (facings[i] == -1)
            return;
        int ri = i;
        if (world.fogOfWar && teams[i] == -1)
            ri = 2;

        switch (states[i]) {
            case 1: {
                if (renderer.getFrame(ri) % 3 == 1) {
                    renderer.setFrame(facings[i] * 3, ri);
                    setState(0, i);
                } else
                    renderer.setFrame((facings[i] * 3) + 1, ri);
                break;
            }

            case 7:
            case 8:
            case 9:
            case 10: { // Advancing animation frame (isometric 4-facing)
                if (renderer.getFrame(ri) % 3 == 2)
                    renderer.setFrame(facings[i] * 3, ri);
                else
                    renderer.setFrame((facings[i] * 3) + 2, ri);
                break;
            }
        }
    }

    /**
     * Draws the sprite and, while animFrames is off a multiple of 4, a damage digit. Each call
     * that shows a digit counts animFrames down, so the countdown advances per draw rather than
     * per turn.
     */
    public void draw(Graphics graphics, int i) {
        if (facings[i] == -1)
            return;

        int ri = i;
        if (world.fogOfWar && teams[i] == -1)
            ri = 2;

        // A team -1 unit outside fog of war is drawn with 11 subtracted from the renderer's y.
        if (teams[i] == -1 && !world.fogOfWar)
            renderer.drawSprite(graphics, i, renderer.getFrame(i), renderer.getY(i) - 11 + 0, renderer.getX(i) + 0);
        else
            renderer.drawSprite(graphics, ri, renderer.getFrame(ri), renderer.getY(ri) + 0, renderer.getX(ri) + 0);

        // animFrames at a multiple of 4 (normally 0) means no digit is showing, and the counter is
        // left as it is.
        if (animFrames[i] % 4 == 0)
            return;

        if (teams[i] == -1 && !world.fogOfWar) {
            // The digit frame is 5 - animFrames, so a countdown started at 3 shows frames 2, 3 and
            // 4 on three draws. spriteSize 1 places the digit 10 across from the sprite; other
            // sizes use 6.
            if (spriteSize == 1)
                world.digits.draw(graphics, 0, 5 - animFrames[i], renderer.getY(ri) + 4 + 0, renderer.getX(ri) + 10 + 0);
            else
                world.digits.draw(graphics, 0, 5 - animFrames[i], renderer.getY(ri) + 4 + 0, renderer.getX(ri) + 6 + 0);
        } else {
            if (spriteSize == 1)
                world.digits.draw(graphics, 0, 5 - animFrames[i], renderer.getY(ri) + 4 + 0, renderer.getX(ri) + 10 + 0);
            else
                world.digits.draw(graphics, 0, 5 - animFrames[i], renderer.getY(ri) + 4 + 0, renderer.getX(ri) + 6 + 0);
        }
        --animFrames[i];
        // When a defeated unit's countdown ends, its cell record's byte 2 is set to 1, so takeTurn
        // and later bumps treat that record as inactive.
        if (animFrames[i] % 4 == 0 && states[i] == -1) {
            byte ux = xCoords[i];
            byte uy = yCoords[i];
            byte uz = zCoords[i];

            int ptr = ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 9] + 256) % 256 << 8)
                    | ((world.tileInfo[world.tiles[ux * mapColumns * mapDepth + uy * mapDepth + uz] * 10 + 8] + 256) % 256);
            short now = world.recordOffsets[ptr];
            world.stats[now + 2] = 1;
        }
    }
}
