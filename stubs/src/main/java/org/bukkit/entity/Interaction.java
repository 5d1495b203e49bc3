// Stand-in for Bukkit's Interaction: an invisible click box of a set width and height.
package org.bukkit.entity;

// Extends LivingEntity, not Entity as in Bukkit, only so that Dead Body's "livingEntity instanceof Interaction"
// check compiles now that these are classes.
public class Interaction extends LivingEntity {

    private float interactionWidth = 1;
    private float interactionHeight = 1;

    public Interaction() {
        super(EntityType.INTERACTION);
    }

    public void setInteractionWidth(float width) { this.interactionWidth = width; }

    public void setInteractionHeight(float height) { this.interactionHeight = height; }

    @Override
    public String describe() {
        return super.describe() + " box " + interactionWidth + " x " + interactionHeight;
    }
}
