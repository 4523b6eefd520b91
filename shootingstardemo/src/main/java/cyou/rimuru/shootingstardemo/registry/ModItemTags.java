/*
 * Declares one item tag key, shooting_star_demo:needs_netherite_tool. NetheriteMiningBlock checks
 * it on a stack to grant faster mining.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class ModItemTags {
    public static final class_6862<class_1792> NEEDS_NETHERITE_TOOL = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("shooting_star_demo", "needs_netherite_tool"));

    private ModItemTags() {
    }
}
