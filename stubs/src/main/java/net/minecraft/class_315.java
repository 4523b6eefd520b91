// Stand-in for Minecraft's game options (intermediary class_315): HUD hiding, main arm, attack indicator and the key bindings (the game's own and the mod's), saved to options.txt; only the members this mod calls.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.lwjgl.glfw.GLFW;
import standin.GameLog;

public class class_315 {
    /** F1: the HUD is hidden. */
    public boolean field_1842;
    /** Every key binding, in the order they were added. */
    public class_304[] field_1839 = new class_304[0];

    private static final class_304.class_11900 MOVEMENT = class_304.class_11900.method_74698(class_2960.method_60656("movement"));
    private static final class_304.class_11900 MISC = class_304.class_11900.method_74698(class_2960.method_60656("misc"));
    /** The game's movement keys, read by the keyboard input each tick. */
    public final class_304 field_1894;
    public final class_304 field_1913;
    public final class_304 field_1881;
    public final class_304 field_1849;
    public final class_304 field_1903;
    public final class_304 field_1832;
    public final class_304 field_1867;
    /** Screenshot (F2), fullscreen (F11) and the debug modifier (F3). */
    public final class_304 field_1835;
    public final class_304 field_1836;
    public final class_304 field_63471;

    private final class_7172<class_1306> mainArm = new class_7172<>(class_1306.field_6183);
    private final class_7172<class_4061> attackIndicator = new class_7172<>(class_4061.field_18152);
    private final Path file;
    /** The lines of options.txt as name and value. */
    private final Map<String, String> saved = new LinkedHashMap<>();

    /** Reads {@code options.txt} in the game directory, if there is one. */
    public class_315(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        if (Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) saved.put(line.substring(0, colon), line.substring(colon + 1));
                }
            } catch (IOException e) {
                GameLog.print("error", "reading " + file + ": " + e);
            }
        }
        field_1894 = gameKey("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
        field_1913 = gameKey("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
        field_1881 = gameKey("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
        field_1849 = gameKey("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
        field_1903 = gameKey("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
        field_1832 = gameKey("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
        field_1867 = gameKey("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
        field_1835 = gameKey("key.screenshot", GLFW.GLFW_KEY_F2, MISC);
        field_1836 = gameKey("key.fullscreen", GLFW.GLFW_KEY_F11, MISC);
        field_63471 = gameKey("key.debug.overlay", GLFW.GLFW_KEY_F3, class_304.class_11900.field_63465);
    }

    /** The render distance in chunks: the game's default, 12 (the stand-in has no video settings). */
    public int method_38521() {
        return 12;
    }

    public class_7172<class_1306> method_42552() {
        return mainArm;
    }

    public class_7172<class_4061> method_42565() {
        return attackIndicator;
    }

    /** Writes options.txt: each key binding as {@code key_<binding>:<key>}, with the other lines read at start. */
    public void method_1640() {
        for (class_304 binding : field_1839) saved.put("key_" + binding.method_1431(), binding.method_1428());
        StringBuilder out = new StringBuilder();
        saved.forEach((name, value) -> out.append(name).append(':').append(value).append('\n'));
        try {
            Files.writeString(file, out, StandardCharsets.UTF_8);
            GameLog.print("options", "saved " + file.getFileName() + " (" + field_1839.length + " key bindings)");
        } catch (IOException e) {
            GameLog.print("error", "writing " + file + ": " + e);
        }
    }

    private class_304 gameKey(String id, int key, class_304.class_11900 category) {
        class_304 binding = new class_304(id, class_3675.class_307.field_1668, key, category, field_1839.length);
        addKey(binding);
        return binding;
    }

    /** Host side: adds a key binding, bound to the key options.txt gives it, if any. */
    public void addKey(class_304 binding) {
        field_1839 = Arrays.copyOf(field_1839, field_1839.length + 1);
        field_1839[field_1839.length - 1] = binding;
        String key = saved.get("key_" + binding.method_1431());
        if (key != null) {
            binding.method_1422(class_3675.fromTranslationKey(key));
            class_304.method_1426();
        }
    }
}
