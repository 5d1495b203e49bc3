/*
 * Names the despawn animations and turns config text into one of them, ignoring case. It accepts a
 * few aliases and returns a caller-supplied fallback for null, blank or unknown input.
 */
package co.norlera.corpses.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public enum DespawnAnimation {
    NONE,
    SINK,
    SHRINK,
    SHRINK_SINK,
    SPIN_SINK,
    JITTER_SINK,
    POP,
    POP_SHRINK,
    JITTER_POP,
    SPIN_POP;

    /**
     * Example: " spin " trims and uppercases to SPIN, an alias for SPIN_SINK. "wobble" matches no
     * alias or constant and returns def.
     */
    public static DespawnAnimation parse(String raw, DespawnAnimation def) {
        if (raw == null)
            return def;
        String s = raw.trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty())
            return def;

        // Friendly aliases
        if ("POOF".equals(s))
            return POP;
        if ("SCALE".equals(s) || "SCALE_DOWN".equals(s) || "SCALEDOWN".equals(s))
            return SHRINK;
        if ("SCALE_SINK".equals(s) || "SCALE+SINK".equals(s) || "SHRINK+SINK".equals(s))
            return SHRINK_SINK;
        if ("SPIN".equals(s))
            return SPIN_SINK;

        try {
            return DespawnAnimation.valueOf(s);
        } catch (IllegalArgumentException ignored) {
            return def;
        }
    }

    public static DespawnAnimation fromString(String raw, DespawnAnimation def) {
        return parse(raw, def);
    }

    public static List<String> labels() {
        return names();
    }

    /**
     * Lists the constant names in declaration order, NONE first, as a list callers cannot modify.
     */
    public static List<String> names() {
        List<String> out = new ArrayList<>();
        for (DespawnAnimation a : values()) {
            out.add(a.name());
        }
        return Collections.unmodifiableList(out);
    }
}
