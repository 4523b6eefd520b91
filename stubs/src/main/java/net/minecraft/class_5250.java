// Stand-in for Minecraft's mutable text (intermediary class_5250): a literal string or a translation key with arguments, plus formatting, colour, style (font) and appended siblings.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class class_5250 implements class_2561 {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_124> formatting = new ArrayList<>();
    /**
     * Formatting and colour are kept beside the style here, so method_10866 never shows them,
     * unlike Minecraft, where method_27692 and method_54663 write them into the style.
     */
    private Integer color;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_27692(class_124 format) {
        formatting.add(format);
        if (format.color() != null) color = format.color();
        return this;
    }

    public class_5250 method_54663(int rgb) {
        color = rgb & 0xFFFFFF;
        return this;
    }

    public class_5250 method_27696(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.formatting.addAll(formatting);
        copy.color = color;
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    /** Appends the literal {@code text}. */
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    /** The text as one line ready to draw, in its style. */
    @Override
    public class_5481 method_30937() {
        // One run in this text's own style, siblings included, unlike Minecraft, where each
        // sibling keeps its own style.
        class_2583 shown = style;
        return new class_5481() {
            @Override
            public String text() {
                return getString();
            }

            @Override
            public class_2583 style() {
                return shown;
            }
        };
    }

    /** Appends {@code sibling} after this text. */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(own());
        for (class_2561 sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    /** This text without its siblings. */
    private String own() {
        if (literal != null) return literal;
        String pattern = language().getOrDefault(key, key);
        if (args.length == 0) return pattern;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof class_2561 text ? text.getString() : String.valueOf(args[i]);
        try {
            // Uses java.util.Formatter, unlike Minecraft, which handles only %s, positional %n$s
            // and %%; here other conversions in a pattern also apply, and a mismatch gives the
            // pattern unformatted.
            return String.format(Locale.ROOT, pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getString();
    }

    private static Map<String, String> language() {
        Map<String, String> loaded = language;
        if (loaded == null) {
            synchronized (class_5250.class) {
                if (language == null) language = loadLanguage();
                loaded = language;
            }
        }
        return loaded;
    }

    /** Reads every assets/<ns>/lang/en_us.json on the classpath. */
    private static Map<String, String> loadLanguage() {
        // Merges every en_us.json under an assets root on the context class path, later files
        // overwriting earlier keys, unlike Minecraft, which loads the selected language from its
        // resource packs.
        Map<String, String> map = new HashMap<>();
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path ns : namespaces.toList()) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) parseFlat(Files.readString(file), map);
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    URLConnection connection = root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                            if (!LANG_FILE.matcher(entry.getName()).matches()) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                parseFlat(new String(in.readAllBytes(), StandardCharsets.UTF_8), map);
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
        return map;
    }

    /** Parses a flat JSON object of string keys and string values. */
    private static void parseFlat(String json, Map<String, String> into) {
        int[] at = {json.indexOf('{') + 1};
        while (true) {
            String name = nextString(json, at);
            if (name == null) return;
            String value = nextString(json, at);
            if (value == null) return;
            into.put(name, value);
        }
    }

    private static String nextString(String json, int[] at) {
        int start = json.indexOf('"', at[0]);
        if (start < 0) return null;
        StringBuilder out = new StringBuilder();
        int i = start + 1;
        for (; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = json.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(e);
            }
        }
        at[0] = i + 1;
        return out.toString();
    }
}
