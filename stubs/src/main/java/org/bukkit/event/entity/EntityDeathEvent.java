// Stand-in for Bukkit's EntityDeathEvent: a living entity dies; listeners may change its drops.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/**
 * getEntity() is left as Entity (Bukkit narrows it to LivingEntity): the project tests
 * {@code event.getEntity() instanceof LivingEntity mob}, which Java 17 rejects on a LivingEntity.
 */
public class EntityDeathEvent extends EntityEvent {

    private final List<ItemStack> drops;
    private int droppedExp;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(int exp) {
        droppedExp = exp;
    }
}
