// Stand-in for the game's chat text: translated through the key's namespace's en_us.json; styles are not kept.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANGS = new HashMap<>();
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    /**
     * The format is ignored and no style is kept, unlike the game, where withStyle sets the style
     * on this component.
     */
    public MutableComponent withStyle(ChatFormatting format) { return this; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(args == null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String translate() {
        String[] parts = text.split("\\.");
        // The language file is chosen by the key's second dot-separated segment, while the game
        // looks keys up in one merged table for the selected language.
        String format = parts.length > 1 ? lang(parts[1]).getOrDefault(text, text) : text;
        Object[] strings = new Object[args.length];
        for (int i = 0; i < args.length; i++) strings[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        return String.format(format, strings);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, String> lang(String namespace) {
        return LANGS.computeIfAbsent(namespace, ns -> {
            var in = MutableComponent.class.getResourceAsStream("/assets/" + ns + "/lang/en_us.json");
            if (in == null) return Map.of();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, Map.class);
            } catch (java.io.IOException e) {
                return Map.of();
            }
        });
    }
}
