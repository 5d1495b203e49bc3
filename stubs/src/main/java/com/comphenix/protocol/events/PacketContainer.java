// Stand-in for ProtocolLib's PacketContainer: a packet whose fields keep, per kind and index, what is written to them.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public class PacketContainer {

    private final PacketType type;
    private final Map<String, StructureModifier<?>> fields = new LinkedHashMap<>();

    public PacketContainer(PacketType type) {
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }

    /**
     * Here the generic modifier is a store of its own, apart from the typed ones, whereas
     * ProtocolLib's spans every field of the packet.
     */
    public StructureModifier<Object> getModifier() {
        return field("fields");
    }

    public StructureModifier<Integer> getIntegers() {
        return field("ints");
    }

    public StructureModifier<Short> getShorts() {
        return field("shorts");
    }

    public StructureModifier<Byte> getBytes() {
        return field("bytes");
    }

    public StructureModifier<Double> getDoubles() {
        return field("doubles");
    }

    public StructureModifier<Boolean> getBooleans() {
        return field("booleans");
    }

    public StructureModifier<UUID> getUUIDs() {
        return field("uuids");
    }

    public StructureModifier<EntityType> getEntityTypeModifier() {
        return field("entityTypes");
    }

    public StructureModifier<Set<EnumWrappers.PlayerInfoAction>> getPlayerInfoActions() {
        return field("playerInfoActions");
    }

    public StructureModifier<EnumWrappers.PlayerInfoAction> getPlayerInfoAction() {
        return field("playerInfoAction");
    }

    public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() {
        return field("playerInfoData");
    }

    public StructureModifier<List<UUID>> getUUIDLists() {
        return field("uuidLists");
    }

    public StructureModifier<List<Integer>> getIntLists() {
        return field("intLists");
    }

    public StructureModifier<List<WrappedDataValue>> getDataValueCollectionModifier() {
        return field("dataValues");
    }

    public StructureModifier<List<Pair<EnumWrappers.ItemSlot, ItemStack>>> getSlotStackPairLists() {
        return field("slotStackPairs");
    }

    @SuppressWarnings("unchecked")
    private <T> StructureModifier<T> field(String kind) {
        // Each kind is a map made on first use, so reading an unwritten index gives null, where
        // ProtocolLib reads the real packet's fields.
        return (StructureModifier<T>) fields.computeIfAbsent(kind, k -> new StructureModifier<>());
    }

    /** The type, then each kind of field that was written, e.g. {@code SPAWN_ENTITY ints={0=123}}. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.toString());
        fields.forEach((kind, values) -> {
            if (values.size() > 0) sb.append(' ').append(kind).append('=').append(values);
        });
        return sb.toString();
    }
}
