// Stand-in for Bukkit's Player: an offline-mode player whose messages, titles and sounds go to standard output and are kept.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {

    private final String name;
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Spigot spigot = new Spigot();
    private boolean op;
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;

    /** The id is the one an offline-mode server gives this name. */
    public Player(String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public boolean isOnline() { return Bukkit.getServer().getOnlinePlayers().contains(this); }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[-> " + name + "] " + message);
    }

    /** Stand-in only: every message this player received, in order. */
    public List<String> getMessages() { return messages; }

    public Spigot spigot() { return spigot; }

    /**
     * The fade-in, stay and fade-out times are ignored; only the texts are printed, and unlike
     * sendMessage nothing is kept.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        System.out.println("[-> " + name + "] (title) " + title + " | " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println("[-> " + name + "] (sound) " + sound + " pitch " + pitch);
    }

    @Override
    public boolean isOp() { return op; }

    /** Stand-in only. */
    public void setOp(boolean op) { this.op = op; }

    /** Stand-in only: grants (true) or denies (false) a node whatever its default. */
    public void addPermission(String node, boolean value) { permissions.put(node, value); }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : Bukkit.getPluginManager().permissionDefault(node, op);
    }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) gameMode = mode;
    }

    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }

    public void setSaturation(float saturation) { this.saturation = saturation; }

    /** Nothing to send: there is no client. */
    public void updateInventory() {}

    @Override
    public EntityEquipment getEquipment() { return new EntityEquipment(getInventory()); }

    /** Moving a player loads the chunk they arrive in. */
    @Override
    public boolean teleport(Location location) {
        // Calls no PlayerTeleportEvent, unlike Bukkit, so no listener can cancel or change the
        // move.
        super.teleport(location);
        location.getWorld().loadChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        return true;
    }

    /**
     * Uses the original message and leave line even if a listener changed them in the kick event,
     * whereas Bukkit kicks with the event's reason and leave message.
     */
    public void kickPlayer(String message) {
        String leave = name + " left the game";
        PlayerKickEvent event = new PlayerKickEvent(this, message, leave);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        System.out.println("[server] " + name + " was kicked: " + message);
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(this, leave));
        Bukkit.getServer().removePlayer(this);
    }

    @Override
    public String describe() {
        return super.describe() + " player " + name + " " + gameMode + (sneaking ? " sneaking" : "")
                + " food " + foodLevel + "/" + saturation;
    }

    public class Spigot {

        /** The line as the client shows it; what a component shows on hover and does on click is printed after it. */
        public void sendMessage(BaseComponent... components) {
            String line = BaseComponent.toLegacyText(components);
            messages.add(line);
            StringBuilder shown = new StringBuilder("[-> " + name + "] " + line);
            for (BaseComponent c : components) {
                if (c.getHoverEvent() != null) for (Content text : c.getHoverEvent().getContents()) {
                    shown.append(" (hover: ").append(BaseComponent.toPlainText((BaseComponent[]) ((Text) text).getValue()).replace("\n", " / ")).append(')');
                }
                if (c.getClickEvent() != null) shown.append(" (click: ").append(c.getClickEvent().getAction()).append(' ').append(c.getClickEvent().getValue()).append(')');
            }
            System.out.println(shown);
        }

        /**
         * The message type is ignored: an action-bar message is kept and printed as a chat line,
         * where Bukkit shows it above the hotbar.
         */
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            Player.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    }
}
