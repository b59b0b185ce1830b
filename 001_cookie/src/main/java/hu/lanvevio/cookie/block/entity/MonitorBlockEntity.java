package hu.lanvevio.cookie.block.entity;

import hu.lanvevio.cookie.BoboCookieMod;
import hu.lanvevio.cookie.logic.WirelessCircuitNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds editable 16x16 images, each split into sixteen 4x4 sections. A linked circuit box picks
 * which images, and which sections of them, are shown.
 */
public class MonitorBlockEntity extends BlockEntity implements BlueprintCopyable {
    public static final int IMAGE_SIZE = 256;
    public static final int MAX_IMAGES = 50;
    public static final int CODE_BITS = 8;
    public static final int SECTION_CODE_BITS = 5;
    public static final int SECTION_COUNT = 16;
    public static final int DATA_PIXELS_START = 48;
    /**
     * There are 48 state slots, then one slot per pixel: 48 + 256 = 304.
     */
    public static final int DATA_COUNT = 304;

    /**
     * The code is matched against signal codes. Section codes start at 1..16, all within the 5-bit
     * range 0..31 edited below.
     */
    private static class MonitorImage {
        private int code;
        private final int[] sectionCodes = new int[SECTION_COUNT];
        private final boolean[] pixels = new boolean[IMAGE_SIZE];

        private MonitorImage() {
            for (int section = 0; section < SECTION_COUNT; section++) {
                sectionCodes[section] = section + 1;
            }
        }
    }

    private final List<MonitorImage> images = new ArrayList<>();
    private int selectedImage;
    private int activeImage = -1;
    private long activeImages;
    private int currentCode;
    private int currentBits;
    private int selectedSection;
    private boolean sectionCopyEnabled;
    private int[] activeImageCodes = new int[0];
    private int[] activeSectionCodes = new int[0];
    private BlockPos linkedBox;

    /**
     * Indexes 0-8 expose editor state and 9-47 read 0. Indexes 48-303 are the selected image's
     * pixels, so index 48 + 37 reads pixel 37 (x 5, y 2).
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            MonitorImage image = image(selectedImage);
            if (index == 0) {
                return selectedImage;
            }
            if (index == 1) {
                return images.size();
            }
            if (index == 2) {
                return image.code;
            }
            if (index == 3) {
                return currentCode;
            }
            if (index == 4) {
                return currentBits;
            }
            if (index == 5) {
                return selectedSection;
            }
            if (index == 6) {
                return image.sectionCodes[selectedSection];
            }
            if (index == 7) {
                return activeSectionCodes.length;
            }
            if (index == 8) {
                return sectionCopyEnabled ? 1 : 0;
            }
            int pixel = index - DATA_PIXELS_START;
            if (pixel < 0 || pixel >= IMAGE_SIZE) {
                return 0;
            }
            return image.pixels[pixel] ? 1 : 0;
        }

        @Override
        public void set(int index, int value) {
            // Only the selected image and section can be written here. Other indexes are ignored,
            // though the entity is still marked changed.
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
        // Construction pads the list to MAX_IMAGES and loading never keeps more. So the list is
        // never empty, image() always finds an entry, and addImage returns early.
        ensureImageCount(MAX_IMAGES);
    }

    @Override
    public String blueprintType() {
        return "monitor_block";
    }

    @Override
    public CompoundTag saveBlueprint(net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        // Link and live signal keys are stripped, so a pasted copy carries only images and editor
        // settings.
        clearRuntimeBlueprintState(tag);
        return tag;
    }

    @Override
    public void loadBlueprint(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        // Works on a copy so the caller's tag keeps its runtime keys.
        CompoundTag copy = tag.copy();
        clearRuntimeBlueprintState(copy);
        loadAdditional(copy, registries);
        // These resets are needed after loading. With the runtime keys gone, loadAdditional reads
        // activeImage as 0, derives activeImages = 1, and keeps any earlier linkedBox.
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
        // With no box, an update is sent only if something was showing, so an idle monitor does
        // not resync clients every tick.
        if (monitor.linkedBox == null && signal == WirelessCircuitNetwork.MonitorSignal.EMPTY) {
            monitor.currentBits = 0;
            monitor.currentCode = 0;
            if (monitor.activeImage != -1 || monitor.activeImages != 0L) {
                monitor.activeImage = -1;
                monitor.activeImages = 0L;
                monitor.activeImageCodes = new int[0];
                monitor.activeSectionCodes = new int[0];
                monitor.markChanged();
            }
            return;
        }

        int oldActive = monitor.activeImage;
        long oldActiveImages = monitor.activeImages;
        int[] oldImageCodes = monitor.activeImageCodes;
        int[] oldSectionCodes = monitor.activeSectionCodes;
        monitor.currentBits = signal.bits();
        monitor.currentCode = signal.code();
        // Bitmask over the first 64 images. Zero bits means nothing is displayed.
        monitor.activeImages = signal.bits() > 0 ? monitor.findImagesForCodes(signal.codes()) : 0L;
        monitor.activeImageCodes = signal.codes();
        monitor.activeSectionCodes = signal.sectionCodes();
        monitor.activeImage = monitor.firstActiveImage();
        // Clients are updated only when the displayed set or its codes differ from the last tick.
        if (oldActive != monitor.activeImage
                || oldActiveImages != monitor.activeImages
                || !java.util.Arrays.equals(oldImageCodes, monitor.activeImageCodes)
                || !java.util.Arrays.equals(oldSectionCodes, monitor.activeSectionCodes)) {
            monitor.markChanged();
        }
    }

    public void setPixel(int index, boolean value) {
        if (index < 0 || index >= IMAGE_SIZE) {
            return;
        }
        MonitorImage image = image(selectedImage);
        if (sectionCopyEnabled) {
            // Mirror the pixel into the same local position of every 4x4 section.
            int x = index % 16;
            // For example, index 37 (x 5, y 2) writes local (1, 2) in all 16 sections: 33, 37, 41,
            // 45, 97, 101 and so on.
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
        markChanged();
    }

    public void toggleSectionCopy() {
        sectionCopyEnabled = !sectionCopyEnabled;
        markChanged();
    }

    public void setSelectedImage(int image) {
        ensureImageCount(MAX_IMAGES);
        selectedImage = clampImage(image);
        markChanged();
    }

    public void addImage() {
        ensureImageCount(MAX_IMAGES);
        if (images.size() >= MAX_IMAGES) {
            return;
        }
        images.add(new MonitorImage());
        selectedImage = images.size() - 1;
        markChanged();
    }

    public void changeSelectedCode(int delta) {
        MonitorImage image = image(selectedImage);
        // Clamped to 0..65535. The bit toggles below only touch bits 0..7.
        image.code = Math.max(0, Math.min(65535, image.code + delta));
        markChanged();
    }

    public void toggleSelectedCodeBit(int bit) {
        if (bit < 0 || bit >= CODE_BITS) {
            return;
        }
        MonitorImage image = image(selectedImage);
        image.code ^= 1 << bit;
        markChanged();
    }

    public void setSelectedSection(int section) {
        selectedSection = clampSection(section);
        markChanged();
    }

    public void changeSelectedSectionCode(int delta) {
        MonitorImage image = image(selectedImage);
        // Kept in 0..31, the range of the 5 bits toggled below.
        image.sectionCodes[selectedSection] = Math.max(0, Math.min(31, image.sectionCodes[selectedSection] + delta));
        markChanged();
    }

    public void toggleSelectedSectionCodeBit(int bit) {
        if (bit < 0 || bit >= SECTION_CODE_BITS) {
            return;
        }
        MonitorImage image = image(selectedImage);
        image.sectionCodes[selectedSection] ^= 1 << bit;
        markChanged();
    }

    public int getActivePixel(int index) {
        // A pixel is lit if any active image has it set in a section that is currently visible.
        if (activeImages == 0L || index < 0 || index >= IMAGE_SIZE) {
            return 0;
        }
        // Capped at 64 because activeImages is a long, one bit per image.
        for (int image = 0; image < images.size() && image < 64; image++) {
            if ((activeImages & (1L << image)) != 0L
                    && sectionVisible(image, image(image), index)
                    && image(image).pixels[index]) {
                return 1;
            }
        }
        return 0;
    }

    public boolean isActivePixelCandidate(int index) {
        // Without section codes every pixel may show.
        if (activeSectionCodes.length == 0) {
            return true;
        }
        for (int image = 0; image < images.size() && image < 64; image++) {
            if ((activeImages & (1L << image)) != 0L && sectionVisible(image, image(image), index)) {
                return true;
            }
        }
        return false;
    }

    private boolean sectionVisible(int imageIndex, MonitorImage image, int pixel) {
        if (activeSectionCodes.length == 0) {
            return true;
        }
        int sectionCode = image.sectionCodes[sectionForPixel(pixel)];
        // When the lengths are equal the arrays form pairs, so image code i must match together
        // with section code i. Otherwise any listed section code matches, whatever the image code.
        if (activeImageCodes.length == activeSectionCodes.length) {
            for (int i = 0; i < activeImageCodes.length; i++) {
                if (image.code == activeImageCodes[i] && sectionCode == activeSectionCodes[i]) {
                    return true;
                }
            }
            return false;
        }
        for (int activeCode : activeSectionCodes) {
            if (sectionCode == activeCode) {
                return true;
            }
        }
        return false;
    }

    private void refreshLinkedBox(Level level, BlockPos pos) {
        // The existing link is kept while that block is still a circuit box. Otherwise the first
        // adjacent box in Direction.values() order is taken.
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

    private int findImageForCode(int code) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).code == code) {
                return i;
            }
        }
        return 0;
    }

    private long findImagesForCodes(int[] codes) {
        long mask = 0L;
        for (int code : codes) {
            for (int i = 0; i < images.size() && i < 64; i++) {
                if (images.get(i).code == code) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    private int firstActiveImage() {
        if (activeImages == 0L) {
            return -1;
        }
        // Takes the lowest set bit, so mask 0b1100 gives image 2. The min keeps the result a valid
        // index.
        return Math.min(images.size() - 1, Long.numberOfTrailingZeros(activeImages));
    }

    private int clampImage(int image) {
        return Math.max(0, Math.min(images.size() - 1, image));
    }

    private static int clampSection(int section) {
        return Math.max(0, Math.min(SECTION_COUNT - 1, section));
    }

    private static int sectionForPixel(int pixel) {
        int x = pixel % 16;
        int y = pixel / 16;
        // For example, pixel 200 (x 8, y 12) lies in section 3 * 4 + 2 = 14.
        return (y / 4) * 4 + x / 4;
    }

    private MonitorImage image(int index) {
        return images.get(Math.max(0, Math.min(images.size() - 1, index)));
    }

    private void markChanged() {
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            // Flag 3 also sends the block to clients, which then receive the update packet with
            // the new state.
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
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
            // Stored as 0/1 ints, one per pixel.
            int[] pixels = new int[IMAGE_SIZE];
            for (int i = 0; i < pixels.length; i++) {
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
    protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        images.clear();
        ListTag list = tag.getList("images", net.minecraft.nbt.Tag.TAG_COMPOUND);
        // Entries past MAX_IMAGES are dropped. Short or missing sectionCodes and pixels arrays
        // leave the defaults for the rest.
        for (int i = 0; i < list.size() && i < MAX_IMAGES; i++) {
            CompoundTag imageTag = list.getCompound(i);
            MonitorImage image = new MonitorImage();
            image.code = Math.max(0, Math.min(65535, imageTag.getInt("code")));
            int[] sectionCodes = imageTag.getIntArray("sectionCodes");
            System.arraycopy(sectionCodes, 0, image.sectionCodes, 0, Math.min(sectionCodes.length, image.sectionCodes.length));
            int[] pixels = imageTag.getIntArray("pixels");
            for (int pixel = 0; pixel < Math.min(pixels.length, IMAGE_SIZE); pixel++) {
                image.pixels[pixel] = pixels[pixel] != 0;
            }
            images.add(image);
        }
        if (images.isEmpty()) {
            images.add(new MonitorImage());
        }
        ensureImageCount(MAX_IMAGES);
        selectedImage = clampImage(tag.getInt("selectedImage"));
        activeImage = tag.getInt("activeImage");
        // Tags without activeImages get a one-bit mask from activeImage: 3 gives 0b1000, and -1
        // gives 0.
        activeImages = tag.contains("activeImages") ? tag.getLong("activeImages") : (activeImage >= 0 ? 1L << activeImage : 0L);
        currentCode = tag.getInt("currentCode");
        currentBits = tag.getInt("currentBits");
        selectedSection = clampSection(tag.getInt("selectedSection"));
        sectionCopyEnabled = tag.getBoolean("sectionCopyEnabled");
        activeImageCodes = tag.getIntArray("activeImageCodes");
        activeSectionCodes = tag.getIntArray("activeSectionCodes");
        // An out-of-range active index is treated as none.
        if (activeImage >= images.size()) {
            activeImage = -1;
        }
        if (tag.contains("linkedBox")) {
            linkedBox = BlockPos.of(tag.getLong("linkedBox"));
        }
    }

    private void ensureImageCount(int count) {
        while (images.size() < Math.min(MAX_IMAGES, count)) {
            images.add(new MonitorImage());
        }
    }

    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        // The full state, including every image's pixels, goes to the client.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
