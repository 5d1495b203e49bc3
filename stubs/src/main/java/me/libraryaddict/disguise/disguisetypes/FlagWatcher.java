// Stand-in for LibsDisguises' FlagWatcher: how a disguise looks (pose, flags, mob data, size and gear), kept in fields.
package me.libraryaddict.disguise.disguisetypes;

import java.util.Set;
import java.util.TreeSet;

import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

/**
 * Setting a look here only stores it for toString to report, where LibsDisguises also sends the
 * new metadata to the players who see the disguise; the armor array is kept as passed, so later
 * changes to that array show in the report.
 */
public class FlagWatcher {

    private EntityPose pose;
    private final Set<String> flags = new TreeSet<>();
    private Villager.Profession profession;
    private Villager.Type villagerType;
    private int level;
    private double scale = 1;
    private ItemStack[] armor;
    private ItemStack mainHand;
    private ItemStack offHand;

    public void setEntityPose(EntityPose pose) {
        this.pose = pose;
    }

    public void setInvisible(boolean on) {
        flag("invisible", on);
    }

    public void setSleeping(boolean on) {
        flag("sleeping", on);
    }

    public void setSwimming(boolean on) {
        flag("swimming", on);
    }

    public void setSneaking(boolean on) {
        flag("sneaking", on);
    }

    public void setGliding(boolean on) {
        flag("gliding", on);
    }

    public void setRiptide(boolean on) {
        flag("riptide", on);
    }

    public void setRiding(boolean on) {
        flag("riding", on);
    }

    public void setSitting(boolean on) {
        flag("sitting", on);
    }

    public void setBaby(boolean on) {
        flag("baby", on);
    }

    public void setProfession(Villager.Profession profession) {
        this.profession = profession;
    }

    public void setVillagerType(Villager.Type villagerType) {
        this.villagerType = villagerType;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setArmor(ItemStack[] armor) {
        this.armor = armor;
    }

    public void setItemInMainHand(ItemStack item) {
        this.mainHand = item;
    }

    public void setItemInOffHand(ItemStack item) {
        this.offHand = item;
    }

    private void flag(String name, boolean on) {
        if (on) flags.add(name);
        else flags.remove(name);
    }

    /** What was set, each part led by a space, e.g. " pose SLEEPING sleeping". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (pose != null) sb.append(" pose ").append(pose);
        for (String f : flags) sb.append(' ').append(f);
        if (profession != null) sb.append(" profession ").append(profession);
        if (villagerType != null) sb.append(" villager-type ").append(villagerType);
        if (level != 0) sb.append(" level ").append(level);
        if (scale != 1) sb.append(" scale ").append(scale);
        if (armor != null) {
            for (ItemStack it : armor) if (it != null) sb.append(" wears ").append(it.getType());
        }
        if (mainHand != null) sb.append(" holds ").append(mainHand.getType());
        if (offHand != null) sb.append(" off-hand ").append(offHand.getType());
        return sb.toString();
    }
}
