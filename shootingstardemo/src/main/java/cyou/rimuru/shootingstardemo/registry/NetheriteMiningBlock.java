/*
 * A block whose mining speed from method_9594 depends on both a suitable tool and the
 * NEEDS_NETHERITE_TOOL tag from ModItemTags on the held stack.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

public class NetheriteMiningBlock extends class_2248 {
    public NetheriteMiningBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    public static boolean isNetheriteTool(class_1799 stack) {
        return stack.method_31573(ModItemTags.NEEDS_NETHERITE_TOOL);
    }

    public float method_9594(class_2680 state, class_1657 player, class_1922 world, class_2338 pos) {
        float hardness = state.method_26214(world, pos);
        // Hardness -1 returns 0 before any division, so such a state never makes progress.
        if (hardness == -1.0F) {
            return 0.0F;
        }
        // Full speed only with a suitable tool that is also tagged as a netherite tool.
        boolean correctTool = player.method_7305(state);
        // Example with hardness 150 and a tool value of 9: a tagged suitable tool gives 9 / 150 /
        // 30 = 0.002, and any other tool gives 9 / 150 / 100 = 0.0006, about 3.3 times slower.
        int divisor = correctTool && isNetheriteTool(player.method_6047()) ? 30 : 100;
        return player.method_7351(state) / hardness / divisor;
    }
}
