/*
 * Holds one fake player's identity, state and fixed flags. Name, UUID, online state and last
 * activity can change over the object's life, while the chat and advancement flags and the
 * creation time are set once by the full constructor. The one-argument constructor fills in
 * defaults by calling the full one, and the full one takes every stored value, so a player can be
 * rebuilt exactly as it was saved.
 */
package org.zennora.xfakeplayers.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * One fake player as the managers keep and save it. Times are epoch milliseconds.
 */
public class FakePlayer {

    private String name;
    private UUID uuid;
    private boolean online;
    /**
     * Final with no setter, so turning chat on or off for a player means building a new
     * FakePlayer.
     */
    private final boolean chatEnabled;
    private final boolean advancementEnabled;
    private long lastActivity;
    private final long createdAt;

    /**
     * A new fake player: offline, with a random UUID, chat and advancements enabled.
     */
    public FakePlayer(String name) {
        // The clock is read twice, so lastActivity and createdAt can differ by a millisecond if it
        // ticks between the two calls.
        this(name, UUID.randomUUID(), false, true, true, System.currentTimeMillis(), System.currentTimeMillis());
    }

    public FakePlayer(String name, UUID uuid, boolean online, boolean chatEnabled, boolean advancementEnabled,
                      long lastActivity, long createdAt) {
        this.name = name;
        this.uuid = uuid;
        this.online = online;
        this.chatEnabled = chatEnabled;
        this.advancementEnabled = advancementEnabled;
        this.lastActivity = lastActivity;
        this.createdAt = createdAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * CommandTest expects a rename to leave the player with a UUID different from the one it had
     * before.
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isAdvancementEnabled() {
        return advancementEnabled;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void updateActivity() {
        this.lastActivity = System.currentTimeMillis();
    }

    public String getFormattedLastActivity() {
        // A new SimpleDateFormat is built on each call and uses the JVM's default time zone: 0
        // gives 1970-01-01 00:00:00 only when that zone is UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastActivity));
    }
}
