// Stand-in for Bukkit's TextDisplay, with Paper's text(Component): the text is kept as an Adventure component.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Unlike Bukkit's interface, a class whose setters only store fields that describe() prints;
 * nothing is rendered.
 */
public class TextDisplay extends Display {

    private Component text = Component.empty();
    private boolean seeThrough;
    private boolean shadowed;
    private byte textOpacity = -1;
    private int lineWidth = 200;

    public TextDisplay() {
        super(EntityType.TEXT_DISPLAY);
    }

    public void text(Component text) { this.text = text; }

    /** Legacy text with section-sign codes. */
    public void setText(String text) { this.text = LegacyComponentSerializer.legacySection().deserialize(text); }

    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }

    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }

    public void setTextOpacity(byte opacity) { this.textOpacity = opacity; }

    public void setLineWidth(int width) { this.lineWidth = width; }

    @Override
    public String describe() {
        return super.describe() + (seeThrough ? " see-through" : "") + (shadowed ? " shadowed" : "")
                + " opacity " + (textOpacity & 0xFF) + " width " + lineWidth
                + " text '" + LegacyComponentSerializer.legacySection().serialize(text) + "'";
    }
}
