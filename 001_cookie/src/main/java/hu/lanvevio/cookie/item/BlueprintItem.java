package hu.lanvevio.cookie.item;

import hu.lanvevio.cookie.block.entity.BlueprintCopyable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Sneak-use on a BlueprintCopyable block entity stores its type and data in the stack's custom
 * data. A plain use loads them back into a block of the same type.
 */
public class BlueprintItem extends Item {
    private static final String TAG_TYPE = "BlueprintType";
    private static final String TAG_DATA = "BlueprintData";

    public BlueprintItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return useOnBlock(context.getItemInHand(), context.getLevel(), context.getClickedPos(), context.getPlayer());
    }

    /**
     * The player may be null. Messages are then skipped, and without a player the call never
     * saves, only loads.
     */
    public InteractionResult useOnBlock(ItemStack stack, Level level, BlockPos pos, Player player) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof BlueprintCopyable copyable)) {
            return InteractionResult.PASS;
        }

        // The client only reports success. All saving and loading happens on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (player != null && player.isShiftKeyDown()) {
            CompoundTag root = new CompoundTag();
            root.putString(TAG_TYPE, copyable.blueprintType());
            root.put(TAG_DATA, copyable.saveBlueprint(level.registryAccess()));
            // Saving replaces any blueprint already on the stack.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
            player.displayClientMessage(Component.literal("Blueprint saved: " + copyable.blueprintType()), true);
            return InteractionResult.SUCCESS;
        }

        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag root = customData.copyTag();
        // Missing or failed loads still return SUCCESS, so the use counts as handled.
        if (!root.contains(TAG_TYPE) || !root.contains(TAG_DATA)) {
            if (player != null) {
                player.displayClientMessage(Component.literal("Blueprint is empty. Sneak + right click to save."), true);
            }
            return InteractionResult.SUCCESS;
        }

        String type = root.getString(TAG_TYPE);
        // Data is only loaded into a block whose blueprintType matches the saved type exactly.
        if (!type.equals(copyable.blueprintType())) {
            if (player != null) {
                player.displayClientMessage(Component.literal("Blueprint type mismatch: " + type), true);
            }
            return InteractionResult.SUCCESS;
        }

        copyable.loadBlueprint(root.getCompound(TAG_DATA), level.registryAccess());
        if (player != null) {
            player.displayClientMessage(Component.literal("Blueprint loaded: " + type), true);
        }
        return InteractionResult.SUCCESS;
    }
}
