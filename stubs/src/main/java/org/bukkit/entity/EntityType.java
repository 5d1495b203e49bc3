// Stand-in for Bukkit's EntityType: the entity types Dead Body names, each with its stand-in class and vanilla size.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class, true, 0.6, 1.8),
    ARMOR_STAND(ArmorStand.class, true, 0.5, 1.975),
    ITEM_DISPLAY(ItemDisplay.class, false, 0, 0),
    TEXT_DISPLAY(TextDisplay.class, false, 0, 0),
    INTERACTION(Interaction.class, false, 1, 1),
    ITEM(Item.class, false, 0.25, 0.25),
    ARROW(Projectile.class, false, 0.5, 0.5),
    PIG(Pig.class, true, 0.9, 0.9),
    VILLAGER(Villager.class, true, 0.6, 1.95),
    ZOMBIE(LivingEntity.class, true, 0.6, 1.95),
    DROWNED(LivingEntity.class, true, 0.6, 1.95),
    PIGLIN(LivingEntity.class, true, 0.6, 1.95),
    PILLAGER(LivingEntity.class, true, 0.6, 1.95),
    SKELETON(LivingEntity.class, true, 0.6, 1.99),
    WITHER_SKELETON(LivingEntity.class, true, 0.7, 2.4),
    CREEPER(LivingEntity.class, true, 0.6, 1.7),
    SPIDER(LivingEntity.class, true, 1.4, 0.9),
    ENDERMAN(LivingEntity.class, true, 0.6, 2.9),
    ENDER_DRAGON(LivingEntity.class, true, 16, 8),
    UNKNOWN(Entity.class, false, 0, 0);

    private final Class<? extends Entity> entityClass;
    private final boolean alive;
    final double width;
    final double height;

    EntityType(Class<? extends Entity> entityClass, boolean alive, double width, double height) {
        this.entityClass = entityClass;
        this.alive = alive;
        this.width = width;
        this.height = height;
    }

    public boolean isAlive() { return alive; }

    /** Stand-in only: the class a spawned entity of this type has. */
    public Class<? extends Entity> getEntityClass() { return entityClass; }

    /** Stand-in only: a new, unplaced entity of this type. */
    public Entity newEntity() {
        if (entityClass == LivingEntity.class) return new LivingEntity(this);
        try {
            return entityClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + this, e);
        }
    }
}
