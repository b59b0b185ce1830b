/*
 * Lets one item copy settings between blocks and also keep them in a file library. Used on a block
 * whose entity implements BlueprintCopyable, a sneaking player stores that block's type and saved
 * data in the stack's custom data on the server. A plain use on a block of the same type loads the
 * data back into it. Used in the air while sneaking, the client sends a
 * RequestBlueprintLibraryPayload that records whether the main hand was used. Used in the air
 * otherwise, the stored tag is written out through BlueprintLibrary.save.
 */
package hu.lanvevio.cookie.item;

import hu.lanvevio.cookie.block.entity.BlueprintCopyable;
import hu.lanvevio.cookie.network.RequestBlueprintLibraryPayload;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class BlueprintItem extends Item {
    /**
     * Keys of the root tag in the stack's CUSTOM_DATA. A tag counts as a blueprint only when both
     * keys are present, and BlueprintLibrary reads TAG_TYPE when it names files.
     */
    public static final String TAG_TYPE = "BlueprintType";
    public static final String TAG_DATA = "BlueprintData";

    public BlueprintItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Delegates so that block clicks share one path with other callers of useOnBlock, which is
        // public and accepts a null player.
        return useOnBlock(context.getItemInHand(), context.getLevel(), context.getClickedPos(), context.getPlayer());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneaking in the air: only the client sends the request, flagged true for the main hand,
        // and both sides report success.
        if (player.isShiftKeyDown()) {
            if (level.isClientSide()) {
                PacketDistributor.sendToServer(new RequestBlueprintLibraryPayload(hand == InteractionHand.MAIN_HAND));
            }
            return InteractionResultHolder.success(stack);
        }

        // The client stops here so that the file export and its messages happen once, on the
        // server.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }

        exportToFile(stack, player);
        return InteractionResultHolder.success(stack);
    }

    public InteractionResult useOnBlock(ItemStack stack, Level level, BlockPos pos, Player player) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Blocks that are not BlueprintCopyable get PASS before the side check, so both sides
        // agree on that result.
        if (!(blockEntity instanceof BlueprintCopyable copyable)) return InteractionResult.PASS;
        // The client only reports success; all reading and writing of tags happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // Saving needs a sneaking player, so with a null player the code always falls through to
        // loading.
        if (player != null && player.isShiftKeyDown()) {
            CompoundTag root = new CompoundTag();
            root.putString(TAG_TYPE, copyable.blueprintType());
            root.put(TAG_DATA, copyable.saveBlueprint(level.registryAccess()));
            // Replaces the whole custom data of the stack, so any earlier blueprint on it is
            // overwritten.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
            player.displayClientMessage(Component.literal("Blueprint saved: " + copyable.blueprintType()), true);
            return InteractionResult.SUCCESS;
        }

        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag root = customData.copyTag();
        if (!isValidBlueprintTag(root)) {
            if (player != null) player.displayClientMessage(Component.literal("Blueprint is empty. Sneak + right click to save."), true);
            return InteractionResult.SUCCESS;
        }

        String type = root.getString(TAG_TYPE);
        // A tag saved from one block type is refused on another. For example, type "tank" used on
        // a block that reports "furnace" shows a mismatch and loads nothing.
        if (!type.equals(copyable.blueprintType())) {
            if (player != null) player.displayClientMessage(Component.literal("Blueprint type mismatch: " + type), true);
            return InteractionResult.SUCCESS;
        }

        // TAG_DATA holds what saveBlueprint returned, and it is handed back with the same kind of
        // registry access.
        copyable.loadBlueprint(root.getCompound(TAG_DATA), level.registryAccess());
        if (player != null) player.displayClientMessage(Component.literal("Blueprint loaded: " + type), true);
        return InteractionResult.SUCCESS;
    }

    private static void exportToFile(ItemStack stack, Player player) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag root = customData.copyTag();
        // Uses the same presence check as loading, so an item with nothing saved writes no file.
        if (!isValidBlueprintTag(root)) {
            player.displayClientMessage(Component.literal("Blueprint is empty. Copy a block first."), true);
            return;
        }

        try {
            Path path = BlueprintLibrary.save(root);
            // Shown in chat rather than the action bar, and shows only the file name, not the
            // folder.
            player.displayClientMessage(Component.literal("Blueprint saved to library: " + path.getFileName()), false);
        } catch (IOException exception) {
            player.displayClientMessage(Component.literal("Blueprint library save failed."), true);
        }
    }

    /**
     * Checks only that both keys exist, not their tag types; a null tag counts as invalid.
     */
    public static boolean isValidBlueprintTag(CompoundTag root) {
        return root != null && root.contains(TAG_TYPE) && root.contains(TAG_DATA);
    }
}
