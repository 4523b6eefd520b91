/*
 * Creates and registers the demo's items: one item bound to the STELLAR_REMOTE skill set, and one
 * placeable item for each ModBlocks block. register then builds an item group listing all six
 * items and also appends the remote to an existing group. The block items read ModBlocks fields
 * during this class's static initialisation. That forces ModBlocks to load first, so each block is
 * registered before its item.
 */
package cyou.rimuru.shootingstardemo.registry;

import cyou.rimuru.shootingstardemo.magic.SkillItem;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1814;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ModItems {
    /**
     * Each key reuses the path of the matching block or spell id, so a block and its item share
     * one id.
     */
    public static final class_5321<class_1792> STELLAR_REMOTE_KEY = class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("shooting_star_demo", "stellar_remote"));
    /**
     * Reading ModSpells.STELLAR_REMOTE here makes ModSpells initialise and register its skill set
     * before this item is created.
     */
    public static final class_1792 STELLAR_REMOTE_ITEM = class_1802.method_51348(
        STELLAR_REMOTE_KEY,
        settings -> new SkillItem(ModSpells.STELLAR_REMOTE, settings),
        new class_1792.class_1793()
            .method_7889(1)
            .method_7894(class_1814.field_8904)
            .method_24359()
    );
    public static final class_5321<class_1792> STAR_CORE_KEY = class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("shooting_star_demo", "star_core"));
    /**
     * Each block item wraps its ModBlocks field. The first such reference loads ModBlocks if init
     * has not already done so.
     */
    public static final class_1792 STAR_CORE_ITEM = class_1802.method_51348(
        STAR_CORE_KEY,
        settings -> new class_1747(ModBlocks.STAR_CORE_BLOCK, settings),
        new class_1792.class_1793().method_63685()
    );
    public static final class_5321<class_1792> GUNGNIR_HULL_KEY = class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("shooting_star_demo", "gungnir_hull"));
    public static final class_1792 GUNGNIR_HULL_ITEM = class_1802.method_51348(
        GUNGNIR_HULL_KEY,
        settings -> new class_1747(ModBlocks.GUNGNIR_HULL_BLOCK, settings),
        new class_1792.class_1793().method_63685()
    );
    public static final class_5321<class_1792> GUNGNIR_SEAM_KEY = class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("shooting_star_demo", "gungnir_seam"));
    public static final class_1792 GUNGNIR_SEAM_ITEM = class_1802.method_51348(
        GUNGNIR_SEAM_KEY,
        settings -> new class_1747(ModBlocks.GUNGNIR_SEAM_BLOCK, settings),
        new class_1792.class_1793().method_63685()
    );
    public static final class_5321<class_1792> STAR_TRACE_KEY = class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("shooting_star_demo", "star_trace"));
    public static final class_1792 STAR_TRACE_ITEM = class_1802.method_51348(
        STAR_TRACE_KEY,
        settings -> new class_1747(ModBlocks.STAR_TRACE_BLOCK, settings),
        new class_1792.class_1793().method_63685()
    );
    public static final class_5321<class_1792> LATTICE_EDGE_KEY = class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("shooting_star_demo", "lattice_edge"));
    public static final class_1792 LATTICE_EDGE_ITEM = class_1802.method_51348(
        LATTICE_EDGE_KEY,
        settings -> new class_1747(ModBlocks.LATTICE_EDGE_BLOCK, settings),
        new class_1792.class_1793().method_63685()
    );

    private ModItems() {
    }

    /**
     * Calling this first initialises the class, so every item above exists and is registered
     * before the group that lists them is built.
     */
    public static void register() {
        class_2378.method_10230(
            class_7923.field_44687,
            class_2960.method_60655("shooting_star_demo", "shooting_star_demo"),
            FabricItemGroup.builder()
                .method_47321(class_2561.method_43471("itemGroup.shooting_star_demo"))
                .method_47320(() -> new class_1799(STELLAR_REMOTE_ITEM))
                .method_47317((displayContext, entries) -> {
                    // Items are added in this order, which is the order they are listed in the
                    // group. The supplier above makes a stack of the remote as the group's icon.
                    entries.method_45421(STELLAR_REMOTE_ITEM);
                    entries.method_45421(STAR_CORE_ITEM);
                    entries.method_45421(GUNGNIR_HULL_ITEM);
                    entries.method_45421(GUNGNIR_SEAM_ITEM);
                    entries.method_45421(STAR_TRACE_ITEM);
                    entries.method_45421(LATTICE_EDGE_ITEM);
                })
                .method_47324()
        );
        // Separately appends only the remote to the existing group class_7706.field_40202, so it
        // is listed in two groups.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40202).register(entries -> entries.method_45421(STELLAR_REMOTE_ITEM));
    }
}
