/*
 * Stores up to 50 editable 16x16 one-bit images for a monitor block, each tagged with an image
 * code and sixteen per-section codes, and decides each server tick which of them to show.
 * `serverTick` links to a neighbouring `CircuitBoxBlockEntity`, reads its signal from
 * `WirelessCircuitNetwork`, and records which images and sections match the signal's codes. It
 * then merges the matching pixels into a cache that `getActivePixel` reads. The editing methods
 * change the selected image, rebuild that cache and push a block update to clients, while `data`
 * exposes the selection and pixels to a menu. Blueprint save and load keep the images and editor
 * settings but drop the signal state and the link.
 */
package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MonitorBlockEntity extends BlockEntity implements BlueprintCopyable {
    /**
     * Pixels form a 16x16 grid stored row by row, so a pixel's index is y * 16 + x.
     */
    public static final int IMAGE_SIZE = 256;
    public static final int MAX_IMAGES = 50;
    /**
     * Only bits 0 to 7 can be toggled one by one, while `changeSelectedCode` can step the code
     * anywhere in 0 to 65535.
     */
    public static final int CODE_BITS = 8;
    public static final int SECTION_CODE_BITS = 5;
    public static final int SECTION_COUNT = 16;
    /**
     * Container slots 0 to 8 carry scalar values, slots 9 to 47 read as 0, and slots 48 to 303
     * carry pixels, which gives `DATA_COUNT` = 304.
     */
    public static final int DATA_PIXELS_START = 48;
    public static final int DATA_COUNT = DATA_PIXELS_START + IMAGE_SIZE;

    private final List<MonitorImage> images = new ArrayList<>();
    private int selectedImage;

    /**
     * Holds -1 when no image matches; otherwise it is the index of the lowest set bit of
     * `activeImages`.
     */
    private int activeImage = -1;
    /**
     * Bit i set means image i matches the current signal; the long holds 64 bits, which covers
     * `MAX_IMAGES`.
     */
    private long activeImages;
    private int currentCode;
    private int currentBits;
    private int selectedSection;
    private boolean sectionCopyEnabled;
    /**
     * Codes from the latest signal; when both arrays have the same length, entry i of one is
     * paired with entry i of the other in `sectionVisible`.
     */
    private int[] activeImageCodes = new int[0];
    private int[] activeSectionCodes = new int[0];
    /**
     * Both caches hold one byte per pixel, each 0 or 1, and are rebuilt rather than saved.
     */
    private final byte[] activePixelCache = new byte[IMAGE_SIZE];
    private final byte[] activeCandidateCache = new byte[IMAGE_SIZE];
    /**
     * Position of the adjacent circuit box this monitor reads from, or null when there is none.
     */
    private BlockPos linkedBox;

    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // `image()` clamps its index, so this resolves to an existing image even when
            // `selectedImage` is out of range.
            MonitorImage image = image(selectedImage);
            if (index == 0) return selectedImage;
            if (index == 1) return images.size();
            if (index == 2) return image.code;
            if (index == 3) return currentCode;
            if (index == 4) return currentBits;
            if (index == 5) return selectedSection;
            // `selectedSection` is kept in 0 to 15 by `clampSection`, so this index always fits
            // `sectionCodes`.
            if (index == 6) return image.sectionCodes[selectedSection];
            if (index == 7) return activeSectionCodes.length;
            if (index == 8) return sectionCopyEnabled ? 1 : 0;

            // Indices from DATA_PIXELS_START on map to the pixels of the selected image
            int pixel = index - DATA_PIXELS_START;
            if (pixel >= 0 && pixel < IMAGE_SIZE) {
                return image.pixels[pixel] ? 1 : 0;
            }
            return 0;
        }

        @Override
        public void set(int index, int value) {
            // Only slots 0 and 5 are writable; writes to other slots are ignored, although they
            // still mark the entity changed.
            if (index == 0) {
                selectedImage = clampImage(value);
            } else if (index == 5) {
                selectedSection = clampSection(value);
            }
            setChanged();
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public MonitorBlockEntity(BlockPos pos, BlockState blockState) {
        super(BoboCookieMod.MONITOR_BE.get(), pos, blockState);
        // Every monitor starts with `MAX_IMAGES` blank images, so the index clamps elsewhere never
        // see an empty list.
        ensureImageCount(MAX_IMAGES);
    }

    @Override
    public String blueprintType() {
        return "monitor_block";
    }

    @Override
    public CompoundTag saveBlueprint(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Writes the full state first, then strips the runtime keys, so a blueprint carries images
        // and editor settings only.
        saveAdditional(tag, registries);
        clearRuntimeBlueprintState(tag);
        return tag;
    }

    @Override
    public void loadBlueprint(CompoundTag tag, HolderLookup.Provider registries) {
        // Works on a copy so that removing keys leaves the caller's tag intact.
        CompoundTag copy = tag.copy();
        clearRuntimeBlueprintState(copy);
        loadAdditional(copy, registries);
        // Once the runtime keys are gone, `loadAdditional` reads `activeImage` as 0 and derives
        // `activeImages = 1L << 0`, marking image 0 as active. It also leaves `linkedBox` at its
        // old value. The assignments below undo both effects.
        linkedBox = null;
        activeImage = -1;
        activeImages = 0L;
        currentCode = 0;
        currentBits = 0;
        activeImageCodes = new int[0];
        activeSectionCodes = new int[0];
        markChanged();
    }

    private static void clearRuntimeBlueprintState(CompoundTag tag) {
        tag.remove("linkedBox");
        tag.remove("activeImage");
        tag.remove("activeImages");
        tag.remove("currentCode");
        tag.remove("currentBits");
        tag.remove("activeImageCodes");
        tag.remove("activeSectionCodes");
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MonitorBlockEntity monitor) {
        monitor.refreshLinkedBox(level, pos);
        WirelessCircuitNetwork.MonitorSignal signal = monitor.linkedBox == null
                ? WirelessCircuitNetwork.MonitorSignal.EMPTY
                : WirelessCircuitNetwork.getMonitorInput(level, monitor.linkedBox);

        // A null link always yields `EMPTY`, so this branch runs whenever no circuit box is
        // adjacent.
        if (monitor.linkedBox == null && signal == WirelessCircuitNetwork.MonitorSignal.EMPTY) {
            monitor.currentBits = 0;
            monitor.currentCode = 0;
            // The caches are cleared and an update is sent only when something was active, which
            // avoids a block update on every idle tick.
            if (monitor.activeImage != -1 || monitor.activeImages != 0L) {
                monitor.activeImage = -1;
                monitor.activeImages = 0L;
                monitor.activeImageCodes = new int[0];
                monitor.activeSectionCodes = new int[0];
                monitor.rebuildActivePixelCache();
                monitor.markChanged();
            }
            return;
        }

        // Keeps the old values so that caches are rebuilt and clients updated only on a real
        // change; a change in `currentCode` or `currentBits` alone triggers neither.
        int oldActive = monitor.activeImage;
        long oldActiveImages = monitor.activeImages;
        int[] oldImageCodes = monitor.activeImageCodes;
        int[] oldSectionCodes = monitor.activeSectionCodes;
        monitor.currentBits = signal.bits();
        monitor.currentCode = signal.code();
        // With zero bits no image is active, even if the signal still carries codes.
        monitor.activeImages = signal.bits() > 0 ? monitor.findImagesForCodes(signal.codes()) : 0L;
        monitor.activeImageCodes = signal.codes();
        monitor.activeSectionCodes = signal.sectionCodes();
        monitor.activeImage = monitor.firstActiveImage();
        if (oldActive != monitor.activeImage || oldActiveImages != monitor.activeImages
                || !Arrays.equals(oldImageCodes, monitor.activeImageCodes)
                || !Arrays.equals(oldSectionCodes, monitor.activeSectionCodes)) {
            monitor.rebuildActivePixelCache();
            monitor.markChanged();
        }
    }

    public void setPixel(int index, boolean value) {
        if (index < 0 || index >= IMAGE_SIZE) {
            return;
        }
        MonitorImage image = image(selectedImage);
        // Index 37 gives x=5, y=2, so localX=1 and localY=2. The value is written to (1,2), (5,2),
        // (9,2), (13,2), (1,6) and so on, 16 pixels in all.
        if (sectionCopyEnabled) {
            // Mirror the pixel into the same local position of all 4x4 sections
            int x = index % 16;
            int y = index / 16;
            int localX = x % 4;
            int localY = y % 4;
            for (int sectionY = 0; sectionY < 4; sectionY++) {
                for (int sectionX = 0; sectionX < 4; sectionX++) {
                    int copyX = sectionX * 4 + localX;
                    int copyY = sectionY * 4 + localY;
                    image.pixels[copyY * 16 + copyX] = value;
                }
            }
        } else {
            image.pixels[index] = value;
        }
        // The edited image may be one of the active ones, so the displayed cache has to follow the
        // edit.
        rebuildActivePixelCache();
        markChanged();
    }

    public void toggleSectionCopy() {
        sectionCopyEnabled = !sectionCopyEnabled;
        rebuildActivePixelCache();
        markChanged();
    }

    public void setSelectedImage(int image) {
        ensureImageCount(MAX_IMAGES);
        selectedImage = clampImage(image);
        rebuildActivePixelCache();
        markChanged();
    }

    public void addImage() {
        ensureImageCount(MAX_IMAGES);
        if (images.size() >= MAX_IMAGES) {
            return;
        }
        images.add(new MonitorImage());
        selectedImage = images.size() - 1;
        rebuildActivePixelCache();
        markChanged();
    }

    public void changeSelectedCode(int delta) {
        MonitorImage image = image(selectedImage);
        // Keeps the code within 0 to 65535, the range that `loadAdditional` also enforces.
        image.code = Math.max(0, Math.min(65535, image.code + delta));
        rebuildActivePixelCache();
        markChanged();
    }

    public void toggleSelectedCodeBit(int bit) {
        if (bit < 0 || bit >= CODE_BITS) {
            return;
        }
        MonitorImage image = image(selectedImage);
        // Flipping one of bits 0 to 7 keeps a code that is already in 0 to 65535 inside that
        // range.
        image.code ^= (1 << bit);
        rebuildActivePixelCache();
        markChanged();
    }

    public void setSelectedSection(int section) {
        selectedSection = clampSection(section);
        markChanged();
    }

    public void changeSelectedSectionCode(int delta) {
        MonitorImage image = image(selectedImage);
        // Keeps the section code within the 5-bit range 0 to 31.
        image.sectionCodes[selectedSection] = Math.max(0, Math.min(31, image.sectionCodes[selectedSection] + delta));
        rebuildActivePixelCache();
        markChanged();
    }

    public void toggleSelectedSectionCodeBit(int bit) {
        if (bit < 0 || bit >= SECTION_CODE_BITS) {
            return;
        }
        MonitorImage image = image(selectedImage);
        image.sectionCodes[selectedSection] ^= (1 << bit);
        rebuildActivePixelCache();
        markChanged();
    }

    public int getActivePixel(int index) {
        // Returns 0 for every pixel while no image is active, whatever the caches still hold.
        return activeImages == 0 || index < 0 || index >= IMAGE_SIZE ? 0 : activePixelCache[index];
    }

    public boolean isActivePixelCandidate(int index) {
        // With no section codes in the signal, every in-range pixel counts as a candidate, even
        // when no image is active.
        return index >= 0 && index < IMAGE_SIZE && (activeSectionCodes.length == 0 || activeCandidateCache[index] != 0);
    }

    /**
     * Merges all active images with OR. A pixel is a candidate if its section is visible in any
     * active image, and lit if any such image has it set.
     */
    private void rebuildActivePixelCache() {
        java.util.Arrays.fill(activePixelCache, (byte) 0);
        java.util.Arrays.fill(activeCandidateCache, (byte) 0);
        if (activeImages == 0) {
            return;
        }
        // The `image < 64` bound matches the width of the `activeImages` mask.
        for (int image = 0; image < images.size() && image < 64; image++) {
            if ((activeImages & (1L << image)) == 0) {
                continue;
            }
            MonitorImage monitorImage = image(image);
            for (int pixel = 0; pixel < IMAGE_SIZE; pixel++) {
                if (sectionVisible(image, monitorImage, pixel)) {
                    activeCandidateCache[pixel] = 1;
                    if (monitorImage.pixels[pixel]) {
                        activePixelCache[pixel] = 1;
                    }
                }
            }
        }
    }

    /**
     * Decides whether a pixel's section of the given image passes the signal's section filter;
     * `imageIndex` is not read.
     */
    private boolean sectionVisible(int imageIndex, MonitorImage image, int pixel) {
        if (activeSectionCodes.length == 0) {
            return true;
        }

        int sectionCode = image.sectionCodes[sectionForPixel(pixel)];
        // Paired mode example: with image codes {5,7} and section codes {3,9}, an image coded 7
        // shows only the sections whose code is 9.
        if (activeImageCodes.length == activeSectionCodes.length) {
            for (int i = 0; i < activeImageCodes.length; i++) {
                if (image.code == activeImageCodes[i] && sectionCode == activeSectionCodes[i]) {
                    return true;
                }
            }
            return false;
        }

        // Unpaired mode: a section shows if its code equals any signal section code, whatever the
        // image's code is.
        for (int activeCode : activeSectionCodes) {
            if (sectionCode == activeCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the existing link while a circuit box still stands there. Otherwise it scans the six
     * neighbours in `Direction.values()` order and links to the first circuit box found, or stays
     * null.
     */
    private void refreshLinkedBox(Level level, BlockPos pos) {
        if (linkedBox != null && level.getBlockEntity(linkedBox) instanceof CircuitBoxBlockEntity) {
            return;
        }
        linkedBox = null;
        for (Direction direction : Direction.values()) {
            BlockPos candidate = pos.relative(direction);
            if (level.getBlockEntity(candidate) instanceof CircuitBoxBlockEntity) {
                linkedBox = candidate.immutable();
                return;
            }
        }
    }

    /**
     * Returns the first image whose code matches, or 0 when none does.
     */
    private int findImageForCode(int code) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).code == code) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sets bit i for each image whose code equals any of the given codes; duplicate codes set the
     * same bit again and change nothing.
     */
    private long findImagesForCodes(int[] codes) {
        long mask = 0L;
        for (int code : codes) {
            for (int i = 0; i < images.size() && i < 64; i++) {
                if (images.get(i).code == code) {
                    mask |= (1L << i);
                }
            }
        }
        return mask;
    }

    private int firstActiveImage() {
        if (activeImages == 0L) {
            return -1;
        }
        // Takes the lowest set bit, capped at the last image index.
        return Math.min(images.size() - 1, Long.numberOfTrailingZeros(activeImages));
    }

    /**
     * With an empty list this yields 0, since `max(0, -1)` is 0.
     */
    private int clampImage(int image) {
        return Math.max(0, Math.min(images.size() - 1, image));
    }

    private static int clampSection(int section) {
        return Math.max(0, Math.min(SECTION_COUNT - 1, section));
    }

    /**
     * Numbers the 4x4 blocks row by row: pixel 37 (x=5, y=2) gives (2/4)*4 + 5/4 = 1.
     */
    private static int sectionForPixel(int pixel) {
        int x = pixel % 16;
        int y = pixel / 16;
        return (y / 4) * 4 + (x / 4);
    }

    private MonitorImage image(int index) {
        return images.get(Math.max(0, Math.min(images.size() - 1, index)));
    }

    /**
     * `setChanged` marks the chunk for saving, and `sendBlockUpdated` with flag 3 triggers
     * `getUpdatePacket` so clients redraw.
     */
    private void markChanged() {
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Runtime signal state is saved here too, for world persistence and client sync; only the
        // blueprint path strips it.
        tag.putInt("selectedImage", selectedImage);
        tag.putInt("activeImage", activeImage);
        tag.putLong("activeImages", activeImages);
        tag.putInt("currentCode", currentCode);
        tag.putInt("currentBits", currentBits);
        tag.putInt("selectedSection", selectedSection);
        tag.putBoolean("sectionCopyEnabled", sectionCopyEnabled);
        tag.putIntArray("activeImageCodes", activeImageCodes);
        tag.putIntArray("activeSectionCodes", activeSectionCodes);
        ListTag list = new ListTag();
        for (MonitorImage image : images) {
            CompoundTag imageTag = new CompoundTag();
            imageTag.putInt("code", image.code);
            imageTag.putIntArray("sectionCodes", image.sectionCodes);
            // Pixels are stored as an int array of 0 and 1 values.
            int[] pixels = new int[IMAGE_SIZE];
            for (int i = 0; i < IMAGE_SIZE; i++) {
                pixels[i] = image.pixels[i] ? 1 : 0;
            }
            imageTag.putIntArray("pixels", pixels);
            list.add(imageTag);
        }
        tag.put("images", list);
        if (linkedBox != null) {
            tag.putLong("linkedBox", linkedBox.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // At most `MAX_IMAGES` images are read, and each code is clamped to 0 to 65535.
        images.clear();
        ListTag list = tag.getList("images", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size() && i < MAX_IMAGES; i++) {
            CompoundTag imageTag = list.getCompound(i);
            MonitorImage image = new MonitorImage();
            image.code = Math.max(0, Math.min(65535, imageTag.getInt("code")));
            int[] sectionCodes = imageTag.getIntArray("sectionCodes");
            // A missing or short section array leaves the default codes 1 to 16 in the remaining
            // slots.
            System.arraycopy(sectionCodes, 0, image.sectionCodes, 0, Math.min(sectionCodes.length, image.sectionCodes.length));
            int[] pixels = imageTag.getIntArray("pixels");
            for (int pixel = 0; pixel < Math.min(pixels.length, IMAGE_SIZE); pixel++) {
                image.pixels[pixel] = pixels[pixel] != 0;
            }
            images.add(image);
        }
        // An empty list still gets one image, and `ensureImageCount` then pads the list to
        // `MAX_IMAGES`.
        if (images.isEmpty()) {
            images.add(new MonitorImage());
        }
        ensureImageCount(MAX_IMAGES);
        selectedImage = clampImage(tag.getInt("selectedImage"));
        activeImage = tag.getInt("activeImage");
        // Without an `activeImages` key, a single-bit mask is derived from `activeImage`: 3 gives
        // 0b1000, and -1 gives 0.
        activeImages = tag.contains("activeImages") ? tag.getLong("activeImages") : (activeImage >= 0 ? 1L << activeImage : 0L);
        currentCode = tag.getInt("currentCode");
        currentBits = tag.getInt("currentBits");
        selectedSection = clampSection(tag.getInt("selectedSection"));
        sectionCopyEnabled = tag.getBoolean("sectionCopyEnabled");
        activeImageCodes = tag.getIntArray("activeImageCodes");
        activeSectionCodes = tag.getIntArray("activeSectionCodes");
        // Only `activeImage` is reset here; `activeImages` keeps whatever bits were read.
        if (activeImage >= images.size()) {
            activeImage = -1;
        }
        // When the key is absent, `linkedBox` keeps its previous value.
        if (tag.contains("linkedBox")) {
            linkedBox = BlockPos.of(tag.getLong("linkedBox"));
        }
        // The caches are not saved, so they are rebuilt from the loaded images and codes.
        rebuildActivePixelCache();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full state, including all images, both on chunk load and on each
        // block update.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The code is matched against signal codes. Section codes start at 1..16, all within the 5-bit
     * range 0..31 edited above.
     */
    private static class MonitorImage {
        /**
         * Kept within 0 to 65535 and compared for equality with the signal's image codes.
         */
        private int code;
        private final int[] sectionCodes = new int[SECTION_COUNT];
        /**
         * Row-major, with index y * 16 + x.
         */
        private final boolean[] pixels = new boolean[IMAGE_SIZE];

        private MonitorImage() {
            for (int section = 0; section < SECTION_COUNT; section++) {
                sectionCodes[section] = section + 1;
            }
        }
    }

    /**
     * Only pads the list with blank images up to `min(MAX_IMAGES, count)`; it never removes any.
     */
    private void ensureImageCount(int count) {
        while (images.size() < Math.min(MAX_IMAGES, count)) {
            images.add(new MonitorImage());
        }
    }
}
