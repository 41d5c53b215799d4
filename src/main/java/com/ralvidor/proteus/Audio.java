package com.ralvidor.proteus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Sound effects and music on MIDP's javax.microedition.media. */
public final class Audio {
    /** Told of the game's sounds; GameScreen is the one listener. */
    public interface GameListener {
    }

    /** Loads sounds from the jar and plays them by the id that load gives back. */
    public static final class AudioManager {
        private static AudioManager instance;

        /** Loaded players, indexed by id; a null slot is free. */
        private Vector players = new Vector();
        private GameListener listener;

        public static final AudioManager getInstance() {
            if(instance == null) {
                instance = new AudioManager();
            }
            return instance;
        }

        public final void setListener(GameListener aListener) {
            listener = aListener;
        }

        /** Loads a .wav or .mid resource and returns its id. */
        public final int load(String aResource) throws IOException {
            // Names without a leading slash resolve against this class's package, so sounds are
            // given as "/name".
            InputStream stream = getClass().getResourceAsStream(aResource);
            if(stream == null) {
                throw new IOException("Missing sound " + aResource);
            }
            Player player;
            try {
                // Only a name ending in .mid is opened as MIDI; any other name is opened as WAV.
                player = Manager.createPlayer(stream, aResource.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                // Realizing and prefetching here takes the loading delay out of the first play().
                // A MediaException becomes an IOException, so callers handle one kind of failure.
                player.realize();
                player.prefetch();
            } catch(MediaException e) {
                throw new IOException(e.getMessage());
            }
            // Takes the lowest slot that unload() freed, so a freed id is given to the next sound
            // loaded.
            int id = players.indexOf(null);
            if(id == -1) {
                id = players.size();
                players.addElement(player);
            } else {
                players.setElementAt(player, id);
            }
            return id;
        }

        /** Plays a sound from its start; loops -1 plays it until stopped, 1 plays it once. */
        public final void play(int aId, int aLoops) {
            Player player = get(aId);
            if(player != null) {
                try {
                    // Stopping and rewinding first makes a sound that is already playing start
                    // over. Playback errors are dropped and the game goes on without that sound.
                    player.stop();
                    player.setMediaTime(0);
                    player.setLoopCount(aLoops);
                    player.start();
                } catch(MediaException e) {
                }
            }
        }

        public final void stop(int aId) {
            Player player = get(aId);
            if(player != null) {
                try {
                    player.stop();
                } catch(MediaException e) {
                }
            }
        }

        public final void unload(int aId) {
            Player player = get(aId);
            if(player != null) {
                player.close();
                // The slot is set to null, not removed, so every other id keeps its index.
                players.setElementAt(null, aId);
            }
        }

        public final void releaseAll() {
            // unload() skips empty slots and never shrinks the vector, so size() stays the same
            // through this loop.
            for(int i = 0; i < players.size(); ++i) {
                unload(i);
            }
        }

        /** The player of a loaded sound, or null for an id that failed to load or was unloaded. */
        private Player get(int aId) {
            // Negative or out-of-range ids give null, so play, stop and unload do nothing for
            // them.
            return aId >= 0 && aId < players.size() ? (Player) players.elementAt(aId) : null;
        }
    }
}
