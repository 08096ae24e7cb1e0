/*
 * Plays short sounds from a fixed table through MMAPI players, with one player slot per table row.
 * The constructor prefetches the rows flagged for preloading, and loadSound builds each player
 * from its row. playSound starts a prefetched player unless the last started one is still running,
 * and stopSound halts and rewinds. The columns the code reads are 0 for the id, 1 for the file
 * name, 2 for preloading, 3 for keeping the player after play, 4 for the format and 5 for repeats.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    public byte[][] soundTable = {
            { 0x00, 0x00, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x00 },
            { 0x01, 0x01, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x00 },
            { 0x02, 0x02, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x01 },
            { 0x03, 0x03, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x02 },
            { 0x04, 0x04, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x00 },
            { 0x05, 0x05, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x00 },
            { 0x06, 0x06, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x00 },
            { 0x07, 0x07, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x01 },
            { 0x08, 0x08, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x01 },
            { 0x09, 0x09, 0x01, 0x01, 0x06, 0x00, 0x00, 0x00, 0x01 },
    };

    /**
     * Slot i holds the Player for row i, or null when the row is unloaded, failed to load or was
     * released after a one-shot play.
     */
    Object[] players = new Object[soundTable.length];

    int lastSound;
    /**
     * Starts at 0, so the first play checks the player of row 0.
     */
    private int currentSound;

    public SoundManager() {
        for (int i = 0; i < soundTable.length; ++i) {
            // Rows without 1 in column 2 stay null until loadSound is called for them.
            if (soundTable[i][2] == 1) {
                this.loadSound(i);
            }
        }
    }

    public final void stopSound(int id) {
        int index;
        // Here the argument is an id looked up in column 0, and an unknown id does nothing.
        if ((index = this.findSoundIndex(id)) < 0) {
            return;
        }
        switch (this.soundTable[index][4]) {
            case 0:
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
            case 7:
            case 9:
                if (this.players[index] != null) {
                    Player player = (Player) this.players[index];

                    try {
                        player.stop();
                        // Rewinding makes the next start begin from the top.
                        player.setMediaTime(0L);
                    } catch (Exception ex) {
                    }
                }
            case 8:
                return;
            default:
        }
    }

    final void loadSound(int index) {
        if (this.players[index] != null) {
            return;
        }
        String extension = null;
        String contentType = null;
        switch (this.soundTable[index][4]) {
            case 6:
                extension = ".mid";
                contentType = "audio/midi";
                break;
            case 7:
                extension = ".iml";
                contentType = "audio/imelody";
                break;
            case 9:
                extension = ".amr";
                contentType = "audio/amr";
                break;
            default:
                break;
        }

        if (this.players[index] == null && extension != null) {
            // Concatenating a byte gives its decimal text, so a column 1 value of 3 with format 6
            // yields /sounds/3.mid.
            String path = "/sounds/" + this.soundTable[index][1] + extension;
            InputStream stream = IsoCanvas.openResource(this.getClass(), path);

            try {
                // Failures are swallowed. A failed creation leaves the slot null, and a failed
                // prefetch leaves a player that playSound skips because it is not PREFETCHED.
                this.players[index] = Manager.createPlayer(stream, contentType);
                if (this.players[index] != null) {
                    ((Player) this.players[index]).prefetch();
                }
            } catch (Exception ex) {
            }

        }
    }

    final void playSound(int id) {
        // Here the argument is a row index used directly, not an id.
        switch (this.soundTable[id][4]) {
            case 0:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
            case 7:
            case 9:
                if (this.players[id] != null) {
                    Player player = (Player) this.players[id];
                    if (player.getState() != Player.PREFETCHED)
                        break;

                    // do not interrupt a sound that is still playing
                    Player currentPlayer = (Player) this.players[this.currentSound];
                    // Only one sound plays at a time, so a request made while the current one is
                    // STARTED is dropped, not queued.
                    if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
                        break;

                    // Column 5 counts repeats: 0 gives setLoopCount(1), which is one play, 2 gives
                    // three plays, and a negative value loops without end.
                    if (this.soundTable[id][5] >= 0) {
                        player.setLoopCount(this.soundTable[id][5] + 1);
                    } else {
                        player.setLoopCount(-1);
                    }

                    try {
                        player.start();
                        try {
                            player.setMediaTime(0L);
                        } catch (Exception ex) {
                        }
                        this.currentSound = id;
                    } catch (Exception ex) {
                    }

                    // Column 3 of 0 marks a one-shot: the slot is cleared, so later plays of this
                    // row do nothing until loadSound reloads it.
                    if (this.soundTable[id][3] == 0) {
                        this.players[id] = null;
                    }
                }
            case 8:
                return;
            default:
                return;
        }

    }

    /**
     * Linear scan that returns the first row whose column 0 equals id, or -1 when none does.
     */
    final int findSoundIndex(int id) {
        for (int i = 0; i < this.soundTable.length; ++i) {
            if (this.soundTable[i][0] == id) {
                return i;
            }
        }

        return -1;
    }
}
