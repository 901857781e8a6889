/*
 * Plays one sound at a time through MMAPI Players, arbitrated by priority. init must run first to
 * size the per-index volume, stream and size arrays. load reads each sound's bytes from a pack
 * through MathUtil. For indices listed in SoundSlots.slotIds it builds and realizes a reusable
 * Player up front; other indices keep a ByteArrayInputStream, and startPlayback creates a new
 * Player from it on each play. currentPlayer, playingIndex and priority form the shared playback
 * state, which releaseCurrent and resetIdle clear to -1 and 9999.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    public static Player player;
    public static int playingIndex;
    public static int priority;
    public static VolumeControl volumeControl;
    public static int[] volumes;
    public static int baseVolume;
    public static int defaultVolume;
    public static ByteArrayInputStream[] streams;
    public static int[] sizes;
    static Player currentPlayer;
    static Player[] players;

    public static void init(int count) {
        playingIndex = -1;
        // 9999 means nothing is playing, so any request with a lower number can start.
        priority = 9999;
        volumes = new int[count];
        // Default volume depends on the handset model
        String platform = System.getProperty("microedition.platform");
        // The default volume is chosen by searching the upper-cased platform property for a model
        // substring; setVolume later scales by it through baseVolume.
        if (platform.toUpperCase().indexOf("X2-01") != -1 || platform.toUpperCase().indexOf("C3-00") != -1) {
            defaultVolume = 40;
        } else if (platform.toUpperCase().indexOf("E5-00") != -1) {
            defaultVolume = 50;
        } else if (platform.toUpperCase().indexOf("E63") != -1) {
            defaultVolume = 60;
        } else if (platform.toUpperCase().indexOf("NOKIA201") != -1 || platform.toUpperCase().indexOf("NOKIA210") != -1) {
            defaultVolume = 70;
        } else if (platform.toUpperCase().indexOf("E71") != -1) {
            defaultVolume = 90;
        } else {
            defaultVolume = 100;
        }
        for (int i = 0; i < count; i++) {
            volumes[i] = defaultVolume;
        }
        streams = new ByteArrayInputStream[count];
        sizes = new int[count];
        // There is one Player entry per cached slot, so a slot's position in slotIds indexes this
        // array.
        players = new Player[SoundSlots.slotIds.length];
        baseVolume = defaultVolume;
    }

    public static void load(String path, int index) {
        try {
            boolean external = true;
            if (external) {
                MathUtil.openPack(path);
            }
            streams[index] = new ByteArrayInputStream(MathUtil.getResource(index));
            // The size of the last resource read is kept and later passed to contentType to pick
            // the media type.
            sizes[index] = MathUtil.lastSize;
            if (external) {
                MathUtil.closePack();
            }
            int slot = GameScreen.indexOf(SoundSlots.slotIds, index);
            if (slot >= 0) {
                // For a cached slot, the Player is created and realized once with that index's
                // volume, and the stream reference is then dropped.
                players[slot] = Manager.createPlayer(streams[index], MathUtil.contentType(sizes[index]));
                players[slot].realize();
                ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(volumes[index]);
                streams[index] = null;
            }
        } catch (Exception e) {
            // A failure is printed and skipped, so this index stays with whatever was filled in
            // before the exception.
            e.printStackTrace();
        }
    }

    public static void unload(int index) {
        int slot = GameScreen.indexOf(SoundSlots.slotIds, index);
        // Playback is stopped before the Player is closed whenever this index is the one playing.
        if (playingIndex == index) {
            releaseCurrent(0);
        }
        // Indices without a cached slot only have their stream and size cleared.
        if (slot < 0 || players == null) {
            streams[index] = null;
            sizes[index] = 0;
            return;
        }
        if (currentPlayer == players[slot]) {
            currentPlayer = null;
        }
        players[slot].close();
        players[slot] = null;
        sizes[index] = 0;
    }

    public static void releaseCurrent(int unused) {
        try {
            if (currentPlayer != null) {
                // 400 is STARTED, 300 PREFETCHED, 200 REALIZED and 0 CLOSED. A cached Player is
                // only stopped so it can be reused, while any other Player is walked down to
                // CLOSED and then dropped.
                if (currentPlayer.getState() == 400) {
                    currentPlayer.stop();
                }
                boolean cached = false;
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null && players[i].equals(currentPlayer)) {
                        cached = true;
                    }
                }
                if (!cached) {
                    if (currentPlayer.getState() == 300) {
                        currentPlayer.deallocate();
                    }
                    if (currentPlayer.getState() == 200) {
                        currentPlayer.close();
                    }
                    if (currentPlayer.getState() == 0) {
                        currentPlayer = null;
                    }
                }
            }
            if (volumeControl != null) {
            }
            // The playback state is reset even when no Player exists.
            playingIndex = -1;
            priority = 9999;
        } catch (Exception e) {
        }
    }

    public static void resetIdle() {
        boolean busy = false;
        // While a Player is still STARTED the state is kept; once it has stopped on its own, the
        // reset lets lower-priority sounds play again.
        if (currentPlayer != null && currentPlayer.getState() == 400) {
            busy = true;
        }
        if (busy) {
            return;
        }
        playingIndex = -1;
        priority = 9999;
    }

    public static void play(int unused, int index, int loop, int unused2, int newPriority) {
        startPlayback(unused, index, loop, unused2, newPriority);
    }

    public static void startPlayback(int unused, int index, int loop, int unused2, int newPriority) {
        // A lower number wins: a request goes ahead only when it is strictly below the current
        // priority and is not the index already playing. For example, current priority 5 accepts 3
        // and ignores 5.
        if (priority <= newPriority || playingIndex == index) {
            return;
        }
        releaseCurrent(0);
        try {
            if (streams != null) {
            }
            if (players != null) {
                int slot = GameScreen.indexOf(SoundSlots.slotIds, index);
                if (slot >= 0) {
                    if (players[slot] == null) {
                        return;
                    }
                    currentPlayer = players[slot];
                    // A loop of 1 plays once; any other value loops without end (-1).
                    currentPlayer.setLoopCount(loop == 1 ? 1 : -1);
                    currentPlayer.start();
                    playingIndex = index;
                    priority = newPriority;
                    return;
                }
                // The stream is rewound so each new Player reads the sound from its first byte.
                streams[index].reset();
                currentPlayer = Manager.createPlayer(streams[index], MathUtil.contentType(sizes[index]));
                currentPlayer.setLoopCount(loop == 1 ? 1 : -1);
                if (currentPlayer == null) {
                    return;
                }
                // The Player is moved from UNREALIZED to REALIZED to PREFETCHED, with the volume
                // applied at realize, and is started only when it reaches PREFETCHED.
                if (currentPlayer.getState() == 100) {
                    currentPlayer.realize();
                    ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(volumes[index]);
                }
                if (currentPlayer.getState() == 200) {
                    currentPlayer.prefetch();
                }
                if (currentPlayer.getState() == 300) {
                    currentPlayer.start();
                    playingIndex = index;
                    priority = newPriority;
                }
            }
        } catch (Exception e) {
        }
    }

    public static void setVolume(int index, int percent) {
        // The level is percent of baseVolume; for example, 50 with base 40 gives 50 * 40 * 100 /
        // 10000 = 20. It is then clamped to the range 0 to 100.
        volumes[index] = (percent * baseVolume * 100) / 10000;
        boolean high = volumes[index] > 100;
        boolean low = volumes[index] < 0;
        if (high) {
            volumes[index] = 100;
        }
        if (low) {
            volumes[index] = 0;
        }
    }

    public static boolean isPlaying(int index) {
        // The result is true only while a STARTED Player belongs to the requested index.
        if (currentPlayer != null && currentPlayer.getState() == 400 && playingIndex == index) {
            return true;
        }
        return player != null && player.getState() == 400 && playingIndex == index;
    }
}
