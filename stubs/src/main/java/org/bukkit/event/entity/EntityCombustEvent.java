// Stand-in for Bukkit's EntityCombustEvent: an entity is about to catch fire.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    /** The duration is taken for Bukkit's constructor shape; nothing reads it. */
    public EntityCombustEvent(Entity combustee, int duration) {
        super(combustee);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
