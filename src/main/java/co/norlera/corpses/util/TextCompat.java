/*
 * Sends and renders text that uses ampersand colour codes, with fallbacks when a richer server API
 * is missing or fails. Plain messages go through color, and chat components come from
 * legacyComponents, optionally led by the clickable icon that brandedPrefix builds. Action bars
 * and titles drop back to plain chat when the component or title call throws. Text displays are
 * set through the Adventure component API found by reflection, with an optional glyph transform
 * from a separately installed plugin, and fall back to the legacy setText string when Adventure is
 * absent.
 */
package co.norlera.corpses.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;

public final class TextCompat {

        private TextCompat() {

        }

        /**
         * Null becomes an empty string, so callers never get null back; '&' followed by a valid
         * code character becomes the section-sign colour code the client reads.
         */
        public static String color(String text) {

                return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);

        }

        public static BaseComponent[] legacyComponents(String text) {

                return TextComponent.fromLegacyText(color(text));

        }

        public static void send(CommandSender sender, String text) {

                if (sender == null) return;

                sender.sendMessage(color(text));

        }

        /**
         * Null entries in either array are dropped, so the merged array holds only real
         * components, with the prefix first and then the message, all sent as one chat line. A
         * null or empty prefix sends the body alone.
         */
        public static void send(Player player, BaseComponent[] prefix, String message) {

                if (player == null) return;

                BaseComponent[] body = legacyComponents(message);

                if (prefix == null || prefix.length == 0) {

                        player.spigot().sendMessage(body);

                        return;

                }

                List<BaseComponent> merged = new ArrayList<>(prefix.length + body.length);

                for (BaseComponent component : prefix) {

                        if (component != null) merged.add(component);

                }

                for (BaseComponent component : body) {

                        if (component != null) merged.add(component);

                }

                player.spigot().sendMessage(merged.toArray(new BaseComponent[0]));

        }

        public static void sendActionBar(Player player, String text) {

                if (player == null) return;

                try {

                        // Any throwable from the action-bar path, such as from a server lacking
                        // the component API, sends the same text as a normal chat line instead.
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, legacyComponents(text));

                } catch (Throwable ignored) {

                        player.sendMessage(color(text));

                }

        }

        public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {

                if (player == null) return;

                try {

                        // In the fallback the title and, if it is not blank, the subtitle arrive
                        // as two separate chat lines, and the timing values are not used.
                        player.sendTitle(color(title), color(subtitle), fadeIn, stay, fadeOut);

                } catch (Throwable ignored) {

                        player.sendMessage(color(title));

                        if (subtitle != null && !subtitle.isBlank()) {

                                player.sendMessage(color(subtitle));

                        }

                }

        }

        /**
         * Returns either icon then space, or bracket, icon, bracket, space. A blank icon falls
         * back to a skull character coloured dark red; its hover shows the display name (or a
         * default label) and the server text, and a click opens clickUrl only when one is given.
         */
        public static BaseComponent[] brandedPrefix(String icon, boolean brackets, String clickUrl,

                                                    String displayName, String server) {

                TextComponent skull = new TextComponent(color(icon == null || icon.isBlank() ? "☠" : icon));

                skull.setColor(net.md_5.bungee.api.ChatColor.DARK_RED);

                BaseComponent[] hover = new ComponentBuilder(displayName == null || displayName.isBlank() ? "Dead Body" : displayName)

                        .color(net.md_5.bungee.api.ChatColor.RED)

                        .bold(true)

                        .append(" by ExampleDev")

                        .color(net.md_5.bungee.api.ChatColor.GOLD)

                        .bold(false)

                        .append("\nClick To View Plugin On Spigot")

                        .color(net.md_5.bungee.api.ChatColor.GRAY)

                        .append("\nServer ip: ")

                        .color(net.md_5.bungee.api.ChatColor.GRAY)

                        .append(server == null ? "" : server)

                        .color(net.md_5.bungee.api.ChatColor.AQUA)

                        .create();

                skull.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));

                if (clickUrl != null && !clickUrl.isBlank()) {

                        skull.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, clickUrl));

                }

                TextComponent space = new TextComponent(" ");

                if (!brackets) {

                        return new BaseComponent[] { skull, space };

                }

                TextComponent left = new TextComponent("[");

                left.setColor(net.md_5.bungee.api.ChatColor.DARK_GRAY);

                TextComponent right = new TextComponent("]");

                right.setColor(net.md_5.bungee.api.ChatColor.DARK_GRAY);

                return new BaseComponent[] { left, skull, right, space };

        }

        /**
         * A null display does nothing and null text becomes empty. The legacy setText path runs
         * only when the Adventure route returns false, and its own failure is swallowed, so the
         * display keeps whatever text it already had.
         */
        public static void setTextDisplayText(Plugin owner, TextDisplay display, String rawText) {

                if (display == null) return;

                String text = rawText == null ? "" : rawText;

                if (trySetAdventureText(owner, display, text)) {

                        return;

                }

                try {

                        display.setText(color(text));

                } catch (Throwable ignored) {

                        // Ignore as last resort.

                }

        }

        /**
         * Every step is reflective, so the class loads on servers without Adventure. Any failure,
         * including the display lacking a text(Component) method, returns false and sends the
         * caller to the legacy path. The text is parsed as ampersand-coded legacy text, so the
         * same raw string works for both routes.
         */
        private static boolean trySetAdventureText(Plugin owner, TextDisplay display, String rawText) {

                try {

                        Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");

                        Class<?> serializerClass = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");

                        Object serializer = serializerClass.getMethod("legacyAmpersand").invoke(null);

                        Object component = serializerClass.getMethod("deserialize", String.class).invoke(serializer, rawText);

                        // The transform runs only when the text holds glyph or shift tags and a
                        // plugin under that name is installed and enabled. Its result is used only
                        // if it is still a Component; otherwise the plain parsed component is
                        // kept.
                        if (containsNexoGlyphSyntax(rawText) && owner != null) {

                                Plugin nexo = owner.getServer().getPluginManager().getPlugin("Nexo");

                                if (nexo != null && nexo.isEnabled()) {

                                        try {

                                                Class<?> glyphHandlers = Class.forName("com.nexomc.nexo.nms.GlyphHandlers");

                                                Method transform = glyphHandlers.getMethod("transformGlyphs", componentClass, Locale.class);

                                                Object transformed = transform.invoke(null, component, Locale.getDefault());

                                                if (componentClass.isInstance(transformed)) {

                                                        component = transformed;

                                                }

                                        } catch (Throwable ignored) {

                                                // Keep the serialized component if the Nexo transform fails.

                                        }

                                }

                        }

                        Method textMethod = display.getClass().getMethod("text", componentClass);

                        textMethod.invoke(display, component);

                        return true;

                } catch (Throwable ignored) {

                        return false;

                }

        }

        /**
         * Case-insensitive check for the opening tags "<glyph:" or "<shift:"; null or blank text
         * never qualifies.
         */
        private static boolean containsNexoGlyphSyntax(String text) {

                if (text == null || text.isBlank()) {

                        return false;

                }

                String lower = text.toLowerCase(Locale.ROOT);

                return lower.contains("<glyph:") || lower.contains("<shift:");

        }

}
