/*
 * Registers five blocks in the shooting_star_demo namespace, each through Blocks.register with a
 * registry key, a constructor reference and a properties builder. All five need the correct tool
 * for drops, never allow mob spawns and cannot be pushed by pistons. They differ in hardness,
 * colour, sound and light. The nested HueBlock adds a seven-value hue whose value picks the map
 * colour, and LATTICE_EDGE is built from it. Registration happens in the static initializers, so
 * loading the class, for example through the empty register method, is what registers the blocks.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModBlocks {
    private ModBlocks() {
    }

    /**
     * Empty; calling it forces class initialization, and the static fields below then register in
     * declaration order.
     */
    public static void register() {
    }

    /**
     * Uses ToolGatedBlock, so its breaking speed also depends on the held item's tag. Blocks.never
     * returns false for every entity type; the lambda only casts the type to fit its signature.
     */
    public static final Block GUNGNIR_HULL = Blocks.register(
            ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("shooting_star_demo", "gungnir_hull")),
            ToolGatedBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(150.0f, 3600.0f)
                    .mapColor(MapColor.COLOR_BLACK)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .isValidSpawn((state, getter, pos, type) -> Blocks.never(state, getter, pos, (EntityType<?>) type))
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * As a ConnectingBlock, each seam records which of its six sides touch another seam. Light 12
     * is fixed for every state.
     */
    public static final Block GUNGNIR_SEAM = Blocks.register(
            ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("shooting_star_demo", "gungnir_seam")),
            ConnectingBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(50.0f, 1200.0f)
                    .mapColor(MapColor.COLOR_ORANGE)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .lightLevel(state -> 12)
                    .emissiveRendering((state, level, pos) -> true)
                    .requiresCorrectToolForDrops()
                    .isValidSpawn((state, getter, pos, type) -> Blocks.never(state, getter, pos, (EntityType<?>) type))
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Also a ConnectingBlock, but connections compare the exact block, so cores link only to cores
     * and never to seams.
     */
    public static final Block STAR_CORE = Blocks.register(
            ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("shooting_star_demo", "star_core")),
            ConnectingBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(50.0f, 1200.0f)
                    .mapColor(MapColor.COLOR_PURPLE)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 15)
                    .emissiveRendering((state, level, pos) -> true)
                    .requiresCorrectToolForDrops()
                    .isValidSpawn((state, getter, pos, type) -> Blocks.never(state, getter, pos, (EntityType<?>) type))
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * A plain Block with no state properties, so its single state always gives light 10.
     */
    public static final Block STAR_TRACE = Blocks.register(
            ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("shooting_star_demo", "star_trace")),
            Block::new,
            BlockBehaviour.Properties.of()
                    .strength(50.0f, 1200.0f)
                    .mapColor(MapColor.COLOR_PURPLE)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 10)
                    .emissiveRendering((state, level, pos) -> true)
                    .requiresCorrectToolForDrops()
                    .isValidSpawn((state, getter, pos, type) -> Blocks.never(state, getter, pos, (EntityType<?>) type))
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * The map colour is read per state: HUE indexes HUE_COLORS, and since HUE only takes 0 to 6
     * and the array has seven entries, the index is always in range. For example, hue 3 gives
     * COLOR_LIGHT_GREEN.
     */
    public static final Block LATTICE_EDGE = Blocks.register(
            ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("shooting_star_demo", "lattice_edge")),
            HueBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(50.0f, 1200.0f)
                    .mapColor(state -> HueBlock.HUE_COLORS[state.getValue(HueBlock.HUE)])
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 12)
                    .emissiveRendering((state, level, pos) -> true)
                    .requiresCorrectToolForDrops()
                    .isValidSpawn((state, getter, pos, type) -> Blocks.never(state, getter, pos, (EntityType<?>) type))
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * A block with a hue property from 0 to 6 that selects its map color.
     */
    public static final class HueBlock extends Block {

        /**
         * Seven values, 0 to 6, one for each HUE_COLORS entry.
         */
        public static final IntegerProperty HUE = IntegerProperty.create("hue", 0, 6);
        /**
         * Array order is the hue order, so index 0 is red and index 6 is purple; reordering it
         * changes every lattice edge's map colour.
         */
        static final MapColor[] HUE_COLORS = {
                MapColor.COLOR_RED, MapColor.COLOR_ORANGE, MapColor.COLOR_YELLOW,
                MapColor.COLOR_LIGHT_GREEN, MapColor.COLOR_LIGHT_BLUE, MapColor.COLOR_BLUE,
                MapColor.COLOR_PURPLE,
        };

        public HueBlock(BlockBehaviour.Properties props) {
            super(props);
            // Default hue 0 maps to COLOR_RED.
            registerDefaultState(stateDefinition.any().setValue(HUE, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Without this line, HUE would not exist in the state definition, and the setValue in
            // the constructor would throw.
            builder.add(HUE);
        }

        /** The lattice edge state carrying the given hue, wrapped into 0..6. */
        public static BlockState stateForHue(int hue) {
            // floorMod also wraps negatives into range: hue 9 gives 2 (yellow), and hue -1 gives 6
            // (purple).
            return LATTICE_EDGE.defaultBlockState().setValue(HUE, Math.floorMod(hue, 7));
        }
    }
}
