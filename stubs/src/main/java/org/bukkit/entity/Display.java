// Stand-in for Bukkit's Display: a display entity's transformation, billboard and view range.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// Extends LivingEntity, not Entity as in Bukkit, only so that Dead Body's "livingEntity instanceof ItemDisplay"
// checks compile now that these are classes.
public class Display extends LivingEntity {

    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1;

    public Display() {
        this(EntityType.UNKNOWN);
    }

    Display(EntityType type) {
        super(type);
    }

    public Transformation getTransformation() { return transformation; }

    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    public void setViewRange(float range) { this.viewRange = range; }

    @Override
    public String describe() {
        Vector3f t = transformation.getTranslation();
        Vector3f s = transformation.getScale();
        Quaternionf r = transformation.getLeftRotation();
        return super.describe() + String.format(Locale.ROOT, " translation %.2f/%.2f/%.2f scale %.2f/%.2f/%.2f rotation %.2f/%.2f/%.2f/%.2f",
                t.x, t.y, t.z, s.x, s.y, s.z, r.x, r.y, r.z, r.w) + " billboard " + billboard + " view " + viewRange;
    }

    public enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }
}
