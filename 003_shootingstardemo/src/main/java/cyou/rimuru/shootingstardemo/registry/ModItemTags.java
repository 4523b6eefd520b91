package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Only a key is defined here; which items belong to the tag comes from item tag data with this id.
 */
public final class ModItemTags {
    private ModItemTags() {
    }

    /**
     * Main-hand items that, together with the correct tool check, let a player
     * break a ToolGatedBlock at the faster rate.
     */
    public static final TagKey<Item> NEEDS_NETHERITE_TOOL = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("shooting_star_demo", "needs_netherite_tool"));
}
