package hu.lanvevio.cookie.logic;

import hu.lanvevio.cookie.BoboCookieMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A contraption is a face-connected group of this mod's blocks. Its scope names the dimension and
 * the group's smallest position, so every member resolves to the same scope, and the scope changes
 * only when the build does.
 */
public final class ContraptionScopeResolver {
    /**
     * Positions one search takes at most. A larger build is split into pieces of this size, in
     * the order the searches reach them.
     */
    private static final int MAX_CONTRAPTION_BLOCKS = 512;
    /**
     * Scopes found in the current tick of each level, so the many lookups of one tick cost one
     * search per contraption. Weak keys let an unloaded level go.
     */
    private static final Map<Level, TickScopes> SCOPES = new WeakHashMap<>();

    private ContraptionScopeResolver() {
    }

    /**
     * Empty where the position holds no block of this mod; that check is all a scopeless
     * position costs.
     */
    public static Optional<String> scope(Level level, BlockPos pos) {
        if (!level.isLoaded(pos) || !isContraptionBlock(level.getBlockState(pos))) {
            return Optional.empty();
        }
        long now = level.getGameTime();
        TickScopes cached = SCOPES.get(level);
        if (cached == null || cached.tick != now) {
            cached = new TickScopes(now);
            SCOPES.put(level, cached);
        }
        BlockPos start = pos.immutable();
        String scope = cached.scopes.get(start);
        return Optional.of(scope != null ? scope : search(level, start, cached.scopes));
    }

    private static String search(Level level, BlockPos start, Map<BlockPos, String> scopes) {
        List<BlockPos> members = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        BlockPos smallest = start;
        while (!queue.isEmpty() && members.size() < MAX_CONTRAPTION_BLOCKS) {
            BlockPos current = queue.remove();
            members.add(current);
            if (isSmaller(current, smallest)) {
                smallest = current;
            }
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = current.relative(direction);
                // Positions an earlier search of this tick claimed belong to another piece of a
                // build too large for one search, so the pieces never overlap.
                if (!seen.contains(neighbor) && !scopes.containsKey(neighbor)
                        && level.isLoaded(neighbor) && isContraptionBlock(level.getBlockState(neighbor))) {
                    seen.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }
        String scope = level.dimension().location() + "@" + smallest.getX() + "," + smallest.getY() + "," + smallest.getZ();
        for (BlockPos member : members) {
            scopes.put(member, scope);
        }
        return scope;
    }

    private static boolean isContraptionBlock(BlockState state) {
        // A block missing from the registry has no id and is not one of this mod's.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && id.getNamespace().equals(BoboCookieMod.MOD_ID);
    }

    private static boolean isSmaller(BlockPos a, BlockPos b) {
        if (a.getX() != b.getX()) {
            return a.getX() < b.getX();
        }
        if (a.getY() != b.getY()) {
            return a.getY() < b.getY();
        }
        return a.getZ() < b.getZ();
    }

    private static final class TickScopes {
        private final long tick;
        private final Map<BlockPos, String> scopes = new HashMap<>();

        private TickScopes(long tick) {
            this.tick = tick;
        }
    }
}
