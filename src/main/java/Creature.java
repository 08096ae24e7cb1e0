/*
 * Keeps a fixed number of map actors in parallel per-slot arrays and handles their screen
 * placement, facing, movement speeds, animation frames, hit points and combat rolls. Stats live in
 * the shared gameState.tileStates buffer rather than here. A slot's tile coordinates index
 * objectGrid, the matching 10-byte mapCells record yields an object id, and tileOffsets turns that
 * id into the start of the actor's record, where byte 3 is the maximum and byte 4 the current
 * value. A slot whose state is -1 uses the player record at playerStateOffset instead, and with
 * specialPlayer set its sprite data lives in sprite slot 2. The sprite field must be assigned
 * before setPosition, setFacing, advanceMove or draw run.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Creature {

    /**
     * Static, so every constructor call overwrites it for all instances, and the static adjustStat
     * reads whichever state was passed last.
     */
    public static GameCanvas gameState;
    public static byte scrollY;
    /**
     * Together with heightTiles it flattens a 3D cell into objectGrid as x * widthTiles *
     * heightTiles + y * heightTiles + layer, so both must be set before any record lookup.
     */
    public static byte widthTiles;
    public static byte heightTiles;
    public SpriteSheet sprite;
    public byte style;
    public byte count;
    /**
     * Direction 0 to 3, each owning three consecutive sprite columns; -1 makes advanceMove and
     * draw skip the slot.
     */
    public byte[] facing;
    /**
     * -1 marks the slot as the player, so lookups use playerStateOffset; other values are copied
     * from byte 14 or 15 of the slot's record by updateState.
     */
    public byte[] state;
    public byte[] action;
    public byte[] tileX;
    public byte[] tileY;
    public byte[] tileLayer;
    public byte[] speedX;
    public byte[] speedY;
    private byte[] timer;
    public byte[] health;
    /**
     * Countdown for the effect overlay: draw shows the overlay while the value is not a multiple
     * of 4 and decrements the value once per draw.
     */
    public byte[] frameCounter;

    /**
     * Arrays are sized by the int count, but the count field is a byte, so more than 127 slots
     * would make the stored count wrap negative.
     */
    public Creature(GameCanvas state, int count, int style) {
        this.gameState = state;
        this.count = (byte) count;
        this.style = (byte) style;

        this.facing = new byte[count];
        this.state = new byte[count];
        this.action = new byte[count];

        this.tileX = new byte[count];
        this.tileY = new byte[count];
        this.tileLayer = new byte[count];

        this.speedX = new byte[count];
        this.speedY = new byte[count];
        this.timer = new byte[count];
        this.health = new byte[count];
        this.frameCounter = new byte[count];

        // Every slot starts with facing -1, so it is neither animated nor drawn, and with state
        // -1, so lookups treat it as the player until state is given another value.
        for (int i = 0; i < count; i++) {
            this.facing[i] = this.state[i] = (this.health[i] = -1);
            this.action[i] = 0;
            this.speedX[i] = (this.speedY[i] = (this.timer[i] = (this.frameCounter[i] = 0)));
        }
    }

    /**
     * Stores the tile coordinates, then projects them isometrically. Screen x is originX + (tileX
     * - tileZ) * half of tileStepX. Screen y is originY + (tileX + tileZ) * half of tileStepY,
     * raised by tileY levels of (tileSize - tileStepY) and by the sprite's extra height (rowCount
     * - tileSize). For example, originX 100, tileStepX 32, tileX 3 and tileZ 1 give x = 100 + 2 *
     * 16 = 132.
     */
    public final void setPosition(int tileX, int tileY, int tileZ, int index) {
        this.tileX[index] = (byte) tileX;
        this.tileY[index] = (byte) tileY;
        this.tileLayer[index] = (byte) tileZ;
        // index is redirected only after the coordinate arrays are written, so those arrays keep
        // the real slot while the sprite position goes to slot 2.
        if (this.gameState.specialPlayer && this.state[index] == -1) {
            index = 2;
        }
        this.sprite.rows[index] = this.gameState.originX + (tileX - tileZ) * (this.gameState.tileStepX >> 1);
        this.sprite.offsets[index] = ((this.gameState.originY + (tileX + tileZ) * (this.gameState.tileStepY >> 1)) - (tileY * (this.gameState.tileSize - this.gameState.tileStepY))) - (this.sprite.rowCount - this.gameState.tileSize);
        // Resets the shared vertical offset that draw adds to every y, so each placement starts
        // from -20.
        this.gameState.offsetY = -20;
    }

    /**
     * Picks the slot's state from its record: byte 15 when current is below half the maximum and
     * also below the player's current value, otherwise byte 14. For example, maximum 20, current 9
     * and player current 12 give 9 < 10 and 9 < 12, so byte 15 is used; with current 10 it is byte
     * 14. Player slots are left untouched.
     */
    public final void updateState(int tileX) {
        if (this.state[tileX] == -1) {
            return;
        }
        byte tileX1 = this.tileX[tileX];
        byte tileY = this.tileY[tileX];
        byte tileLayer = this.tileLayer[tileX];
        // The object id is stored as two bytes (high at 9, low at 8) in the map cell record
        short offset = this.gameState.tileOffsets[((this.gameState.mapCells[this.gameState.objectGrid[(tileX1 * Creature.widthTiles * Creature.heightTiles) + (tileY * Creature.heightTiles) + tileLayer] * 10 + 9] + 256) % 256 << 8) | ((this.gameState.mapCells[this.gameState.objectGrid[(tileX1 * Creature.widthTiles * Creature.heightTiles) + (tileY * Creature.heightTiles) + tileLayer] * 10 + 8] + 256) % 256)];
        byte current = this.gameState.tileStates[offset + 4];
        byte maximum = this.gameState.tileStates[offset + 3];
        byte playerCurrent = this.gameState.tileStates[this.gameState.playerStateOffset + 4];
        // maximum / 2 is integer division, so a maximum of 7 puts the threshold at 3.
        if (current < maximum / 2 && current < playerCurrent) {
            this.state[tileX] = this.gameState.tileStates[offset + 15];
        } else {
            this.state[tileX] = this.gameState.tileStates[offset + 14];
        }
    }

    /**
     * Returns 0 for a miss, otherwise at least 1 damage. Attacker and defender records are found
     * by the usual grid lookup, with player slots using playerStateOffset. The hit chance compares
     * the attacker's byte 7 with the defender's byte 9. The level bonus of level + 1 goes to the
     * attacker's side when the defender is the player, and to the defender's side otherwise.
     */
    public final int rollDamage(Creature creature, int srcTileX, Creature target, int dstTileY) {
        int srcOffset;
        int dst;
        if (creature.state[srcTileX] == -1) {
            srcOffset = this.gameState.playerStateOffset;
        } else {
            // Adding 256 and taking % 256 reads each signed byte as 0 to 255, so a stored -1
            // becomes 255 before the high byte is shifted left by 8.
            srcOffset = this.gameState.tileOffsets[((this.gameState.mapCells[this.gameState.objectGrid[(creature.tileX[srcTileX] * Creature.widthTiles * Creature.heightTiles) + (creature.tileY[srcTileX] * Creature.heightTiles) + creature.tileLayer[srcTileX]] * 10 + 9] + 256) % 256 << 8) | ((this.gameState.mapCells[this.gameState.objectGrid[(creature.tileX[srcTileX] * Creature.widthTiles * Creature.heightTiles) + (creature.tileY[srcTileX] * Creature.heightTiles) + creature.tileLayer[srcTileX]] * 10 + 8] + 256) % 256)];
        }
        if (target.state[dstTileY] == -1) {
            dst = this.gameState.playerStateOffset;
        } else {
            dst = this.gameState.tileOffsets[((this.gameState.mapCells[this.gameState.objectGrid[(target.tileX[dstTileY] * Creature.widthTiles * Creature.heightTiles) + (target.tileY[dstTileY] * Creature.heightTiles) + target.tileLayer[dstTileY]] * 10 + 9] + 256) % 256 << 8) | ((this.gameState.mapCells[this.gameState.objectGrid[(target.tileX[dstTileY] * Creature.widthTiles * Creature.heightTiles) + (target.tileY[dstTileY] * Creature.heightTiles) + target.tileLayer[dstTileY]] * 10 + 8] + 256) % 256)];
        }
        int scale_src = this.gameState.tileStates[srcOffset + 7];
        int scale_dst = this.gameState.tileStates[dst + 9];
        if (dst == this.gameState.playerStateOffset) {
            scale_src += this.gameState.level + 1;
        } else {
            scale_dst += this.gameState.level + 1;
        }
        // Hits when a random value modulo the sum is at most scale_src. With scale_src 5, defender
        // byte 9 of 3 and level 0, the defender's side becomes 4, the sum is 9, and remainders 0
        // to 5 hit, six of nine. The sum must not be zero, or the modulo throws.
        if (((this.gameState.random.nextInt() >>> 1) % (scale_src + scale_dst) <= scale_src) == true) {
            byte minDamage = this.gameState.tileStates[srcOffset + 5];
            int diff = this.gameState.tileStates[srcOffset + 6];
            int reduction = this.gameState.tileStates[dst + 8];
            if (dst == this.gameState.playerStateOffset) {
                // Shift binds looser than +, so this adds (level + 1) * 2; at level 2 the
                // attacker's upper value grows by 6.
                diff += this.gameState.level + 1 << 1;
            } else {
                reduction += this.gameState.level + 1;
            }
            // Rolls minDamage plus a remainder below diff - minDamage, minus reduction. With
            // minDamage 2, diff 6 and reduction 1 raised to 2 at level 0, the roll is 2 + (0..3) -
            // 2, so 0..3, then clamped to 1..3. diff must not equal minDamage, since a zero
            // modulus throws.
            int damage = minDamage + ((this.gameState.random.nextInt() >>> 1) % (diff - minDamage)) - reduction;
            return damage < 1 ? 1 : damage;
        }
        return 0;
    }

    /**
     * Turns the slot to a random direction and starts move action 7 when gameState.canMove accepts
     * it; otherwise the old facing is put back, so a refused move leaves the slot as it was.
     */
    public final void wander(int direction) {

        // Does nothing unless the stored value matches the hash of string table entry 2
        if ((GameCanvas.magicSeed == GameCanvas.hashString(GameCanvas.stringTable[2]) - GameCanvas.elapsedTicks ? 0 : 1) != 0) {
            return;
        }

        // The low two bits give 0 to 3; 0 and 3 are kept while 1 and 2 swap, so every direction
        // stays reachable.
        int randomDirection = this.gameState.random.nextInt() & 3;
        int previousFacing = this.facing[direction];
        setFacing(randomDirection % 3 == 0 ? randomDirection : 3 - randomDirection, direction);

        if (this.gameState.canMove(1, 7, direction) == true) {
            setAction(7, direction);
        } else {
            setFacing(previousFacing, direction);
        }
    }

    /**
     * Clamps a tileStates entry to 0..100 after adding delta. The sum is compared as an int,
     * before it is stored back into a byte. For example, 95 + 10 stores 100 and 3 - 5 stores 0.
     */
    public static void adjustStat(int attributeIndex, int delta) {
        if (Creature.gameState.tileStates[attributeIndex] + delta > 100) {
            Creature.gameState.tileStates[attributeIndex] = 100;
        } else if (Creature.gameState.tileStates[attributeIndex] + delta < 0) {
            Creature.gameState.tileStates[attributeIndex] = 0;
        } else {
            Creature.gameState.tileStates[attributeIndex] += delta;
        }
    }

    /**
     * Refills the slot's record by copying its maximum (byte 3) into current (byte 4); non-player
     * slots then re-pick their state, since state depends on current.
     */
    public final void advanceTile(int index) {
        if (this.state[index] == -1) {
            int startIndex = this.gameState.playerStateOffset;
            this.gameState.tileStates[startIndex + 4] = this.gameState.tileStates[startIndex + 3];
        } else {
            byte tileX = this.tileX[index];
            byte tileY = this.tileY[index];
            byte tileLayer = this.tileLayer[index];
            short startIndex = this.gameState.tileOffsets[((this.gameState.mapCells[this.gameState.objectGrid[(tileX * Creature.widthTiles * Creature.heightTiles) + (tileY * Creature.heightTiles) + tileLayer] * 10 + 9] + 256) % 256 << 8) | ((this.gameState.mapCells[this.gameState.objectGrid[(tileX * Creature.widthTiles * Creature.heightTiles) + (tileY * Creature.heightTiles) + tileLayer] * 10 + 8] + 256) % 256)];

            this.gameState.tileStates[startIndex + 4] = this.gameState.tileStates[startIndex + 3];
            this.updateState(index);
        }
    }

    /**
     * Adds value to the current byte and returns false when the result would be 0 or less, true
     * otherwise. Results above the maximum are clamped, so current 8, maximum 10 and value 5 store
     * 10. A result of 0 or below is never written, so current 5 with value -7 returns false and
     * leaves 5 in place.
     */
    public final boolean applyDelta(int index, int value) {
        int offset;
        if (this.state[index] == -1) {
            offset = this.gameState.playerStateOffset;
        } else {
            byte x = this.tileX[index];
            byte y = this.tileY[index];
            byte z = this.tileLayer[index];
            offset = this.gameState.tileOffsets[((this.gameState.mapCells[this.gameState.objectGrid[(x * Creature.widthTiles * Creature.heightTiles) + (y * Creature.heightTiles) + z] * 10 + 9] + 256) % 256 << 8) | ((this.gameState.mapCells[this.gameState.objectGrid[(x * Creature.widthTiles * Creature.heightTiles) + (y * Creature.heightTiles) + z] * 10 + 8] + 256) % 256)];
        }
        byte val1 = this.gameState.tileStates[offset + 4];
        byte val2 = this.gameState.tileStates[offset + 3];
        if (val1 + value > val2) {
            this.gameState.tileStates[offset + 4] = (byte) val2;
            this.updateState(index);
        } else if (val1 + value <= 0) {
            // For the player slot this switches the game to mode 2, sets pendingTarget to 9,
            // vibrates for 700 ms when vibrateEnabled[1] is set, and calls saveState(4) before
            // returning false.
            if (this.state[index] == -1) {
                this.gameState.game.setMode(2);
                this.gameState.pendingTarget = 9;
                if (IsoRPG.vibrateEnabled[1] == true) {
                    Display.getDisplay(this.gameState.game).vibrate(700);
                }
                this.gameState.game.saveState(4);
            } else {
                return false;
            }
            return false;
        } else {
            this.gameState.tileStates[offset + 4] = (byte) (val1 + value);
            this.updateState(index);
        }
        return true;
    }

    /**
     * Runs the linked objects of the cell at the given coordinates. The cell's own record gives
     * the mode (byte 3) and the on flag (byte 4). cellIndex maps the grid value to a script slot,
     * or to -1 when there is none. scriptIndex gives the script's start in cellCodes, whose first
     * byte is the link count, followed by one two-byte object id per link. Event bits are gathered
     * with OR and shown once with showEvents after the loop.
     */
    final void triggerTile(int tileX, int tileY, int tileZ, int flags) {
        short index = this.gameState.tileOffsets[((this.gameState.mapCells[this.gameState.objectGrid[(tileX * Creature.widthTiles * Creature.heightTiles) + (tileY * Creature.heightTiles) + tileZ] * 10 + 9] + 256) % 256 << 8) | ((this.gameState.mapCells[this.gameState.objectGrid[(tileX * Creature.widthTiles * Creature.heightTiles) + (tileY * Creature.heightTiles) + tileZ] * 10 + 8] + 256) % 256)];
        byte mode = this.gameState.tileStates[index + 3];
        // Read once before the loop, so every link sees the flag as it was before this call, even
        // though the loop rewrites byte 4.
        byte tileState = this.gameState.tileStates[index + 4];

        short cellSlot = this.gameState.cellIndex[this.gameState.objectGrid[(tileX * Creature.widthTiles * Creature.heightTiles) + (tileY * Creature.heightTiles) + tileZ]];
        if (cellSlot != -1) {
            int events = 0;
            byte index2 = this.gameState.scriptIndex[cellSlot];
            byte codeCount = this.gameState.cellCodes[index2];
            for (int i = 0; i < codeCount; ++i) {
                // Link i sits at index2 + 1 + 2i (low byte) and index2 + 2 + 2i (high byte); with
                // i = 1 the bytes are at index2 + 3 and index2 + 4.
                int index1 = ((this.gameState.cellCodes[index2 + (i << 1) + 2] + 256) % 256 << 8) | ((this.gameState.cellCodes[index2 + (i << 1) + 1] + 256) % 256);
                short tileOffset = this.gameState.tileOffsets[index1];
                switch (mode) {
                    // Mode 0 acts only while the flag is 0. It clears each link's byte 2, sets the
                    // flag to 1, adds 16 for link type 7 and calls pushObject with true for type
                    // 8. When the flag is already set, bit 8 is raised only if flags is 0.
                    case 0:
                        if (tileState == 0) {
                            this.gameState.tileStates[tileOffset + 2] = 0;
                            this.gameState.tileStates[index + 4] = 1;
                            // Non-zero flags report 512 instead of 256 and suppress the 8 notice
                            // in every mode.
                            if (flags != 0) {
                                events |= 512;
                            } else {
                                events |= 256;
                            }
                            // The type is the link's byte 1 with its top bit masked off, so a
                            // stored 0x87 also counts as type 7.
                            if ((this.gameState.tileStates[tileOffset + 1] & 127) == 7) {
                                events |= 16;
                            }
                            if ((this.gameState.tileStates[tileOffset + 1] & 127) == 8) {
                                this.gameState.pushObject(index1, true);
                            }
                        } else {
                            if (flags == 0) {
                                events |= 8;
                            }
                        }
                        break;
                    // Mode 1 is the reverse: only while the flag is 1, it sets each link's byte 2
                    // to 1, clears the flag and calls pushObject with false for type 8; it never
                    // raises bit 16.
                    case 1:
                        if (tileState == 1) {
                            this.gameState.tileStates[tileOffset + 2] = 1;
                            this.gameState.tileStates[index + 4] = 0;
                            if (flags != 0) {
                                events |= 512;
                            } else {
                                events |= 256;
                            }
                            if ((this.gameState.tileStates[tileOffset + 1] & 127) == 8) {
                                this.gameState.pushObject(index1, false);
                            }
                        } else {
                            if (flags == 0) {
                                events |= 8;
                            }
                        }
                        break;
                    // Mode 2 toggles. The flag flips only for the first link, so it changes once
                    // per call. Each link's byte 2 flips on its own current value, raising 16 for
                    // type 7 only when it goes from 1 to 0.
                    case 2:
                        if (i == 0) {
                            if (tileState == 0) {
                                this.gameState.tileStates[index + 4] = 1;
                            } else {
                                this.gameState.tileStates[index + 4] = 0;
                            }
                        }
                        if (this.gameState.tileStates[tileOffset + 2] == 1) {
                            this.gameState.tileStates[tileOffset + 2] = 0;
                            if ((this.gameState.tileStates[tileOffset + 1] & 127) == 7) {
                                events |= 16;
                            }
                            if ((this.gameState.tileStates[tileOffset + 1] & 127) == 8) {
                                this.gameState.pushObject(index1, true);
                            }
                        } else {
                            this.gameState.tileStates[tileOffset + 2] = 1;
                            if ((this.gameState.tileStates[tileOffset + 1] & 127) == 8) {
                                this.gameState.pushObject(index1, false);
                            }
                        }
                        if (flags != 0) {
                            events |= 512;
                        } else {
                            events |= 256;
                        }
                        break;
                }
            }
            if (events != 0) {
                this.gameState.game.showEvents(events);
            }
        } else {
            // Without a script the only feedback is event 8, and only when flags is 0.
            if (flags == 0) {
                this.gameState.game.showEvents(8);
            }
        }
    }

    /**
     * Stores the action and, for movement actions 7 to 10, sets speedX and speedY to ±20 and ±8
     * with signs picked by facing; other actions keep the previous speeds.
     */
    public final void setAction(int action, int entity) {
        this.action[entity] = (byte) action;


        switch (action) {

            case 7:
                this.speedX[entity] = 20;
                this.speedY[entity] = 8;

                // Case 3 falls into case 2, so facing 3 negates both speeds. Action 7 gives (20,
                // -8) for facing 0, (20, 8) for 1, (-20, 8) for 2 and (-20, -8) for 3.
                switch (this.facing[entity]) {

                    case 0:
                        this.speedY[entity] = (byte) -this.speedY[entity];
                        return;

                    case 1:
                        return;

                    case 3:
                        this.speedY[entity] = (byte) -this.speedY[entity];

                    case 2:
                        this.speedX[entity] = (byte) -this.speedX[entity];

                    default:
                        return;

                }

            // Starts from the negated base, so each facing moves the opposite way to action 7:
            // (-20, 8), (-20, -8), (20, -8) and (20, 8) for facings 0 to 3.
            case 8:
                this.speedX[entity] = -20;
                this.speedY[entity] = -8;

                switch (this.facing[entity]) {

                    case 0:
                        this.speedY[entity] = (byte) -this.speedY[entity];
                        return;

                    case 1:
                        return;

                    case 3:
                        this.speedY[entity] = (byte) -this.speedY[entity];

                    case 2:
                        this.speedX[entity] = (byte) -this.speedX[entity];

                    default:
                        return;

                }

            case 9:
                this.speedX[entity] = 20;
                this.speedY[entity] = 8;

                // Here case 2 falls into case 3, so action 9 gives (20, 8), (-20, 8), (-20, -8)
                // and (20, -8) for facings 0 to 3.
                switch (this.facing[entity]) {

                    case 0:
                        return;

                    case 1:
                        this.speedX[entity] = (byte) -this.speedX[entity];
                        return;
                    case 2:
                        this.speedX[entity] = (byte) -this.speedX[entity];

                    case 3:
                        this.speedY[entity] = (byte) -this.speedY[entity];
                        return;

                    default:
                        return;
                }

            // Counterpart of action 9 with the base negated: (-20, -8), (20, -8), (20, 8) and
            // (-20, 8) for facings 0 to 3. An unmatched facing leaves the inner switch and reaches
            // the outer default.
            case 10:
                this.speedX[entity] = -20;
                this.speedY[entity] = -8;

                switch (this.facing[entity]) {

                    case 0:
                        return;

                    case 1:
                        this.speedX[entity] = (byte) -this.speedX[entity];
                        return;

                    case 2:
                        this.speedX[entity] = (byte) -this.speedX[entity];

                    case 3:
                        this.speedY[entity] = (byte) -this.speedY[entity];
                        return;
                }

            default:
                return;
        }
    }

    /**
     * Rotates only slot 0: direction 9 adds one step and 10 subtracts one modulo 4, written as + 3
     * so the result stays non-negative; facing 0 with 10 gives 3. Other values do nothing.
     */
    public final void turn(int direction) {
        switch (direction) {
            case 9:
                this.setFacing(((this.facing[0] + 1) % 4), 0);
                break;
            case 10:
                this.setFacing(((this.facing[0] + 3) % 4), 0);
                break;

            default:
                break;
        }

    }

    /**
     * Moves the sprite to the three-column group of the new facing but keeps the current frame
     * (column % 3); column 7 (facing 2, frame 1) turned to facing 3 becomes 10.
     */
    public final void setFacing(int facing, int index) {
        this.facing[index] = (byte) facing;
        int i = index;
        if (this.gameState.specialPlayer && this.state[index] == -1) {
            i = 2;
        }
        this.sprite.setColumn((facing * 3) + (this.sprite.columns[i] % 3), i);
    }

    /**
     * Steps the slot's animation once per call. Movement actions 7 to 10 alternate between frame 0
     * and frame 2 of the facing's group. Action 1 shows frame 1 for one step, then returns to
     * frame 0 and resets the action to 0 without touching the speeds.
     */
    public final void advanceMove(int index) {
        int i;
        if (this.facing[index] != -1) {
            i = index;
            if (this.gameState.specialPlayer && this.state[index] == -1) {
                i = 2;
            }
            switch (this.action[index]) {
                case 7:
                case 8:
                case 9:
                case 10:
                    if (this.sprite.columns[i] % 3 == 2) {
                        this.sprite.setColumn(this.facing[index] * 3, i);
                        return;
                    } else {
                        this.sprite.setColumn((this.facing[index] * 3) + 2, i);
                        return;
                    }

                case 1:
                    if (this.sprite.columns[i] % 3 == 1) {
                        this.sprite.setColumn(this.facing[index] * 3, i);
                        this.setAction(0, index);
                        return;
                    } else {
                        this.sprite.setColumn((this.facing[index] * 3) + 1, i);
                        return;
                    }

                default:
                    return;
            }
        } else {
            return;
        }
    }

    /**
     * Draws one slot and, while its frameCounter is not a multiple of 4, an effect frame over it;
     * every y gets the shared offsetY. The player without specialPlayer is drawn from its own
     * sprite slot shifted 17 pixels left, others from slot i.
     */
    public final void draw(Graphics g, int index) {
        int i = index;
        if (this.facing[index] != -1) {
            if (this.gameState.specialPlayer && this.state[index] == -1) {
                i = 2;
            }
            if (this.state[index] == -1 && !this.gameState.specialPlayer) {
                this.sprite.draw(g, index, this.sprite.columns[index], this.sprite.rows[index] - 17, this.sprite.offsets[index] + this.gameState.offsetY);
            } else {
                this.sprite.draw(g, i, this.sprite.columns[i], this.sprite.rows[i], this.sprite.offsets[i] + this.gameState.offsetY);
            }
            // The effect frame is 5 - frameCounter, drawn 12 pixels right and 26 (style 1) or 13
            // pixels down. Starting at 3, the draws show frames 2, 3 and 4, and the counter then
            // rests at 0.
            if (this.frameCounter[index] % 4 != 0) {
                if (this.state[index] == -1 && !this.gameState.specialPlayer) {
                    if (this.style == 1) {
                        this.gameState.effectSprite.draw(g, 0, 5 - this.frameCounter[index], this.sprite.rows[i] + 12, this.sprite.offsets[i] + 26 + this.gameState.offsetY);
                    } else {
                        this.gameState.effectSprite.draw(g, 0, 5 - this.frameCounter[index], this.sprite.rows[i] + 12, this.sprite.offsets[i] + 13 + this.gameState.offsetY);
                    }
                } else {
                    if (this.style == 1) {
                        this.gameState.effectSprite.draw(g, 0, 5 - this.frameCounter[index], this.sprite.rows[i] + 12, this.sprite.offsets[i] + 26 + this.gameState.offsetY);
                    } else {
                        this.gameState.effectSprite.draw(g, 0, 5 - this.frameCounter[index], this.sprite.rows[i] + 12, this.sprite.offsets[i] + 13 + this.gameState.offsetY);
                    }
                }
                this.frameCounter[index]--;
                // When the countdown reaches a multiple of 4 on a slot whose action is -1, byte 2
                // of its cell's record is set to 1.
                if (this.frameCounter[index] % 4 == 0 && this.action[index] == -1) {
                    byte x = this.tileX[index];
                    byte y = this.tileY[index];
                    byte z = this.tileLayer[index];
                    short tileOffset = this.gameState.tileOffsets[((this.gameState.mapCells[this.gameState.objectGrid[(x * Creature.widthTiles * Creature.heightTiles) + (y * Creature.heightTiles) + z] * 10 + 9] + 256) % 256 << 8) | ((this.gameState.mapCells[this.gameState.objectGrid[(x * Creature.widthTiles * Creature.heightTiles) + (y * Creature.heightTiles) + z] * 10 + 8] + 256) % 256)];

                    this.gameState.tileStates[tileOffset + 2] = 1;
                }
            }
        }
    }
}
