// Stand-in for Bukkit's EntityCombustByBlockEvent: an entity is set on fire by a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityCombustByBlockEvent extends EntityCombustEvent {

    public EntityCombustByBlockEvent(Block combuster, Entity combustee, int duration) {
        super(combustee, duration);
    }
}
