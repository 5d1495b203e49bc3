// Stand-in for ProtocolLib's PacketType: the packet types Dead Body sends or listens to, by name.
package com.comphenix.protocol;

public class PacketType {

    private final String name;

    /**
     * The stub keeps only a name, which toString returns bare; ProtocolLib's types also carry
     * protocol, sender and packet id.
     */
    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Play {

        public static class Server {
            public static final PacketType PLAYER_INFO = new PacketType("PLAYER_INFO");
            public static final PacketType PLAYER_INFO_REMOVE = new PacketType("PLAYER_INFO_REMOVE");
            public static final PacketType SPAWN_ENTITY = new PacketType("SPAWN_ENTITY");
            public static final PacketType ENTITY_METADATA = new PacketType("ENTITY_METADATA");
            public static final PacketType ENTITY_HEAD_ROTATION = new PacketType("ENTITY_HEAD_ROTATION");
            public static final PacketType ENTITY_EQUIPMENT = new PacketType("ENTITY_EQUIPMENT");
            public static final PacketType ENTITY_TELEPORT = new PacketType("ENTITY_TELEPORT");
            public static final PacketType ENTITY_DESTROY = new PacketType("ENTITY_DESTROY");
        }

        public static class Client {
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY");
        }
    }
}
