// Stand-in for Bukkit's Material: the blocks and items Dead Body and its configs name, plus common ones a player carries.
package org.bukkit;

import java.util.Locale;

/**
 * Each constant carries only a kind letter and a stack size, so the block queries answer from that
 * letter rather than from Bukkit's per-block game data, and any Bukkit name missing from this list
 * is unknown here.
 */
public enum Material {
    // Kind: 'a' air, 's' solid full block, 't' solid block that lets light through, 'n' block without collision, 'i' item only.
    AIR('a'), CAVE_AIR('a'), VOID_AIR('a'),

    STONE('s'), DEEPSLATE('s'), COBBLESTONE('s'), DIRT('s'), GRASS_BLOCK('s'), SAND('s'), GRAVEL('s'), BEDROCK('s'),
    OBSIDIAN('s'), NETHERRACK('s'), DRIPSTONE_BLOCK('s'), SNOW_BLOCK('s'), OAK_LOG('s'), OAK_PLANKS('s'), RED_WOOL('s'),
    BOOKSHELF('s'), CRAFTING_TABLE('s'), NOTE_BLOCK('s'), JUKEBOX('s'), DROPPER('s'), PISTON('s'), TNT('s'),
    CARVED_PUMPKIN('s'), STRUCTURE_BLOCK('s'),

    GLASS('t'), GLASS_PANE('t'), BLACK_STAINED_GLASS_PANE('t'), ICE('t'), OAK_LEAVES('t'), OAK_FENCE('t'),
    OAK_SLAB('t'), STONE_SLAB('t'), OAK_STAIRS('t'), STONE_STAIRS('t'), SNOW('t'),
    WHITE_CARPET('t'), LIME_CARPET('t'), YELLOW_CARPET('t'), MOSS_CARPET('t'),
    CHEST('t'), ENDER_CHEST('t'), ANVIL('t'), HOPPER('t'), SPAWNER('t'), BARRIER('t'), REPEATER('t'), COMPARATOR('t'),
    SEA_PICKLE('t'), WHITE_BED('t', 1),
    PLAYER_HEAD('t'), PLAYER_WALL_HEAD('t'), ZOMBIE_HEAD('t'), SKELETON_SKULL('t'), WITHER_SKELETON_SKULL('t'),
    CREEPER_HEAD('t'), DRAGON_HEAD('t'), PIGLIN_HEAD('t'),

    WATER('n'), LAVA('n'), BUBBLE_COLUMN('n'), SEAGRASS('n'), TALL_SEAGRASS('n'), KELP('n'), KELP_PLANT('n'),
    SHORT_GRASS('n'), TALL_GRASS('n'), FERN('n'), LARGE_FERN('n'), DEAD_BUSH('n'), VINE('n'), GLOW_LICHEN('n'),
    SUGAR_CANE('n'), PINK_PETALS('n'), DANDELION('n'), POPPY('n'), BLUE_ORCHID('n'), ALLIUM('n'), AZURE_BLUET('n'),
    RED_TULIP('n'), OXEYE_DAISY('n'), CORNFLOWER('n'), LILY_OF_THE_VALLEY('n'), WITHER_ROSE('n'), TORCHFLOWER('n'),
    SUNFLOWER('n'), LILAC('n'), PEONY('n'), PITCHER_PLANT('n'),
    TORCH('n'), REDSTONE_TORCH('n'), LEVER('n'), STONE_BUTTON('n'), TRIPWIRE_HOOK('n'), OAK_SIGN('n', 16),

    STICK('i'), COAL('i'), IRON_INGOT('i'), GOLD_INGOT('i'), DIAMOND('i'), EMERALD('i'), NETHERITE_INGOT('i'),
    IRON_NUGGET('i'), GOLD_NUGGET('i'), REDSTONE('i'), GLOWSTONE_DUST('i'), AMETHYST_SHARD('i'), BONE('i'), STRING('i'),
    GUNPOWDER('i'), ROTTEN_FLESH('i'), FEATHER('i'), ARROW('i'), PAPER('i'), BOOK('i'), LEAD('i'), NAME_TAG('i'),
    SLIME_BALL('i'), MAGMA_CREAM('i'), BLAZE_POWDER('i'), ENDER_EYE('i'), NETHER_STAR('i'), PHANTOM_MEMBRANE('i'),
    BLACK_DYE('i'), GRAY_DYE('i'), LIGHT_BLUE_DYE('i'), LIME_DYE('i'), RED_DYE('i'),
    CLOCK('i'), COMPASS('i'), MAP('i'), ITEM_FRAME('i'), END_CRYSTAL('i'), FIREWORK_ROCKET('i'), FIREWORK_STAR('i'),
    ZOMBIE_SPAWN_EGG('i'), EXPERIENCE_BOTTLE('i'),
    BREAD('i'), APPLE('i'), GOLDEN_APPLE('i'), CARROT('i'), BAKED_POTATO('i'), COOKED_BEEF('i'), COOKED_PORKCHOP('i'),
    COOKED_CHICKEN('i'), COOKIE('i'),
    ARMOR_STAND('i', 16), ENDER_PEARL('i', 16), SNOWBALL('i', 16), EGG('i', 16), BUCKET('i', 16),
    WATER_BUCKET('i', 1), LAVA_BUCKET('i', 1), WRITABLE_BOOK('i', 1), SADDLE('i', 1), TOTEM_OF_UNDYING('i', 1),

    LEATHER_HELMET('i', 1), LEATHER_CHESTPLATE('i', 1), LEATHER_LEGGINGS('i', 1), LEATHER_BOOTS('i', 1),
    CHAINMAIL_HELMET('i', 1), CHAINMAIL_CHESTPLATE('i', 1), CHAINMAIL_LEGGINGS('i', 1), CHAINMAIL_BOOTS('i', 1),
    IRON_HELMET('i', 1), IRON_CHESTPLATE('i', 1), IRON_LEGGINGS('i', 1), IRON_BOOTS('i', 1),
    GOLDEN_HELMET('i', 1), GOLDEN_CHESTPLATE('i', 1), GOLDEN_LEGGINGS('i', 1), GOLDEN_BOOTS('i', 1),
    DIAMOND_HELMET('i', 1), DIAMOND_CHESTPLATE('i', 1), DIAMOND_LEGGINGS('i', 1), DIAMOND_BOOTS('i', 1),
    NETHERITE_HELMET('i', 1), NETHERITE_CHESTPLATE('i', 1), NETHERITE_LEGGINGS('i', 1), NETHERITE_BOOTS('i', 1),
    TURTLE_HELMET('i', 1), ELYTRA('i', 1), SHIELD('i', 1),

    WOODEN_SWORD('i', 1), WOODEN_PICKAXE('i', 1), WOODEN_AXE('i', 1), WOODEN_SHOVEL('i', 1), WOODEN_HOE('i', 1),
    STONE_SWORD('i', 1), STONE_PICKAXE('i', 1), STONE_AXE('i', 1), STONE_SHOVEL('i', 1), STONE_HOE('i', 1),
    IRON_SWORD('i', 1), IRON_PICKAXE('i', 1), IRON_AXE('i', 1), IRON_SHOVEL('i', 1), IRON_HOE('i', 1),
    GOLDEN_SWORD('i', 1), GOLDEN_PICKAXE('i', 1), GOLDEN_AXE('i', 1), GOLDEN_SHOVEL('i', 1), GOLDEN_HOE('i', 1),
    DIAMOND_SWORD('i', 1), DIAMOND_PICKAXE('i', 1), DIAMOND_AXE('i', 1), DIAMOND_SHOVEL('i', 1), DIAMOND_HOE('i', 1),
    NETHERITE_SWORD('i', 1), NETHERITE_PICKAXE('i', 1), NETHERITE_AXE('i', 1), NETHERITE_SHOVEL('i', 1), NETHERITE_HOE('i', 1),
    BOW('i', 1), CROSSBOW('i', 1), TRIDENT('i', 1), SHEARS('i', 1), FLINT_AND_STEEL('i', 1), FISHING_ROD('i', 1),
    SPYGLASS('i', 1);

    private final char kind;
    private final int maxStackSize;

    Material(char kind) {
        this(kind, 64);
    }

    Material(char kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() { return kind == 'a'; }

    public boolean isBlock() { return kind != 'i'; }

    public boolean isSolid() { return kind == 's' || kind == 't'; }

    public boolean isOccluding() { return kind == 's'; }

    public int getMaxStackSize() { return maxStackSize; }

    /** As Bukkit: an optional lower-case "minecraft:" prefix, any case, spaces as underscores. */
    public static Material matchMaterial(String name) {
        // A null name fails here with NullPointerException from startsWith, where Bukkit checks it
        // first and throws IllegalArgumentException.
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material m : values()) if (m.name().equals(filtered)) return m;
        return null;
    }
}
