/*
 * Registers the stellar_remote MagicItem and one class_1747 for each of the five StarBlocks blocks
 * into class_7923.field_41178. Because these are static fields, they exist as soon as the class
 * loads, and loading it also loads MagicElements and StarBlocks. init() then registers an item
 * group in class_7923.field_44687 that lists all six items and uses stellarRemote as its icon. It
 * also adds stellarRemote to the existing class_7706.field_40202 group.
 */
package cyou.rimuru.shootingstardemo.registry;

import cyou.rimuru.shootingstardemo.magic.MagicItem;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class StarItems {

	/**
	 * The item holds MagicElements.stellarRemote, so reading this field loads MagicElements first.
	 * Its settings call method_7889 with 1.
	 */
	public static final class_1792 stellarRemote = register(
			"stellar_remote",
			new MagicItem(
					MagicElements.stellarRemote,
					new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904).method_24359()
			)
	);

	/**
	 * blockItem uses default settings and reuses the block's own id string for the item.
	 */
	public static final class_1792 starCore = blockItem("star_core", StarBlocks.starCore);

	public static final class_1792 gungnirHull = blockItem("gungnir_hull", StarBlocks.gungnirHull);
	public static final class_1792 gungnirSeam = blockItem("gungnir_seam", StarBlocks.gungnirSeam);
	public static final class_1792 starTrace = blockItem("star_trace", StarBlocks.starTrace);
	public static final class_1792 latticeEdge = blockItem("lattice_edge", StarBlocks.latticeEdge);

	private StarItems() {}

	/**
	 * Unlike the fields, the item group and the added entry are registered only when init() is
	 * called.
	 */
	public static void init() {
		class_2378.method_10230(class_7923.field_44687,
				class_2960.method_60655("shooting_star_demo", "shooting_star_demo"),
				FabricItemGroup.builder()
						.method_47321(class_2561.method_43471("itemGroup.shooting_star_demo"))
						.method_47320(() -> new class_1799(stellarRemote))
						.method_47317((context, entries) -> {
							// Lists all six items with stellarRemote first; a new item shows up in
							// this group only if it is added here.
							entries.method_45421(stellarRemote);
							entries.method_45421(starCore);
							entries.method_45421(gungnirHull);
							entries.method_45421(gungnirSeam);
							entries.method_45421(starTrace);
							entries.method_45421(latticeEdge);
						})
						.method_47324()
		);

		// stellarRemote ends up in two groups: the mod's own and class_7706.field_40202.
		ItemGroupEvents.modifyEntriesEvent(class_7706.field_40202).register(entries -> {
			entries.method_45421(stellarRemote);
		});
	}

	/**
	 * Returns what method_10230 gives back, so each field holds the object passed in for
	 * registration.
	 */
	private static class_1792 register(String id, class_1792 item) {
		return class_2378.method_10230(class_7923.field_41178,
				class_2960.method_60655("shooting_star_demo", id), item);
	}

	private static class_1792 blockItem(String id, class_2248 block) {
		return register(id, new class_1747(block, new class_1792.class_1793()));
	}
}
