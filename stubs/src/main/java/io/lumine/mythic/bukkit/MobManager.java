// Stand-in for MythicMobs' mob manager: the configured mob types and which entities are mythic mobs, by entity UUID.
package io.lumine.mythic.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;

public class MobManager {

    private final Map<String, MythicMob> mobTypes = new ConcurrentHashMap<>();
    private final Map<UUID, ActiveMob> activeMobs = new ConcurrentHashMap<>();

    public Collection<MythicMob> getMobTypes() {
        return new ArrayList<>(mobTypes.values());
    }

    public Optional<ActiveMob> getActiveMob(UUID entityId) {
        return Optional.ofNullable(activeMobs.get(entityId));
    }

    /** Stand-in only: a mob type as if configured in MythicMobs' files. */
    public void registerMobType(String internalName, String displayName) {
        mobTypes.put(internalName, new MythicMob(internalName, displayName));
    }

    /** Stand-in only: the entity becomes a mythic mob of that registered type, as if MythicMobs had spawned it. */
    public void makeActiveMob(Entity entity, String internalName) {
        MythicMob type = mobTypes.get(internalName);
        if (type == null) throw new IllegalArgumentException("no MythicMobs type " + internalName);
        activeMobs.put(entity.getUniqueId(), new ActiveMob(type));
    }
}
