/*
 * Turns a configured name into one of three visual modes. Input is trimmed and case-insensitive,
 * several aliases are accepted, and null, blank or unknown text yields the supplied default.
 */
package co.norlera.corpses.visual;

public enum CorpseVisualMode {
    ARMOR_STAND, ITEM_DISPLAY, PLAYER_MODEL;

    public static CorpseVisualMode parse(String raw, CorpseVisualMode def) {
        if (raw == null) return def;
        String s = raw.trim().toUpperCase();
        if (s.isEmpty()) return def;

        // tolerate a few aliases
        if (s.equals("ARMORSTAND") || s.equals("ARMOR-STAND") || s.equals("ARMOR")) return ARMOR_STAND;
        if (s.equals("DISPLAY") || s.equals("ITEMDISPLAY") || s.equals("ITEM-DISPLAY")) return ITEM_DISPLAY;
        if (s.equals("PLAYER") || s.equals("NPC") || s.equals("FAKE_PLAYER") || s.equals("FAKE-PLAYER")) return PLAYER_MODEL;

        // Other text must equal a constant name once upper-cased. For example, " item_display "
        // becomes ITEM_DISPLAY, and any other text returns def.
        try {
            return CorpseVisualMode.valueOf(s);
        } catch (IllegalArgumentException ignored) {
            return def;
        }
    }
}
