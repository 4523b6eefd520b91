/*
 * Keeps, for each of the six faces, a flag saying whether the block on that side is this same
 * block, using the boolean direction properties that PipeBlock already defines. On placement every
 * flag is computed from the world through updateConnections. After that, updateShape refreshes
 * only the face whose neighbour changed, applying the same same-block test. The default state has
 * all six flags false.
 */
package cyou.rimuru.shootingstardemo.registry;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ConnectingBlock extends Block {
    public ConnectingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The state definition was built inside super, so all six properties exist on this state.
        // Each is set to false so a block that has not been placed starts with no connections.
        BlockState state = this.stateDefinition.any();
        for (BooleanProperty property : PipeBlock.PROPERTY_BY_DIRECTION.values()) {
            state = state.setValue(property, false);
        }
        this.registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PipeBlock.PROPERTY_BY_DIRECTION.values().toArray(new BooleanProperty[0]));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Passing the level's getBlockState as the lookup lets updateConnections read the six real
        // neighbours of the clicked position.
        return updateConnections(defaultBlockState(), context.getClickedPos(), context.getLevel()::getBlockState);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        // neighborState.is(this) tests for this exact block, so a star core beside a gungnir seam
        // leaves that face false even though both are ConnectingBlocks.
        return state.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(direction),
                neighborState.is(this));
    }

    /** Sets each direction's property to whether the neighbour on that side is the same block. */
    public static BlockState updateConnections(BlockState state, BlockPos pos,
                                               Function<BlockPos, BlockState> getter) {
        // Other blocks lack the direction properties and setValue would throw on them, so their
        // state is returned unchanged.
        if (!(state.getBlock() instanceof ConnectingBlock)) {
            return state;
        }
        for (var entry : PipeBlock.PROPERTY_BY_DIRECTION.entrySet()) {
            state = state.setValue(entry.getValue(),
                    getter.apply(pos.relative(entry.getKey())).is(state.getBlock()));
        }
        return state;
    }
}
