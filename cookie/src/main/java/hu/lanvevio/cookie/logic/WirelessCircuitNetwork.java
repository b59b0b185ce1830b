/*
 * Holds static, in-memory tables of wireless signals that every caller in the process shares,
 * keyed by dimension, sender position, group, frequency, channel and scope. Senders call a set
 * method each tick to refresh a timestamp. A reader treats an entry as live only while it is at
 * most 20 game ticks old, and expired entries are pruned lazily as reads happen. For boolean
 * channels, SIGNAL_COUNTS holds a count per index that moves in step with SIGNALS, so after a
 * once-per-tick sweep a read is a single lookup. Contraption channels and monitor or speaker codes
 * are also stored under scope strings resolved around the sender, so receivers in the same scope
 * can find them.
 */
package hu.lanvevio.cookie.logic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class WirelessCircuitNetwork {
    /**
     * Comparisons use strictly greater than. A signal stamped at tick 100 is still live at tick
     * 120 (difference 20) and is dropped at 121.
     */
    private static final long SIGNAL_TIMEOUT_TICKS = 20L;
    /**
     * One entry per sender key, holding the tick of its last refresh. Every insert or removal must
     * be paired with addCount, or SIGNAL_COUNTS drifts from the real number of senders.
     */
    private static final Map<Key, Signal> SIGNALS = new HashMap<>();
    /**
     * Number of SIGNALS keys that share dimension, group, frequency, channel and scope, with the
     * source left out. Entries that reach zero are removed, so no zero is ever stored.
     */
    private static final Map<IndexKey, Integer> SIGNAL_COUNTS = new HashMap<>();
    /**
     * Tick of the last cleanupExpired sweep for each dimension, so the full scan of SIGNALS runs
     * at most once per tick per dimension.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_SIGNAL_CLEANUP = new HashMap<>();
    /**
     * Each monitor sender is stored under its unscoped key ("" scope) and again under each
     * resolved scope, and all these entries point at the same MonitorSignal object.
     */
    private static final Map<MonitorKey, MonitorSignal> MONITOR_SIGNALS = new HashMap<>();
    /**
     * Laid out like MONITOR_SIGNALS, but for speakers.
     */
    private static final Map<MonitorKey, MonitorSignal> SPEAKER_SIGNALS = new HashMap<>();
    /**
     * Redstone frequency inputs by group, frequency and strength, each holding the tick every
     * source last sent it. A source sends each strength it has separately.
     */
    private static final Map<RedstoneFrequencyKey, Map<BlockPos, Long>> REDSTONE_FREQUENCY_INPUTS = new HashMap<>();

    private WirelessCircuitNetwork() {
    }

    /**
     * While active, the sender must call this again at least every 20 ticks or readers see the
     * signal lapse. Passing false removes the entry at once.
     */
    public static void setOutput(Level level, BlockPos source, int frequency, boolean active) {
        setOutput(level, source, 1, frequency, active);
    }

    public static void setOutput(Level level, BlockPos source, int group, int frequency, boolean active) {
        set(level, source, group, frequency, active, Channel.OUTPUT);
    }

    public static void setInput(Level level, BlockPos source, int frequency, boolean active) {
        setInput(level, source, 1, frequency, active);
    }

    public static void setInput(Level level, BlockPos source, int group, int frequency, boolean active) {
        set(level, source, group, frequency, active, Channel.INPUT);
    }

    /**
     * Contraption signals exist only under scopes, always in group 1. A sender whose scope cannot
     * be resolved publishes nothing.
     */
    public static void setContraptionOutput(Level level, BlockPos source, int frequency, boolean active) {
        setScoped(level, source, frequency, active, Channel.CONTRAPTION_OUTPUT);
    }

    public static void setContraptionInput(Level level, BlockPos source, int frequency, boolean active) {
        setScoped(level, source, frequency, active, Channel.CONTRAPTION_INPUT);
    }

    /**
     * The single-code form stores code as a one-element codes array with empty sectionCodes.
     */
    public static void setMonitorInput(Level level, BlockPos source, int bits, int code) {
        setCodeSignal(level, source, bits, code, MONITOR_SIGNALS);
    }

    public static void setMonitorInput(Level level, BlockPos source, int bits, int code, int[] codes) {
        setCodeSignal(level, source, bits, code, codes, new int[0], MONITOR_SIGNALS);
    }

    public static void setMonitorInput(Level level, BlockPos source, int bits, int code, int[] codes, int[] sectionCodes) {
        setCodeSignal(level, source, bits, code, codes, sectionCodes, MONITOR_SIGNALS);
    }

    public static void setSpeakerInput(Level level, BlockPos source, int bits, int code) {
        setCodeSignal(level, source, bits, code, SPEAKER_SIGNALS);
    }

    public static void setSpeakerInput(Level level, BlockPos source, int bits, int code, int[] codes) {
        setCodeSignal(level, source, bits, code, codes, new int[0], SPEAKER_SIGNALS);
    }

    /**
     * Looks up this exact position: first its unscoped key, then each of its current scopes. An
     * expired match is removed and reported as EMPTY.
     */
    public static MonitorSignal getMonitorInput(Level level, BlockPos monitor) {
        return getCodeSignal(level, monitor, MONITOR_SIGNALS);
    }

    /**
     * Returns the freshest live signal from any sender that shares a scope with the receiver,
     * wherever that sender sits.
     */
    public static MonitorSignal getMonitorInputForReceiver(Level level, BlockPos receiver) {
        return getCodeSignalForReceiver(level, receiver, MONITOR_SIGNALS);
    }

    /**
     * Clears the unscoped entry plus the scoped entries for the scopes this position resolves to
     * at the time of the call.
     */
    public static void removeMonitorInput(Level level, BlockPos source) {
        removeCodeSignal(level, source, MONITOR_SIGNALS);
    }

    public static MonitorSignal getSpeakerInput(Level level, BlockPos speaker) {
        return getCodeSignal(level, speaker, SPEAKER_SIGNALS);
    }

    public static MonitorSignal getSpeakerInputForReceiver(Level level, BlockPos receiver) {
        return getCodeSignalForReceiver(level, receiver, SPEAKER_SIGNALS);
    }

    public static void removeSpeakerInput(Level level, BlockPos source) {
        removeCodeSignal(level, source, SPEAKER_SIGNALS);
    }

    private static void setCodeSignal(Level level, BlockPos source, int bits, int code, Map<MonitorKey, MonitorSignal> signals) {
        setCodeSignal(level, source, bits, code, new int[]{code}, new int[0], signals);
    }

    private static void setCodeSignal(Level level, BlockPos source, int bits, int code, int[] codes, int[] sectionCodes,
            Map<MonitorKey, MonitorSignal> signals) {
        // bits is clamped to 1..8, so 0 becomes 1 and 12 becomes 8. The arrays are cloned, so the
        // caller changing its own arrays later leaves the stored signal as it was.
        MonitorSignal signal = new MonitorSignal(level.getGameTime(), Math.max(1, Math.min(8, bits)), code,
                codes.clone(), sectionCodes.clone());
        // The unscoped entry lets an exact-position lookup succeed even when no scope resolves.
        signals.put(new MonitorKey(level.dimension(), source.immutable(), ""), signal);
        for (String scope : scopesFor(level, source)) {
            signals.put(new MonitorKey(level.dimension(), source.immutable(), scope), signal);
        }
    }

    private static MonitorSignal getCodeSignal(Level level, BlockPos monitor, Map<MonitorKey, MonitorSignal> signals) {
        MonitorSignal global = getCodeSignal(level, new MonitorKey(level.dimension(), monitor.immutable(), ""), signals);
        // Comparing by identity with EMPTY works because every miss path returns that same shared
        // constant.
        if (global != MonitorSignal.EMPTY) {
            return global;
        }
        for (String scope : scopesFor(level, monitor)) {
            MonitorSignal signal = getCodeSignal(level, new MonitorKey(level.dimension(), monitor.immutable(), scope), signals);
            if (signal != MonitorSignal.EMPTY) {
                return signal;
            }
        }
        return MonitorSignal.EMPTY;
    }

    private static MonitorSignal getCodeSignal(Level level, MonitorKey key, Map<MonitorKey, MonitorSignal> signals) {
        MonitorSignal signal = signals.get(key);
        if (signal == null) {
            return MonitorSignal.EMPTY;
        }
        // A stale entry is deleted on read. For example, stamped at 100 and read at 121 gives 21 >
        // 20, so EMPTY is returned.
        if (level.getGameTime() - signal.lastTick > SIGNAL_TIMEOUT_TICKS) {
            signals.remove(key);
            return MonitorSignal.EMPTY;
        }
        return signal;
    }

    private static MonitorSignal getCodeSignalForReceiver(Level level, BlockPos receiver, Map<MonitorKey, MonitorSignal> signals) {
        Set<String> scopes = scopesFor(level, receiver);
        // A receiver that resolves to no scope sees nothing through this path.
        if (scopes.isEmpty()) {
            return MonitorSignal.EMPTY;
        }

        long now = level.getGameTime();
        // Scans the whole map, and as it goes it prunes expired entries from every dimension, not
        // just this one.
        Iterator<Map.Entry<MonitorKey, MonitorSignal>> iterator = signals.entrySet().iterator();
        MonitorSignal freshest = MonitorSignal.EMPTY;
        while (iterator.hasNext()) {
            Map.Entry<MonitorKey, MonitorSignal> entry = iterator.next();
            MonitorKey key = entry.getKey();
            MonitorSignal signal = entry.getValue();
            if (now - signal.lastTick > SIGNAL_TIMEOUT_TICKS) {
                iterator.remove();
                continue;
            }
            // Unscoped entries are skipped, so only a shared scope links sender and receiver.
            // Because of >=, an entry met later with the same tick replaces an earlier one, so
            // ties follow HashMap iteration order. EMPTY's lastTick of 0 lets any live signal win
            // over it.
            if (key.dimension.equals(level.dimension())
                    && !key.scope.isEmpty()
                    && scopes.contains(key.scope)
                    && signal.lastTick >= freshest.lastTick) {
                freshest = signal;
            }
        }
        return freshest;
    }

    private static void removeCodeSignal(Level level, BlockPos source, Map<MonitorKey, MonitorSignal> signals) {
        signals.remove(new MonitorKey(level.dimension(), source.immutable(), ""));
        for (String scope : scopesFor(level, source)) {
            signals.remove(new MonitorKey(level.dimension(), source.immutable(), scope));
        }
    }

    private static void setScoped(Level level, BlockPos source, int frequency, boolean active, Channel channel) {
        // Frequencies of zero or below are ignored, and nothing is stored or removed.
        if (frequency <= 0) {
            return;
        }
        BlockPos immutableSource = source.immutable();
        Set<String> scopes = scopesFor(level, source);
        // Deactivating removes every scoped entry for this source, frequency and channel, whatever
        // scope it was stored under.
        if (!active) {
            removeScopedBySource(level, immutableSource, frequency, channel);
            return;
        }
        // Drops entries under scopes the source no longer resolves to. For example, after the
        // source moves from scope A to scope B, the A entry is removed before B is refreshed.
        removeScopedBySourceExcept(level, immutableSource, frequency, channel, scopes);
        if (scopes.isEmpty()) {
            return;
        }
        for (String scope : scopes) {
            Key key = new Key(level.dimension(), immutableSource, 1, frequency, channel, scope);
            // putSignal raises the count only for a new key, so refreshing every tick leaves the
            // count unchanged.
            putSignal(key, level.getGameTime());
        }
    }

    public static boolean getOutput(Level level, int frequency) {
        return getOutput(level, 1, frequency);
    }

    public static boolean getOutput(Level level, int group, int frequency) {
        return get(level, group, frequency, Channel.OUTPUT);
    }

    public static boolean getInput(Level level, int frequency) {
        return getInput(level, 1, frequency);
    }

    public static boolean getInput(Level level, int group, int frequency) {
        return get(level, group, frequency, Channel.INPUT);
    }

    public static boolean getInput(Level level, BlockPos receiver, int frequency) {
        // True when group 1 carries a global input on this frequency, or when a contraption input
        // shares one of the receiver's scopes.
        return getInput(level, frequency) || getScoped(level, receiver, frequency, Channel.CONTRAPTION_INPUT);
    }

    public static boolean getContraptionOutput(Level level, BlockPos receiver, int frequency) {
        return getScoped(level, receiver, frequency, Channel.CONTRAPTION_OUTPUT);
    }

    public static int countInputs(Level level, int frequency) {
        return count(level, 1, frequency, Channel.INPUT);
    }

    public static int countInputs(Level level, BlockPos receiver, int frequency) {
        return countInputs(level, frequency) + countScoped(level, receiver, frequency, Channel.CONTRAPTION_INPUT);
    }

    /**
     * Counts only unscoped outputs in group 1; contraption outputs are not included.
     */
    public static int countOutputs(Level level, int frequency) {
        return count(level, 1, frequency, Channel.OUTPUT);
    }

    public static void fillInputCounts(Level level, BlockPos receiver, int[] counts) {
        // counts is indexed by frequency, and index 0 is never touched. Values are added to
        // whatever the array already holds rather than assigned.
        if (counts.length <= 1) {
            return;
        }
        cleanupExpired(level);
        Set<String> scopes = scopesFor(level, receiver);
        ResourceKey<Level> dimension = level.dimension();
        // Caps the filled range at frequency 100. A length of 8 fills 1..7; a length of 500 fills
        // 1..100.
        int maxFrequency = Math.min(100, counts.length - 1);
        for (int frequency = 1; frequency <= maxFrequency; frequency++) {
            counts[frequency] += indexedCount(dimension, 1, frequency, Channel.INPUT, "");
        }
        if (!scopes.isEmpty()) {
            for (String scope : scopes) {
                for (int frequency = 1; frequency <= maxFrequency; frequency++) {
                    counts[frequency] += indexedCount(dimension, 1, frequency, Channel.CONTRAPTION_INPUT, scope);
                }
            }
        }
    }

    private static boolean get(Level level, int group, int frequency, Channel channel) {
        if (frequency <= 0) {
            return false;
        }
        // The sweep runs before the lookup so that senders past the timeout are no longer counted.
        cleanupExpired(level);
        return indexedCount(level.dimension(), group, frequency, channel, "") > 0;
    }

    private static boolean getScoped(Level level, BlockPos receiver, int frequency, Channel channel) {
        return countScoped(level, receiver, frequency, channel) > 0;
    }

    private static int count(Level level, int group, int frequency, Channel channel) {
        if (frequency <= 0) {
            return 0;
        }
        cleanupExpired(level);
        return indexedCount(level.dimension(), group, frequency, channel, "");
    }

    private static int countScoped(Level level, BlockPos receiver, int frequency, Channel channel) {
        if (frequency <= 0) {
            return 0;
        }
        // Scopes are resolved again on every call, from the receiver's own scope or else from its
        // loaded neighbours.
        Set<String> scopes = scopesFor(level, receiver);
        if (scopes.isEmpty()) {
            return 0;
        }
        cleanupExpired(level);
        int count = 0;
        for (String scope : scopes) {
            count += indexedCount(level.dimension(), 1, frequency, channel, scope);
        }
        return count;
    }

    public static void removeOutput(Level level, BlockPos source, int frequency) {
        // Removes unscoped entries of any group for this source and frequency, then its scoped
        // contraption-output entries.
        removeSignalsBySource(level, source.immutable(), frequency, Channel.OUTPUT);
        removeScoped(level, source, frequency, Channel.CONTRAPTION_OUTPUT);
    }

    public static void removeInput(Level level, BlockPos source, int frequency) {
        removeSignalsBySource(level, source.immutable(), frequency, Channel.INPUT);
        removeScoped(level, source, frequency, Channel.CONTRAPTION_INPUT);
    }

    public static void removeContraptionInput(Level level, BlockPos source, int frequency) {
        removeScoped(level, source, frequency, Channel.CONTRAPTION_INPUT);
    }

    public static void removeContraptionOutput(Level level, BlockPos source, int frequency) {
        removeScoped(level, source, frequency, Channel.CONTRAPTION_OUTPUT);
    }

    /**
     * The short forms publish in group 1, frequency 1, like the other convenience overloads.
     */
    public static void setRedstoneFrequencyInput(Level level, BlockPos source, int signal, boolean active) {
        setRedstoneFrequencyInput(level, source, 1, 1, signal, active);
    }

    /**
     * Each strength is tracked on its own, and group and frequency are used as given. A source
     * that switches from strength 5 to 7 must remove 5 itself, or 5 reads as live for up to 20
     * more ticks.
     */
    public static void setRedstoneFrequencyInput(Level level, BlockPos source, int group, int frequency, int signal, boolean active) {
        if (!active) {
            removeRedstoneFrequencyInput(level, source, group, frequency, signal);
            return;
        }
        // The inner map is created on first use of the key, and sending again from the same
        // position only overwrites that position's tick.
        REDSTONE_FREQUENCY_INPUTS
                .computeIfAbsent(new RedstoneFrequencyKey(level.dimension(), group, frequency, signal), key -> new HashMap<>())
                .put(source.immutable(), level.getGameTime());
    }

    public static void removeRedstoneFrequencyInput(Level level, BlockPos source, int signal) {
        removeRedstoneFrequencyInput(level, source, 1, 1, signal);
    }

    public static void removeRedstoneFrequencyInput(Level level, BlockPos source, int group, int frequency, int signal) {
        RedstoneFrequencyKey key = new RedstoneFrequencyKey(level.dimension(), group, frequency, signal);
        Map<BlockPos, Long> sources = REDSTONE_FREQUENCY_INPUTS.get(key);
        if (sources != null) {
            sources.remove(source.immutable());
            // Empty inner maps are dropped, so the outer map keeps no keys with zero sources.
            if (sources.isEmpty()) {
                REDSTONE_FREQUENCY_INPUTS.remove(key);
            }
        }
    }

    /**
     * True while any source sends exactly this strength on the group and frequency. Expired
     * sources are dropped on read.
     */
    public static boolean getRedstoneFrequencyInput(Level level, int group, int frequency, int signal) {
        RedstoneFrequencyKey key = new RedstoneFrequencyKey(level.dimension(), group, frequency, signal);
        Map<BlockPos, Long> sources = REDSTONE_FREQUENCY_INPUTS.get(key);
        if (sources == null) {
            return false;
        }
        long now = level.getGameTime();
        // Pruning touches only the key being read. Other keys keep their expired sources until
        // they are read or removed.
        sources.values().removeIf(lastTick -> now - lastTick > SIGNAL_TIMEOUT_TICKS);
        if (sources.isEmpty()) {
            REDSTONE_FREQUENCY_INPUTS.remove(key);
            return false;
        }
        return true;
    }

    private static void removeScoped(Level level, BlockPos source, int frequency, Channel channel) {
        removeScopedBySource(level, source.immutable(), frequency, channel);
    }

    private static void removeScopedBySource(Level level, BlockPos source, int frequency, Channel channel) {
        // An empty keep set means every scoped entry that matches is removed.
        removeScopedBySourceExcept(level, source, frequency, channel, Set.of());
    }

    private static void removeScopedBySourceExcept(Level level, BlockPos source, int frequency, Channel channel, Set<String> keepScopes) {
        Iterator<Key> iterator = SIGNALS.keySet().iterator();
        while (iterator.hasNext()) {
            Key key = iterator.next();
            // Only scoped entries are touched here, and group is not compared; scoped keys are
            // always written with group 1.
            if (key.dimension.equals(level.dimension())
                    && key.source.equals(source)
                    && key.frequency == frequency
                    && key.channel == channel
                    && !key.scope.isEmpty()
                    && !keepScopes.contains(key.scope)) {
                // The count is lowered before the entry is removed, keeping SIGNAL_COUNTS equal to
                // the live key count.
                addCount(key, -1);
                iterator.remove();
            }
        }
    }

    private static void removeSignalsBySource(Level level, BlockPos source, int frequency, Channel channel) {
        Iterator<Key> iterator = SIGNALS.keySet().iterator();
        while (iterator.hasNext()) {
            Key key = iterator.next();
            // Group is not part of this test, so unscoped entries of every group match.
            if (key.dimension.equals(level.dimension())
                    && key.source.equals(source)
                    && key.frequency == frequency
                    && key.channel == channel
                    && key.scope.isEmpty()) {
                addCount(key, -1);
                iterator.remove();
            }
        }
    }

    private static void putSignal(Key key, long lastTick) {
        // put returns null only when the key is new, so a refresh does not raise the count.
        if (SIGNALS.put(key, new Signal(lastTick)) == null) {
            addCount(key, 1);
        }
    }

    private static void removeSignal(Key key) {
        // The count is lowered only if the key existed, so removing an absent key leaves the
        // counts unchanged.
        if (SIGNALS.remove(key) != null) {
            addCount(key, -1);
        }
    }

    private static int indexedCount(ResourceKey<Level> dimension, int group, int frequency, Channel channel, String scope) {
        return SIGNAL_COUNTS.getOrDefault(new IndexKey(dimension, group, frequency, channel, scope), 0);
    }

    private static void addCount(Key key, int delta) {
        IndexKey indexKey = new IndexKey(key.dimension, key.group, key.frequency, key.channel, key.scope);
        int next = SIGNAL_COUNTS.getOrDefault(indexKey, 0) + delta;
        // Removing any total at or below zero means a missing entry reads as 0 through
        // getOrDefault.
        if (next <= 0) {
            SIGNAL_COUNTS.remove(indexKey);
        } else {
            SIGNAL_COUNTS.put(indexKey, next);
        }
    }

    private static void cleanupExpired(Level level) {
        long now = level.getGameTime();
        Long lastCleanup = LAST_SIGNAL_CLEANUP.get(level.dimension());
        // A later call in the same tick returns early, so only the first call per tick pays for
        // the scan.
        if (lastCleanup != null && lastCleanup == now) {
            return;
        }
        LAST_SIGNAL_CLEANUP.put(level.dimension(), now);
        Iterator<Map.Entry<Key, Signal>> iterator = SIGNALS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Signal> entry = iterator.next();
            // Only this dimension's entries are checked; other dimensions are swept when something
            // in them is read.
            if (entry.getKey().dimension.equals(level.dimension()) && now - entry.getValue().lastTick > SIGNAL_TIMEOUT_TICKS) {
                addCount(entry.getKey(), -1);
                iterator.remove();
            }
        }
    }

    private static Set<String> scopesFor(Level level, BlockPos source) {
        Set<String> scopes = new HashSet<>();
        // If the block has a scope of its own, that scope is returned alone and neighbours are not
        // consulted. The empty-string removal below applies only to neighbour results.
        ContraptionScopeResolver.scope(level, source).ifPresent(scopes::add);
        if (!scopes.isEmpty()) {
            return scopes;
        }
        // Without a scope of its own, the block takes the scopes of its loaded neighbours.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = source.relative(direction);
            // Unloaded neighbours are skipped, so the resolved set can change as chunks load and
            // unload.
            if (level.isLoaded(neighbor)) {
                ContraptionScopeResolver.scope(level, neighbor).ifPresent(scopes::add);
            }
        }
        // Removing "" keeps neighbour results distinct from the "" that marks unscoped keys.
        scopes.remove("");
        return scopes;
    }

    /**
     * INPUT and OUTPUT are stored under the unscoped "" key; the CONTRAPTION channels are stored
     * only under real scopes.
     */
    private enum Channel {
        INPUT,
        OUTPUT,
        CONTRAPTION_INPUT,
        CONTRAPTION_OUTPUT
    }

    private static void set(Level level, BlockPos source, int group, int frequency, boolean active, Channel channel) {
        if (frequency <= 0) {
            return;
        }
        // Group is clamped to 1..100, so 0 becomes 1 and 250 becomes 100. Frequency is stored as
        // given once it is positive.
        Key key = new Key(level.dimension(), source.immutable(), Math.max(1, Math.min(100, group)), frequency, channel, "");
        if (active) {
            putSignal(key, level.getGameTime());
        } else {
            removeSignal(key);
        }
    }

    /**
     * Identifies one sender's entry. An immutable copy of the position is stored, so a mutable
     * BlockPos changing later cannot alter the key.
     */
    private record Key(ResourceKey<Level> dimension, BlockPos source, int group, int frequency, Channel channel, String scope) {
    }

    /**
     * Same fields as Key minus the source, used to count senders per index.
     */
    private record IndexKey(ResourceKey<Level> dimension, int group, int frequency, Channel channel, String scope) {
    }

    private record Signal(long lastTick) {
    }

    private record RedstoneFrequencyKey(ResourceKey<Level> dimension, int group, int frequency, int signal) {
    }

    private record MonitorKey(ResourceKey<Level> dimension, BlockPos source, String scope) {
    }

    public record MonitorSignal(long lastTick, int bits, int code, int[] codes, int[] sectionCodes) {
        /**
         * Shared result for every miss. Its lastTick of 0 lets any real signal count as at least
         * as fresh, and callers compare against it by identity.
         */
        public static final MonitorSignal EMPTY = new MonitorSignal(0L, 0, 0, new int[0], new int[0]);
    }
}
