package cyou.rimuru.shootingstardemo.magic;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Item bound to one {@link SkillSet}; holding it allows casting that set's skills.
 */
public class SkillItem extends Item {
	/** Hook run on the client when the item is used. */
	public static BiConsumer<Player, SkillItem> ON_USE = (player, item) -> {};
	/** Hook mapping a skill to a description string. */
	public static Function<Spell, String> descriptionFormatter = spell -> "";
	/** Supplies the argument of the item's hint tooltip line. */
	public static Supplier<String> hintSupplier = () -> "?";

	/**
	 * Matched by identity in isHolding, so only this exact set instance counts.
	 */
	public final SkillSet skillSet;

	public SkillItem(SkillSet skillSet, Item.Properties properties) {
		super(properties);
		this.skillSet = skillSet;
	}

	/** The skill-set item the player is currently holding, or {@code null} if neither hand has one. */
	public static SkillItem findHeld(Player player) {
		if (player == null) return null;
		// The main hand is checked first, so if both hands hold a skill item the main hand's wins.
		if (player.getMainHandItem().getItem() instanceof SkillItem main) return main;
		if (player.getOffhandItem().getItem() instanceof SkillItem off) return off;
		return null;
	}

	/** Whether the player is holding the given set's item in one of their hands. */
	public static boolean isHolding(Player player, SkillSet set) {
		if (player == null) return false;
		// Either hand is enough to cast. The two checks are joined with || and not chained like
		// findHeld, so a matching off-hand item still counts when the main hand holds another
		// set's item.
		return (player.getMainHandItem().getItem() instanceof SkillItem main && main.skillSet == set)
				|| (player.getOffhandItem().getItem() instanceof SkillItem off && off.skillSet == set);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand usedHand) {
		// The hook runs only on the client. Both sides return SUCCESS.
		if (level.isClientSide()) {
			ON_USE.accept(player, this);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> adder, TooltipFlag flag) {
		// Lore line, then the hint line.
		adder.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.WHITE));
		// hintSupplier is called each time the tooltip is built, and its value is the single
		// translation argument.
		adder.accept(Component.translatable(getDescriptionId() + ".hint", hintSupplier.get()).withStyle(ChatFormatting.GRAY));
	}
}
