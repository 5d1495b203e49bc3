/*
 * Holds the record of one player's combat logout: identity, the inventory snapshot taken then, a
 * lifecycle state, and the timing and location of a proxy entity. Identity and snapshot are fixed
 * at construction, and the state starts at ACTIVE. Everything else about the proxy is filled in
 * afterwards through setters.
 */
package co.norlera.combatbodies.session;

import co.norlera.combatbodies.util.InventorySnapshot;

import java.util.UUID;

public final class CombatSession {

    /**
     * CombatSessionManager reuses a session only while it is ACTIVE and replaces it once it is
     * DEAD or SAFE.
     */
    public enum State {
        ACTIVE,
        DEAD,
        SAFE
    }

    private final UUID sessionId;
    private final UUID playerId;
    private final String playerName;

    private State state;
    /**
     * Stays null until setProxyEntityId is called, so readers must handle a session with no
     * recorded proxy.
     */
    private UUID proxyEntityId;

    private long proxySpawnAtMs;
    /**
     * Absolute epoch-millisecond deadline, not a duration.
     */
    private long proxyExpireAtMs;

    /**
     * These fields start as null and 0 until set, and 0 is a valid chunk, so the coordinates alone
     * cannot show whether a location was recorded.
     */
    private String proxyWorldName;
    private int proxyChunkX;
    private int proxyChunkZ;

    private final InventorySnapshot snapshot;

    public CombatSession(UUID sessionId,
                         UUID playerId,
                         String playerName,
                         InventorySnapshot snapshot,
                         long now,
                         long proxyLifetimeMs) {
        this.sessionId = sessionId;
        this.playerId = playerId;
        this.playerName = playerName;
        this.snapshot = snapshot;
        this.state = State.ACTIVE;
        this.proxySpawnAtMs = now;
        // Expiry counts from the same instant as spawn: now 1000 and a lifetime of 60000 give an
        // expiry of 61000.
        this.proxyExpireAtMs = now + proxyLifetimeMs;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public UUID getProxyEntityId() {
        return proxyEntityId;
    }

    public void setProxyEntityId(UUID proxyEntityId) {
        this.proxyEntityId = proxyEntityId;
    }

    public long getProxySpawnAtMs() {
        return proxySpawnAtMs;
    }

    public void setProxySpawnAtMs(long proxySpawnAtMs) {
        this.proxySpawnAtMs = proxySpawnAtMs;
    }

    public long getProxyExpireAtMs() {
        return proxyExpireAtMs;
    }

    public void setProxyExpireAtMs(long proxyExpireAtMs) {
        this.proxyExpireAtMs = proxyExpireAtMs;
    }

    public String getProxyWorldName() {
        return proxyWorldName;
    }

    public void setProxyWorldName(String proxyWorldName) {
        this.proxyWorldName = proxyWorldName;
    }

    public int getProxyChunkX() {
        return proxyChunkX;
    }

    public void setProxyChunkX(int proxyChunkX) {
        this.proxyChunkX = proxyChunkX;
    }

    public int getProxyChunkZ() {
        return proxyChunkZ;
    }

    public void setProxyChunkZ(int proxyChunkZ) {
        this.proxyChunkZ = proxyChunkZ;
    }

    public InventorySnapshot getSnapshot() {
        return snapshot;
    }
}
