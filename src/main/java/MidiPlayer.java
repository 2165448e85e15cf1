/*
 * Manages up to three MIDI players held in fixed slots: slot 0 loads "/n.mid", slot 1 loads
 * "/p.mid", and slot 2 holds a named track that can loop. prefetch2 is the central step; play and
 * playTrack both go through it. Before it loads a slot, it keeps the number of prefetched and
 * realized players within maxPlaying and maxRealized, deallocating or closing the least recently
 * used slot. The timestamps in lastUsed drive that choice. The flags enabled, lowMemoryMode and
 * looping gate every public entry point, and low-memory mode limits playback to slot 1.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer
{
    /**
     * Indexed by slot 0, 1 or 2; a null entry means that slot has no player and must be created
     * before use.
     */
    public static final Player[] players;
    /**
     * The time each slot was last prefetched, used to pick which player to evict; reset to 0 when
     * a slot is closed by eviction.
     */
    public static final long[] lastUsed;
    /**
     * Set by playTrack; while true, play ignores any slot except 2, so the looping track is not
     * interrupted by the other sounds.
     */
    public static boolean looping;
    public static boolean enabled;
    public static boolean lowMemoryMode;
    /**
     * Limit on how many of the other slots may stay prefetched when a new slot is prepared.
     */
    public static int maxPlaying;
    /**
     * Limit on how many of the other slots may stay realized but not prefetched.
     */
    public static int maxRealized;
    /**
     * Resource name for slot 2; prefetch2 cannot build slot 2 while this is null.
     */
    public static String currentTrack;
    
    
    /**
     * Slot 1 is always closed; slots 0 and 2 are closed only outside low-memory mode, where they
     * may be in use.
     */
    public static final void closeAll() {
         
        if(players[1] != null) {
            players[1].close();
            players[1] = null;
        }
        
        if(lowMemoryMode == false) {
            if(players[0] != null) {
                players[0].close();
                players[0] = null;
            }
            
            if(players[2] != null) {
                players[2].close();
                players[2] = null;
            }
        }
    }
    
    public static final void prefetch2(int index)
    {
        if (!enabled) 
        {
            return;
        }
        
        if((lowMemoryMode) && (index != 1)) {
            return;
        }
         
        Player p;
        // Work is needed only if the slot has no player or it is below PREFETCHED; an already
        // prefetched slot returns without touching lastUsed.
        if(((p = players[index]) == null) || (p.getState() < Player.PREFETCHED)) 
        {
            int playerCount = 0;
            int playerCount2 = 0;
            
            // Counts only the two other slots. Prefetched and started players go in playerCount,
            // and players that are only realized go in playerCount2.
            for (int i = 0; i < 3; ++i) 
            {
                if ((i != index) && (players[i] != null)) 
                {
                    if (players[i].getState() >= Player.PREFETCHED) {
                        ++playerCount;
                    }
                    else if (players[i].getState() >= Player.REALIZED) {
                        ++playerCount2;
                    }
                } 
            }
        
            // When the other slots already hold maxPlaying prefetched players, room is made by
            // evicting the oldest. For example, if index is 2 with lastUsed[0]=1000 and
            // lastUsed[1]=2000, slot 0 is chosen. With maxPlaying at 2, both other slots are
            // non-null here, so player is always set.
            if (playerCount == MidiPlayer.maxPlaying) 
            {
                long slot = Long.MAX_VALUE;
                int player = -1;
                
                for (int i = 0; i < 3; ++i) 
                {
                    if ((i != index) && (players[i] != null) && MidiPlayer.lastUsed[i] < slot) 
                    {
                        player = i;
                        slot = MidiPlayer.lastUsed[player];
                    }
                }
                
                // "other" is the slot that is neither the requested one nor the oldest one
                int other;
                if ((p = players[player]).getState() >= Player.PREFETCHED) {
                    // Deallocating drops the oldest player back to REALIZED. If the realized limit
                    // is already reached, the remaining slot is closed to stay within maxRealized.
                    p.deallocate();
                    if (playerCount2 == MidiPlayer.maxRealized) 
                    {
                        if ((player == 0 && index == 1) || (player == 1 && index == 0)) {
                            other = 2;
                        }
                        else if ((player == 0 && index == 2) || (player == 2 && index == 0)) {
                            other = 1;
                        }
                        else {
                            other = 0;
                        }
                        MidiPlayer.players[other].close();
                        MidiPlayer.players[other] = null;
                        MidiPlayer.lastUsed[other] = 0L;
                    }
                }            
                else
                {
                    // When the oldest player is only realized and the realized limit is reached,
                    // it is closed outright. The remaining slot is then deallocated to free a
                    // prefetched place.
                    if (playerCount2 == MidiPlayer.maxRealized) 
                    {
                        p.close();
                        MidiPlayer.players[player] = null;
                        MidiPlayer.lastUsed[player] = 0L;
                    }
                     
                    if ((player == 0 && index == 1) || (player == 1 && index == 0)) {
                      other = 2;
                    }
                    else if ((player == 0 && index == 2) || (player == 2 && index == 0)) {
                      other = 1;
                    }
                    else {
                      other = 0;
                    }
                    MidiPlayer.players[other].deallocate();
                }
            }
            
            String fileName = null;
            
            try 
            {
                if ((p = MidiPlayer.players[index]) == null) 
                {
                    if (index == 0) {
                        fileName = "/n.mid";
                    }
                    else if (index == 1) {
                        fileName = "/p.mid";
                    }
                    else {
                        if (MidiPlayer.currentTrack == null) 
                        {
                            return;
                        }
                        fileName = MidiPlayer.currentTrack;
                    }
                    // The player is stored in its slot before prefetching, so a failed prefetch
                    // still leaves it there for the next attempt.
                    p = (MidiPlayer.players[index] = Manager.createPlayer(Resources.loaderClass.getResourceAsStream(fileName), "audio/midi"));
                    // Looping is applied here too, so a slot-2 player rebuilt after eviction keeps
                    // its endless loop.
                    if (index == 2 && MidiPlayer.looping) {
                        p.setLoopCount(-1);
                    }
                }
                p.prefetch();
                // The timestamp is only recorded after a successful prefetch; any exception leaves
                // the slot's previous timestamp in place.
                MidiPlayer.lastUsed[index] = System.currentTimeMillis();
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
    }
    
    public static final void prefetchDefaults() {
        prefetch2(0);
        prefetch2(1);
    }
    
    public static final void play(final int index) 
    {
        if (!enabled) 
        {
            return;
        }
        if (lowMemoryMode && index != 1) 
        {
            return;
        }
        // While a looping track is active, only slot 2 may be started.
        if (looping && index != 2) 
        {
            return;
        }
        
        if(lowMemoryMode == false) {
            // Any running player is stopped first, so at most the requested one ends up started.
            for (int i = 0; i < 3; ++i) 
            {
                if (MidiPlayer.players[i] != null && MidiPlayer.players[i].getState() == Player.STARTED) 
                {
                    try {
                        MidiPlayer.players[i].stop();
                    }
                    catch (Exception ex) {}
                }
            }
        }
        
        if(lowMemoryMode == false) 
        {
            try {
                Thread.sleep(1L);
            }
            catch (InterruptedException ex2) {}
        }
        
        // This makes sure the slot exists and is prefetched, evicting others if needed, before
        // start is called. If loading failed, start throws and the exception is swallowed.
        prefetch2(index);
        
        try {
            MidiPlayer.players[index].start();
        }
        catch (Exception ex3) {}
    }
    
    public static final void playTrack(final String trackName, final boolean loop) 
    {
        if (!enabled) 
        {
            return;
        }
        if (lowMemoryMode) 
        {
            return;
        }
        // Requesting the track already set does nothing, even if its player was stopped.
        if (MidiPlayer.currentTrack != null && MidiPlayer.currentTrack.compareTo(trackName) == 0) 
        {
            return;
        }
        
        // The name is stored before loading. If creation fails, prefetch2(2) below finds slot 2
        // empty and tries again from this name.
        MidiPlayer.currentTrack = trackName;
        
        try 
        {
            Player player;
            if ((player = MidiPlayer.players[2]) != null) 
            {
                // The previous track is closed and garbage collection requested before the new
                // player is created, so two track players are not held at once.
                player.close();
                MidiPlayer.players[2] = null;
                System.gc();
            }
            player = (MidiPlayer.players[2] = Manager.createPlayer(Resources.loaderClass.getResourceAsStream(trackName), "audio/midi"));
            if (loop) {
                player.setLoopCount(-1);
            }
            MidiPlayer.looping = loop;
        }
        catch (Exception ex) {}
        
        prefetch2(2);
    }
    
    public static final void stopTrack() {
        if (!enabled) 
        {
            return;
        }
        if (MidiPlayer.players[2] != null) 
        {
            try {
                MidiPlayer.players[2].stop();
            }
            catch (Exception ex) {}
        }
    }
    
    public static final boolean isTrackPlaying() {
        // STARTED is the highest Player state, so this is true only for a running player, and only
        // for a looping track.
        return (enabled && MidiPlayer.looping && MidiPlayer.players[2] != null && MidiPlayer.players[2].getState() >= Player.STARTED);
    }
    
    public static final void drawPlayerState(final Graphics g, final String prefix, final int player, final int y) 
    {
        final StringBuffer str;
        (str = new StringBuffer()).setLength(0);
        str.append(prefix);
        
        if (MidiPlayer.players[player] == null) 
        {
            str.append("null");
        }
        else 
        {
            Player p;
            // The case values are the Player state constants: CLOSED 0, UNREALIZED 100, REALIZED
            // 200, PREFETCHED 300 and STARTED 400. Any other value is shown through the template
            // as ERROR with the number.
            switch ((p = MidiPlayer.players[player]).getState()) {
                case 0: {
                    str.append("CLOSED");
                    break;
                }
                case 100: {
                    str.append("UNRLZD");
                    break;
                }
                case 200: {
                    str.append("RLIZED");
                    break;
                }
                case 300: {
                    str.append("PRFTCH");
                    break;
                }
                case 400: {
                    str.append("STRTED");
                    break;
                }
                default: {
                    TextTemplate.of("ERROR(%1)").addArgument(Integer.toString(p.getState())).appendTo(str);
                    break;
                }
            }
        }
        
        DoomCanvas.drawString(g, str.toString(), 0, y, 0);
    }
    
    static {
        players = new Player[3];
        lastUsed = new long[3];
        // Playback stays off until enabled is set. The limits allow two other slots prefetched and
        // one realized when a slot is prepared.
        MidiPlayer.enabled = false;
        MidiPlayer.lowMemoryMode = false;
        MidiPlayer.maxPlaying = 2;
        MidiPlayer.maxRealized = 1;
    }
}
