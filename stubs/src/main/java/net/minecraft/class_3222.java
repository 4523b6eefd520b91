// Stand-in for Minecraft's server player (intermediary class_3222): game mode, messages, network handler.
package net.minecraft;

import net.minecraft.server.MinecraftServer;
import standin.GameLog;

public class class_3222 extends class_1657 {
    public final class_3244 field_13987 = new class_3244(this);
    private final MinecraftServer server;
    private String gameMode = "survival";

    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(class_1299.PLAYER, world, name);
        this.server = server;
    }

    public class_3218 method_51469() {
        return (class_3218) method_73183();
    }

    @Override
    public boolean method_68878() {
        return gameMode.equals("creative");
    }

    @Override
    public boolean method_7325() {
        return gameMode.equals("spectator");
    }

    /** Host side: "survival", "creative", "adventure" or "spectator"; sets the abilities to match. */
    public void setGameMode(String mode) {
        gameMode = mode;
        class_1656 a = method_31549();
        a.field_7478 = mode.equals("creative") || mode.equals("spectator");
        a.field_7480 = a.field_7478;
        a.field_7479 = mode.equals("spectator") || a.field_7479 && a.field_7478;
        GameLog.print("player", this + " is now in " + mode + " mode");
    }

    public String getGameMode() {
        return gameMode;
    }

    /** Chat message, or action-bar text when {@code overlay}. */
    public void method_7353(class_2561 text, boolean overlay) {
        GameLog.print(overlay ? "actionbar" : "chat", "to " + this + ": " + text);
    }

    /** Sends the abilities to the client. */
    public void method_7355() {
        class_1656 a = method_31549();
        GameLog.print("packet", "to " + this + ": abilities (may fly " + a.field_7478 + ", flying " + a.field_7479 + ")");
    }
}
