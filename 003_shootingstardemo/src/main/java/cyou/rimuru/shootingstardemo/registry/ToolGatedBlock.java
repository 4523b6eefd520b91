/*
 * Makes the breaking rate depend on both the vanilla correct-tool check and the main-hand item's
 * tag: only when both pass does progress per tick use a divisor of 30 instead of 100. Drops still
 * follow the block's requiresCorrectToolForDrops setting; this class changes only the speed.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ToolGatedBlock extends Block {
    public ToolGatedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean isNetheriteTool(ItemStack stack) {
        return stack.is(ModItemTags.NEEDS_NETHERITE_TOOL);
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float destroySpeed = state.getDestroySpeed(level, pos);
        // A hardness of -1 marks an unbreakable block, so it gets no progress at all.
        if (destroySpeed == -1.0f) {
            return 0.0f;
        }
        boolean canHarvest = player.hasCorrectToolForDrops(state)
                && isNetheriteTool(player.getMainHandItem());
        int divider = canHarvest ? 30 : 100;
        // With hardness 150 and a tool speed of 9 that passes both checks, progress is 9 / 150 /
        // 30 = 0.002 per tick, so the block breaks after 500 ticks. If either check fails, the
        // rate is 0.0006 per tick, about 1667 ticks.
        return player.getDestroySpeed(state) / destroySpeed / divider;
    }
}
