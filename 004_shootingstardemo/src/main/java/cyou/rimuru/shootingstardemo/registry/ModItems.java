/*
 * Registers six items in class_7923.field_41178 through static initializers: the SkillItem
 * STELLAR_REMOTE and one class_1747 for each ModBlocks block, each with the same id as its block.
 * Reading ModSpells and ModBlocks fields here initializes those classes first, so the spell set
 * and blocks exist before the items that wrap them. registerItemGroups then adds a creative tab
 * listing all six and also puts STELLAR_REMOTE into an existing group.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import cyou.rimuru.shootingstardemo.magic.SkillItem;

/** Mod items and their creative tab. */
public final class ModItems {
    private ModItems() {
    }

    /**
     * Wraps ModSpells.STELLAR_REMOTE_SPELL; its settings pass 1 to method_7889, unlike the block
     * items, which use default settings.
     */
    public static final class_1792 STELLAR_REMOTE = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("shooting_star_demo", "stellar_remote"),
            new SkillItem(
                    ModSpells.STELLAR_REMOTE_SPELL, new class_1792.class_1793()
                    .method_7889(1)
                    .method_7894(class_1814.field_8904)
                    .method_24359()
            )
    );

    /**
     * Each block item reuses its block's path, so STAR_CORE_ITEM and ModBlocks.STAR_CORE share
     * shooting_star_demo:star_core in their separate registries.
     */
    public static final class_1792 STAR_CORE_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("shooting_star_demo", "star_core"),
            new class_1747(ModBlocks.STAR_CORE, new class_1792.class_1793())
    );

    public static final class_1792 GUNGNIR_HULL_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("shooting_star_demo", "gungnir_hull"),
            new class_1747(ModBlocks.GUNGNIR_HULL, new class_1792.class_1793())
    );

    public static final class_1792 GUNGNIR_SEAM_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("shooting_star_demo", "gungnir_seam"),
            new class_1747(ModBlocks.GUNGNIR_SEAM, new class_1792.class_1793())
    );

    public static final class_1792 STAR_TRACE_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("shooting_star_demo", "star_trace"),
            new class_1747(ModBlocks.STAR_TRACE, new class_1792.class_1793())
    );

    public static final class_1792 LATTICE_EDGE_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            new class_2960("shooting_star_demo", "lattice_edge"),
            new class_1747(ModBlocks.LATTICE_EDGE, new class_1792.class_1793())
    );

    /**
     * Calling this initializes the class first, so all six items are registered before the tab
     * that lists them. The icon supplier builds a new stack each time it is called, and the
     * entries are added in the order written.
     */
    public static void registerItemGroups() {
        class_2378.method_10230(class_7923.field_44687,
                new class_2960("shooting_star_demo", "shooting_star_demo"),
                FabricItemGroup.builder()
                .method_47321(class_2561.method_43471("itemGroup.shooting_star_demo"))
                .method_47320(() -> new class_1799(STELLAR_REMOTE))
                .method_47317((params, output) -> {
                    output.method_45421(STELLAR_REMOTE);
                    output.method_45421(STAR_CORE_ITEM);
                    output.method_45421(GUNGNIR_HULL_ITEM);
                    output.method_45421(GUNGNIR_SEAM_ITEM);
                    output.method_45421(STAR_TRACE_ITEM);
                    output.method_45421(LATTICE_EDGE_ITEM);
                })
                .method_47324());
        // Through this event listener STELLAR_REMOTE also appears in class_7706.field_40202, in
        // addition to the mod's own tab.
        ItemGroupEvents.modifyEntriesEvent(
                        class_7706.field_40202)
                .register(entries -> entries.method_45421(STELLAR_REMOTE));
    }
}
