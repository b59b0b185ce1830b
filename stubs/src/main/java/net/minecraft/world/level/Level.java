// Stands in for the host (Minecraft) type Level, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import standin.RecordedSound;

/**
 * Block states and block entities by position, air everywhere else; every position is loaded.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    // The order neighbours are told about a change in.
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    // Insertion order, so block entities tick in the order they were placed.
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<RecordedSound> sounds = new ArrayList<>();
    private long gameTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Puts the state at pos. When the block changes, the old state's onRemove runs (server only) and
     * the old block entity is removed; the new block gets a fresh one from newBlockEntity. Flag 1
     * tells the six neighbours, flag 2 sends the change to clients. False when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        boolean blockChanged = old.getBlock() != state.getBlock();
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        }
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && (blockChanged || !state.hasBlockEntity())) {
            blockEntities.remove(pos);
            existing.setRemoved();
            existing = null;
        }
        // onRemove may have replaced the block again; only the state still here gets a block entity.
        if (getBlockState(pos) == state) {
            if (existing != null) {
                existing.setBlockState(state);
            } else if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    addBlockEntity(created, state);
                }
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    private void addBlockEntity(BlockEntity blockEntity, BlockState state) {
        if (!blockEntity.getType().isValid(state)) {
            System.err.println("[stand-in] block entity type of " + blockEntity.getClass().getSimpleName() + " does not list " + state.getBlock());
        }
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /**
     * Tells the six neighbours of pos that the block there changed. Only the server runs block updates.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (isClientSide) {
            return;
        }
        for (Direction direction : UPDATE_ORDER) {
            BlockPos neighborPos = pos.relative(direction);
            getBlockState(neighborPos).handleNeighborChanged(this, neighborPos, block, pos, false);
        }
    }

    /**
     * Sends a block change to clients; a server level does that, others have no one to tell.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * The weak signal the block at pos gives; direction points from the asking block towards pos.
     */
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (hasSignal(pos.relative(direction), direction)) {
                return true;
            }
        }
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    /**
     * Records the sound with its position; player is the one who already heard it (may be null).
     */
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new RecordedSound(sound, source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, volume, pitch, player));
    }

    public List<RecordedSound> recordedSounds() {
        return Collections.unmodifiableList(sounds);
    }

    /**
     * One game tick: the time moves on by one, then every block entity runs the ticker its block
     * gives for this level and its current state.
     */
    public void tick() {
        gameTime++;
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (!blockEntity.isRemoved()) {
                tickBlockEntity(blockEntity, blockEntity.getType());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(BlockEntity blockEntity, BlockEntityType<T> type) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, type);
            if (ticker != null) {
                ticker.tick(this, blockEntity.getBlockPos(), state, (T) blockEntity);
            }
        }
    }
}
