// Stand-in for Bukkit's ArmorStand: a posable stand with its part rotations and display flags in fields.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.util.EulerAngle;

public class ArmorStand extends LivingEntity {

    // Vanilla's default pose, in radians.
    private EulerAngle headPose = new EulerAngle(0, 0, 0);
    private EulerAngle bodyPose = new EulerAngle(0, 0, 0);
    private EulerAngle leftArmPose = new EulerAngle(Math.toRadians(-10), 0, Math.toRadians(-10));
    private EulerAngle rightArmPose = new EulerAngle(Math.toRadians(-15), 0, Math.toRadians(10));
    private EulerAngle leftLegPose = new EulerAngle(Math.toRadians(-1), 0, Math.toRadians(-1));
    private EulerAngle rightLegPose = new EulerAngle(Math.toRadians(1), 0, Math.toRadians(1));
    private boolean arms;
    private boolean basePlate = true;
    private boolean small;
    private boolean marker;

    public ArmorStand() {
        super(EntityType.ARMOR_STAND);
    }

    public void setHeadPose(EulerAngle pose) { this.headPose = pose; }

    public void setBodyPose(EulerAngle pose) { this.bodyPose = pose; }

    public EulerAngle getLeftArmPose() { return leftArmPose; }

    public void setLeftArmPose(EulerAngle pose) { this.leftArmPose = pose; }

    public EulerAngle getRightArmPose() { return rightArmPose; }

    public void setRightArmPose(EulerAngle pose) { this.rightArmPose = pose; }

    public EulerAngle getLeftLegPose() { return leftLegPose; }

    public void setLeftLegPose(EulerAngle pose) { this.leftLegPose = pose; }

    public EulerAngle getRightLegPose() { return rightLegPose; }

    public void setRightLegPose(EulerAngle pose) { this.rightLegPose = pose; }

    public void setArms(boolean arms) { this.arms = arms; }

    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }

    public void setSmall(boolean small) { this.small = small; }

    public void setMarker(boolean marker) { this.marker = marker; }

    /** The same flag as LivingEntity's invisibility. */
    public void setVisible(boolean visible) { setInvisible(!visible); }

    /**
     * describe is not part of Bukkit's ArmorStand; it adds the flags and the six poses, in whole
     * degrees, to the entity's description.
     */
    @Override
    public String describe() {
        return super.describe() + (small ? " small" : "") + (marker ? " marker" : "") + (arms ? " arms" : "")
                + (basePlate ? " baseplate" : "") + " pose head " + deg(headPose) + " body " + deg(bodyPose)
                + " arms " + deg(leftArmPose) + " " + deg(rightArmPose) + " legs " + deg(leftLegPose) + " " + deg(rightLegPose);
    }

    private static String deg(EulerAngle a) {
        return String.format(Locale.ROOT, "%.0f/%.0f/%.0f", Math.toDegrees(a.getX()), Math.toDegrees(a.getY()), Math.toDegrees(a.getZ()));
    }
}
