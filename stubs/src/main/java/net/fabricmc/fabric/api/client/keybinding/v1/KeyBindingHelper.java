// Stand-in for Fabric API's KeyBindingHelper: adds the mod's key bindings to the game's options.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;
import net.minecraft.class_310;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    /** Adds the binding to the options (now, or when the client starts); a binding's id is registered once. */
    public static class_304 registerKeyBinding(class_304 binding) {
        for (class_304 other : REGISTERED) {
            if (other.method_1431().equals(binding.method_1431())) throw new IllegalArgumentException("Key binding " + binding.method_1431() + " is already registered");
        }
        REGISTERED.add(binding);
        if (class_310.method_1551() != null) class_310.method_1551().field_1690.addKey(binding);
        return binding;
    }

    /** Host side: the bindings registered so far. */
    public static List<class_304> registered() {
        return List.copyOf(REGISTERED);
    }
}
