// Stand-in for Nexo's GlyphHandlers: puts each known glyph's character in place of its <glyph:id> tag in a component's text.
package com.nexomc.nexo.nms;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

public final class GlyphHandlers {

    private static final Pattern GLYPH_TAG = Pattern.compile("<glyph:([a-z0-9_]+)>", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> GLYPHS = Map.of("skull", "☠");

    /** Unknown glyph ids keep their tag. */
    public static Component transformGlyphs(Component component, Locale locale) {
        return component.replaceText(b -> b.match(GLYPH_TAG).replacement((match, text) ->
                text.content(GLYPHS.getOrDefault(match.group(1).toLowerCase(Locale.ROOT), match.group()))));
    }
}
