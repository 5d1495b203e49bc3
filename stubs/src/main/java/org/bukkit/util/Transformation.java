// Stand-in for Bukkit's Transformation: a display entity's translation, rotations and scale.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /**
     * Nulls are stored here; Bukkit's constructor rejects a null argument.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }

    public Vector3f getTranslation() { return translation; }

    public Quaternionf getLeftRotation() { return leftRotation; }

    public Vector3f getScale() { return scale; }

    public Quaternionf getRightRotation() { return rightRotation; }
}
