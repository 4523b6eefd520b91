/*
 * Registers the spell item and one BlockItem for each of the five blocks. Each key is created
 * first and passed to setId, so the item's id matches the key it is registered under. The static
 * fields register when the class loads. Reading ModBlocks and MagicSpells fields here loads those
 * classes first, so blocks and the spell exist before their items. registerCreativeTab is
 * separate: it registers a tab listing all six items and also adds the remote to the vanilla
 * combat tab.
 */
package cyou.rimuru.shootingstardemo.registry;

import cyou.rimuru.shootingstardemo.magic.SkillItem;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

public final class ModItems {
    private ModItems() {
    }

    public static final ResourceKey<Item> STELLAR_REMOTE_KEY = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("shooting_star_demo", "stellar_remote"));
    /**
     * SkillItem carries STELLAR_REMOTE_SPELL. The stack holds one item, and fireResistant keeps
     * the dropped item from burning in fire or lava.
     */
    public static final Item STELLAR_REMOTE = Registry.register(BuiltInRegistries.ITEM, STELLAR_REMOTE_KEY,
            new SkillItem(MagicSpells.STELLAR_REMOTE_SPELL,
                    new Item.Properties()
                            .stacksTo(1)
                            .rarity(Rarity.EPIC)
                            .fireResistant()
                            .setId(STELLAR_REMOTE_KEY)));

    public static final ResourceKey<Item> STAR_CORE_KEY = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("shooting_star_demo", "star_core"));
    /**
     * useBlockDescriptionPrefix makes the item use its block's translation key instead of an item
     * key, so one name entry covers both. The four block items below repeat this pattern.
     */
    public static final Item STAR_CORE_ITEM = Registry.register(BuiltInRegistries.ITEM, STAR_CORE_KEY,
            new BlockItem(ModBlocks.STAR_CORE, new Item.Properties()
                    .useBlockDescriptionPrefix()
                    .setId(STAR_CORE_KEY)));

    public static final ResourceKey<Item> GUNGNIR_HULL_KEY = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("shooting_star_demo", "gungnir_hull"));
    public static final Item GUNGNIR_HULL_ITEM = Registry.register(BuiltInRegistries.ITEM, GUNGNIR_HULL_KEY,
            new BlockItem(ModBlocks.GUNGNIR_HULL, new Item.Properties()
                    .useBlockDescriptionPrefix()
                    .setId(GUNGNIR_HULL_KEY)));

    public static final ResourceKey<Item> GUNGNIR_SEAM_KEY = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("shooting_star_demo", "gungnir_seam"));
    public static final Item GUNGNIR_SEAM_ITEM = Registry.register(BuiltInRegistries.ITEM, GUNGNIR_SEAM_KEY,
            new BlockItem(ModBlocks.GUNGNIR_SEAM, new Item.Properties()
                    .useBlockDescriptionPrefix()
                    .setId(GUNGNIR_SEAM_KEY)));

    public static final ResourceKey<Item> STAR_TRACE_KEY = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("shooting_star_demo", "star_trace"));
    public static final Item STAR_TRACE_ITEM = Registry.register(BuiltInRegistries.ITEM, STAR_TRACE_KEY,
            new BlockItem(ModBlocks.STAR_TRACE, new Item.Properties()
                    .useBlockDescriptionPrefix()
                    .setId(STAR_TRACE_KEY)));

    public static final ResourceKey<Item> LATTICE_EDGE_KEY = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("shooting_star_demo", "lattice_edge"));
    public static final Item LATTICE_EDGE_ITEM = Registry.register(BuiltInRegistries.ITEM, LATTICE_EDGE_KEY,
            new BlockItem(ModBlocks.LATTICE_EDGE, new Item.Properties()
                    .useBlockDescriptionPrefix()
                    .setId(LATTICE_EDGE_KEY)));

    /**
     * Each call registers the tab under the same id and adds another combat-tab listener, so this
     * belongs in a single call during setup.
     */
    public static void registerCreativeTab() {
        var creativeTabId = Identifier.fromNamespaceAndPath("shooting_star_demo", "shooting_star_demo");
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, creativeTabId, FabricCreativeModeTab.builder()
                .title(Component.translatable("itemGroup.shooting_star_demo"))
                .icon(() -> new ItemStack(STELLAR_REMOTE))
                .displayItems((parameters, entries) -> {
                    // Items appear in the tab in the order they are accepted.
                    entries.accept(STELLAR_REMOTE);
                    entries.accept(STAR_CORE_ITEM);
                    entries.accept(GUNGNIR_HULL_ITEM);
                    entries.accept(GUNGNIR_SEAM_ITEM);
                    entries.accept(STAR_TRACE_ITEM);
                    entries.accept(LATTICE_EDGE_ITEM);
                })
                .build());

        // A Fabric event on the vanilla combat tab: the listener appends the remote to that tab's
        // output, in addition to its place in the mod's own tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(entries -> {
            entries.accept(STELLAR_REMOTE);
        });
    }
}
