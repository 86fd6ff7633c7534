/*
 * Decides when to auto-connect to a tracked media session and when to auto-start playback once
 * connected. The caller reports the current connection and playing state through observe, asks
 * shouldConnect or shouldPlay, and reports each action through connectAttempted or playAttempted
 * so the counters and timers advance. A disconnect resets all state, so each new session gets a
 * fresh connect schedule and play window.
 */
package com.minetor.launcher.media;

public final class AutoPlaybackPolicy {

    /**
     * Offsets from the first attempt; five entries cap connects at five, e.g. at 0, 7, 20, 45 and
     * 80 seconds if each is made as soon as allowed.
     */
    private static final long[] CONNECT_DELAYS = {
            0,
            7_000,
            20_000,
            45_000,
            80_000,
    };

    private long connectedAt;
    private long nextConnectAt;
    /**
     * Far enough back that the 6 s spacing never blocks the first play attempt when now is
     * non-negative.
     */
    private long lastPlayAttempt = -10_000;
    private int connectAttempts;
    private int playAttempts;
    private boolean enabled = true;
    private boolean autoConnect = true;
    private boolean manuallyControlled;
    private boolean played;
    private boolean wasConnected;

    public AutoPlaybackPolicy(long now) {
        reset(now);
    }

    public void reset(long now) {
        connectedAt = now;
        nextConnectAt = now;
        connectAttempts = 0;
        playAttempts = 0;
        lastPlayAttempt = -10_000;
        manuallyControlled = false;
        played = false;
        wasConnected = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAutoConnectEnabled(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void observe(boolean connected, boolean playing, long now) {
        // A rising edge opens a new play window and clears a manual override; a falling edge also
        // restarts the connect schedule.
        if (connected && !wasConnected) {
            connectedAt = now;
            playAttempts = 0;
            manuallyControlled = false;
            played = false;
        } else if (!connected && wasConnected) {
            reset(now);
        }
        wasConnected = connected;

        if (playing) {
            played = true;
        }
    }

    public boolean shouldConnect(boolean hasTrackedSession, boolean active, long now) {
        return autoConnect
                && !wasConnected
                && hasTrackedSession
                && !active
                && connectAttempts < CONNECT_DELAYS.length
                && now >= nextConnectAt;
    }

    public void connectAttempted(long now) {
        // After the fifth attempt nextConnectAt is left unchanged, and shouldConnect stays false
        // until a reset.
        connectAttempts++;
        if (connectAttempts < CONNECT_DELAYS.length) {
            // Delays are cumulative offsets; wait only the gap to the next one.
            nextConnectAt = now + (CONNECT_DELAYS[connectAttempts] - CONNECT_DELAYS[connectAttempts - 1]);
        }
    }

    public boolean shouldPlay(boolean callActive, boolean transportReady, long now) {
        return enabled
                && wasConnected
                && !played
                && !manuallyControlled
                && transportReady
                && !callActive
                && playAttempts < 3
                && now - connectedAt >= 2_500
                && now - connectedAt <= 120_000
                && now - lastPlayAttempt >= 6_000;
    }

    public void playAttempted(long now) {
        playAttempts++;
        lastPlayAttempt = now;
    }

    public void userControlled() {
        manuallyControlled = true;
    }
}
