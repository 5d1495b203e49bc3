// Stand-in for a Paper server's console: loads the plug-in jar as a server does and plays the host's and the players' part line by line.
package standin;

import com.comphenix.protocol.ProtocolLibrary;
import io.lumine.mythic.bukkit.MythicBukkit;
import me.libraryaddict.disguise.DisguiseAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.util.Vector;

public final class ConsoleServer {

    public final Server server = new Server();
    public final Plugin plugin;
    private final Map<String, Player> known = new HashMap<>();

    /** Loads and enables the plug-in whose plugin.yml the loader serves, with the named optional stand-ins installed first. */
    public ConsoleServer(ClassLoader loader, File dataFolder, List<String> standIns) {
        PluginManager pm = server.getPluginManager();
        for (String name : standIns) pm.addStandIn(name);
        if (standIns.contains("MythicMobs")) {
            MythicBukkit.inst().getMobManager().registerMobType("SkeletalKnight", "Skeletal Knight");
            MythicBukkit.inst().getMobManager().registerMobType("PlagueZombie", "Plague Zombie");
        }
        plugin = pm.load(loader, new File(dataFolder, "plugins"));
        pm.enablePlugin(plugin);
    }

    public static void main(String[] args) throws Exception {
        File data = new File("server");
        List<String> standIns = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) data = new File(args[i + 1]);
            else if (args[i].equals("--plugins")) standIns.addAll(Arrays.asList(args[i + 1].split(",")));
        }
        URL jar = new File("target/dead-body.jar").toURI().toURL();
        ConsoleServer console = new ConsoleServer(new URLClassLoader(new URL[] {jar}, ConsoleServer.class.getClassLoader()), data, standIns);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try { console.run(line.trim()); } catch (RuntimeException e) { System.out.println("[server] error: " + e); }
        }
        console.stop();
    }

    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
    }

    /** Runs one console line. */
    public void run(String line) {
        if (line.startsWith("/")) { server.dispatchCommand(server.getConsoleSender(), line.substring(1)); return; }
        String[] a = line.split(" ");
        switch (a[0]) {
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "quit" -> { Player p = player(a[1]); call(new PlayerQuitEvent(p, p.getName() + " left the game")); server.removePlayer(p); }
            case "as" -> server.dispatchCommand(player(a[1]), line.substring(line.indexOf('/') + 1));
            case "tab" -> System.out.println("[tab] " + server.tabComplete(player(a[1]), line.substring(line.indexOf('/') + 1)));
            case "chat" -> chat(player(a[1]), line.substring(a[0].length() + a[1].length() + 2));
            case "give" -> player(a[1]).getInventory().addItem(new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "hold" -> player(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "die" -> die(player(a[1]), a.length > 2 ? EntityDamageEvent.DamageCause.valueOf(a[2].toUpperCase()) : EntityDamageEvent.DamageCause.CUSTOM);
            case "hit" -> hit(entity(a[1]), entity(a[2]));
            case "kill" -> kill((LivingEntity) entity(a[1]));
            case "spawn" -> spawn(EntityType.valueOf(a[1].toUpperCase()), a.length > 2 ? a[2] : null);
            case "tp", "move" -> move(player(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), a[0].equals("tp"));
            case "use" -> use(player(a[1]), a[2].equalsIgnoreCase("LEFT"), a.length > 3 && a[3].equals("sneak"));
            case "interact" -> {
                Player p = player(a[1]);
                Entity target = find(a[2]);
                if (target != null) interact(p, target);
                else if (!ProtocolLibrary.receiveUseEntity(p, Integer.parseInt(a[2]))) System.out.println("[server] no entity " + a[2]);
            }
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? ClickType.valueOf(a[3].toUpperCase()) : ClickType.LEFT);
            case "close" -> player(a[1]).closeInventory();
            case "tick" -> server.tick(Integer.parseInt(a[1]));
            case "entities" -> {
                for (World w : server.getWorlds()) for (Entity e : w.getEntities()) {
                    String disguise = DisguiseAPI.describe(e);
                    System.out.println("[entities] " + e.describe() + (disguise == null ? "" : " " + disguise));
                }
            }
            case "inv" -> inv(player(a[1]));
            default -> System.out.println("[server] unknown line: " + line);
        }
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    public Player player(String name) {
        Player p = known.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** A player name or an entity id. */
    public Entity entity(String nameOrId) {
        Entity e = find(nameOrId);
        if (e == null) throw new IllegalArgumentException("no entity " + nameOrId);
        return e;
    }

    /** A player name or the id of an entity in a world; null when none. */
    private Entity find(String nameOrId) {
        if (known.containsKey(nameOrId.toLowerCase())) return player(nameOrId);
        int id = Integer.parseInt(nameOrId);
        for (World w : server.getWorlds()) for (Entity e : w.getEntities()) if (e.getEntityId() == id) return e;
        return null;
    }

    private World world() {
        return server.getWorlds().get(0);
    }

    public void join(String name, boolean op) {
        Player p = known.computeIfAbsent(name.toLowerCase(), n -> new Player(name));
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), p.getUniqueId());
        // The pre-login event is called on the console's own thread here, while a real server
        // fires it asynchronously.
        call(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println("[server] " + name + " could not join: " + pre.getKickMessage());
            return;
        }
        if (op) p.setOp(true);
        server.addPlayer(p);
        if (p.getLocation() == null || p.getWorld() == null) p.teleport(world().getSpawnLocation());
        call(new PlayerJoinEvent(p, p.getName() + " joined the game"));
    }

    private void chat(Player p, String text) {
        // The chat event runs on the calling thread with async false, and the line prints as
        // <name> message, ignoring the event's format, unlike a real server.
        AsyncPlayerChatEvent e = call(new AsyncPlayerChatEvent(false, p, text, new HashSet<>(server.getOnlinePlayers())));
        if (!e.isCancelled()) System.out.println("<" + p.getName() + "> " + e.getMessage());
    }

    /** The player dies with the drops a server would give: every item they carry. */
    private void die(Player p, EntityDamageEvent.DamageCause cause) {
        die(p, new EntityDamageEvent(p, cause, p.getHealth()));
    }

    /** As above, with the damage that killed them (a hit keeps its damager). */
    private void die(Player p, EntityDamageEvent cause) {
        p.setLastDamageCause(cause);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : p.getInventory().getContents()) if (it != null && it.getType() != Material.AIR) drops.add(it.clone());
        // The death event always carries 0 experience and every carried item, whatever the
        // keepInventory gamerule says, unlike a real server.
        PlayerDeathEvent e = call(new PlayerDeathEvent(p, drops, 0, p.getName() + " died"));
        p.getInventory().clear();
        Location at = p.getLocation();
        for (ItemStack it : e.getDrops()) at.getWorld().dropItemNaturally(at, it);
        System.out.println("[server] " + e.getDeathMessage());
        p.setHealth(p.getMaxHealth());
        // The player is healed and moved to world spawn at once, with no respawn screen or
        // PlayerRespawnEvent as a real server has.
        p.teleport(world().getSpawnLocation());
    }

    private void hit(Entity attacker, Entity victim) {
        // Every hit deals a fixed 4 damage whatever the attacker holds, and that raw damage comes
        // off health below with no armour reduction, where a real server derives it from weapon
        // and attributes.
        EntityDamageByEntityEvent e = call(new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 4));
        if (e.isCancelled() || !(victim instanceof LivingEntity le)) return;
        le.setLastDamageCause(e);
        double health = le.getHealth() - e.getDamage();
        if (health > 0) { le.setHealth(health); return; }
        if (le instanceof Player p) die(p, e);
        else kill(le);
    }

    /** A mob dies: its worn gear drops, then the corpse of the entity goes. */
    private void kill(LivingEntity e) {
        if (e instanceof Player p) { die(p, EntityDamageEvent.DamageCause.CUSTOM); return; }
        List<ItemStack> drops = new ArrayList<>();
        // All worn armour and the main-hand item always drop, and the off hand never does, where
        // vanilla mobs drop gear by each slot's drop chance.
        for (ItemStack it : e.getEquipment().getArmorContents()) if (it != null && it.getType() != Material.AIR) drops.add(it.clone());
        ItemStack hand = e.getEquipment().getItemInMainHand();
        if (hand != null && hand.getType() != Material.AIR) drops.add(hand.clone());
        // Zombies always add exactly 2 rotten flesh, where vanilla rolls a random amount.
        if (e.getType() == EntityType.ZOMBIE) drops.add(new ItemStack(Material.ROTTEN_FLESH, 2));
        EntityDeathEvent d = call(new EntityDeathEvent(e, drops, 5));
        Location at = e.getLocation();
        for (ItemStack it : d.getDrops()) at.getWorld().dropItemNaturally(at, it);
        e.setHealth(0);
        e.remove();
        System.out.println("[server] " + e.getType() + " " + e.getEntityId() + " died");
    }

    /** A mob near the first player; with a mythic type, MythicMobs makes it a mob of that type when installed. */
    private void spawn(EntityType type, String mythicType) {
        List<? extends Player> online = new ArrayList<>(server.getOnlinePlayers());
        Location at = online.isEmpty() ? world().getSpawnLocation() : online.get(0).getLocation().clone().add(2, 0, 0);
        Entity e = world().spawnEntity(at, type);
        boolean mythic = mythicType != null && server.getPluginManager().getPlugin("MythicMobs") != null;
        if (mythic) MythicBukkit.inst().getMobManager().makeActiveMob(e, mythicType);
        System.out.println("[server] spawned " + e.describe() + (mythic ? " as MythicMobs " + mythicType : ""));
    }

    private void move(Player p, double x, double y, double z, boolean teleport) {
        Location to = new Location(p.getWorld(), x, y, z, p.getLocation().getYaw(), p.getLocation().getPitch());
        PlayerMoveEvent e = call(teleport ? new PlayerTeleportEvent(p, p.getLocation().clone(), to) : new PlayerMoveEvent(p, p.getLocation().clone(), to));
        if (!e.isCancelled()) p.teleport(e.getTo());
    }

    private void use(Player p, boolean left, boolean sneak) {
        p.setSneaking(sneak);
        ItemStack held = p.getInventory().getItemInMainHand();
        // Only air clicks are sent, never block clicks.
        call(new PlayerInteractEvent(p, left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR, held, null, null, EquipmentSlot.HAND));
    }

    /** A right-click on an entity: the client sends an interact-at, then an interact; an armour stand may then be manipulated. */
    private void interact(Player p, Entity target) {
        // The click point is fixed one block up, and the stand slot below is the first non-empty
        // one from head down, not chosen from where the stand was clicked as on a real server.
        PlayerInteractAtEntityEvent at = call(new PlayerInteractAtEntityEvent(p, target, new Vector(0, 1, 0), EquipmentSlot.HAND));
        call(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
        if (at.isCancelled() || !(target instanceof ArmorStand stand)) return;
        EquipmentSlot slot = EquipmentSlot.HEAD;
        for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HAND}) {
            ItemStack it = stand.getEquipment().getItem(s);
            if (it != null && it.getType() != Material.AIR) { slot = s; break; }
        }
        ItemStack standItem = stand.getEquipment().getItem(slot);
        ItemStack playerItem = p.getInventory().getItemInMainHand();
        PlayerArmorStandManipulateEvent m = call(new PlayerArmorStandManipulateEvent(p, stand, playerItem, standItem, slot, EquipmentSlot.HAND));
        if (m.isCancelled()) return;
        stand.getEquipment().setItem(slot, playerItem);
        p.getInventory().setItemInMainHand(standItem);
    }

    /** A click in the open inventory; unless cancelled, the item moves across to the other inventory. */
    private void click(Player p, int rawSlot, ClickType type) {
        Inventory top = p.getOpenTop();
        if (top == null) { System.out.println("[server] " + p.getName() + " has no inventory open"); return; }
        InventoryClickEvent e = call(new InventoryClickEvent(p, top, rawSlot, type));
        if (e.isCancelled() || e.getClickedInventory() == null) return;
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType() == Material.AIR) return;
        // Any click moves the whole stack across, as a shift-click would, whatever the click type.
        Inventory other = e.getClickedInventory() == top ? p.getInventory() : top;
        Map<Integer, ItemStack> left = other.addItem(it.clone());
        e.getClickedInventory().setItem(e.getSlot(), left.isEmpty() ? null : left.values().iterator().next());
    }

    private void inv(Player p) {
        System.out.println("[inv] " + p.getName() + " holds slot " + p.getInventory().getHeldItemSlot() + ": " + slots(p.getInventory()));
        Inventory top = p.getOpenTop();
        if (top != null) System.out.println("[inv] open '" + top.getTitle() + "' (" + top.getSize() + "): " + slots(top));
    }

    private static String slots(Inventory inv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType() == Material.AIR) continue;
            String name = it.hasItemMeta() && it.getItemMeta().hasDisplayName() ? " '" + it.getItemMeta().getDisplayName() + "'" : "";
            sb.append(i).append('=').append(it.getType()).append(" x").append(it.getAmount()).append(name).append("  ");
        }
        return sb.toString().trim();
    }
}
