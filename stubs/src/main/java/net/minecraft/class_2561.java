// Stand-in for Minecraft's text component (intermediary class_2561): literal or translatable text; only the members this mod calls.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text, null, new Object[0]);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args.clone());
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    /** The plain text, with translatable keys resolved through the en_us language files. */
    String getString();

    class_2583 method_10866();

    /** A mutable copy (its siblings are shared). */
    class_5250 method_27661();

    /** The text as one line ready to draw. */
    class_5481 method_30937();
}
