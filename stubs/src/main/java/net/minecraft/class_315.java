// Stand-in for Minecraft's game options (intermediary class_315): HUD hiding, main arm, attack indicator and the key bindings, saved to options.txt; only the members this mod calls.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import standin.GameLog;

public class class_315 {
    /** F1: the HUD is hidden. */
    public boolean field_1842;
    /** Every key binding, in the order they were added. */
    public class_304[] field_1839 = new class_304[0];

    private final class_7172<class_1306> mainArm = new class_7172<>(class_1306.field_6183);
    private final class_7172<class_4061> attackIndicator = new class_7172<>(class_4061.field_18152);
    private final Path file;
    /** The lines of options.txt as name and value. */
    private final Map<String, String> saved = new LinkedHashMap<>();

    /** Reads {@code options.txt} in the game directory, if there is one. */
    public class_315(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) saved.put(line.substring(0, colon), line.substring(colon + 1));
            }
        } catch (IOException e) {
            GameLog.print("error", "reading " + file + ": " + e);
        }
    }

    public class_7172<class_1306> method_42552() {
        return mainArm;
    }

    public class_7172<class_4061> method_42565() {
        return attackIndicator;
    }

    /** Writes options.txt: each key binding as {@code key_<binding>:<key>}, with the other lines read at start. */
    public void method_1640() {
        for (class_304 binding : field_1839) saved.put("key_" + binding.id(), binding.method_1428());
        StringBuilder out = new StringBuilder();
        saved.forEach((name, value) -> out.append(name).append(':').append(value).append('\n'));
        try {
            Files.writeString(file, out, StandardCharsets.UTF_8);
            GameLog.print("options", "saved " + file.getFileName() + " (" + field_1839.length + " key bindings)");
        } catch (IOException e) {
            GameLog.print("error", "writing " + file + ": " + e);
        }
    }

    /** Host side: adds a key binding, bound to the key options.txt gives it, if any. */
    public void addKey(class_304 binding) {
        field_1839 = Arrays.copyOf(field_1839, field_1839.length + 1);
        field_1839[field_1839.length - 1] = binding;
        String key = saved.get("key_" + binding.id());
        if (key != null) {
            binding.method_1422(class_3675.fromTranslationKey(key));
            class_304.method_1426();
        }
    }
}
