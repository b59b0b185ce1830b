/*
 * Contract for block entities whose settings can be saved to and restored from a blueprint tag.
 */
package hu.lanvevio.cookie.block.entity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface BlueprintCopyable {
    String blueprintType();

    CompoundTag saveBlueprint(HolderLookup.Provider registries);

    void loadBlueprint(CompoundTag tag, HolderLookup.Provider registries);
}
