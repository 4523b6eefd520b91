// Stand-in for Minecraft's ender dragon fight (intermediary class_2881): only the member this mod calls.
package net.minecraft;

import standin.GameLog;

public class class_2881 {
    private boolean dragonKilled;

    public void method_12528(class_1510 dragon) {
        dragonKilled = true;
        GameLog.print("entity", "dragon fight: " + dragon + " counted as killed");
    }
}
