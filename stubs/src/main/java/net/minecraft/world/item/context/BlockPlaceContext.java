// Stands in for the host (Minecraft) type BlockPlaceContext, written from the mod's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/**
 * A block item's use: the block goes into the clicked position when that is air, otherwise next to
 * the clicked face.
 */
public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).isAir();
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : super.getClickedPos().relative(getClickedFace());
    }

    public boolean canPlace() {
        return getLevel().getBlockState(getClickedPos()).isAir();
    }
}
