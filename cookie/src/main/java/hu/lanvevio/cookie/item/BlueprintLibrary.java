/*
 * Stores blueprint tags as compressed NBT files in a folder resolved against the process working
 * directory. save names each file from the current local time and the sanitized blueprint type.
 * listNames returns the stored file names, newest first. load reads one file back by name and
 * throws when the name resolves outside the folder or to anything but a regular file.
 */
package hu.lanvevio.cookie.item;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public final class BlueprintLibrary {
    public static final String FOLDER_NAME = "bobo_blueprints";
    /**
     * Has second precision, so two saves of the same type within one second share a base name and
     * depend on the suffix loop in save.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private BlueprintLibrary() {
    }

    public static Path folder() {
        return Path.of(FOLDER_NAME).toAbsolutePath();
    }

    public static Path save(CompoundTag root) throws IOException {
        Files.createDirectories(folder());
        String type = root.getString(BlueprintItem.TAG_TYPE);
        String baseName = FILE_TIME.format(LocalDateTime.now()) + "_" + sanitize(type);
        Path path = folder().resolve(baseName + ".dat");
        // The first clash gets _2, then _3 and so on, until an unused name is found.
        int suffix = 2;
        while (Files.exists(path)) {
            path = folder().resolve(baseName + "_" + suffix + ".dat");
            suffix++;
        }
        NbtIo.writeCompressed(root, path);
        return path;
    }

    public static List<String> listNames() throws IOException {
        Files.createDirectories(folder());
        try (Stream<Path> stream = Files.list(folder())) {
            return stream
                    .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".dat"))
                    .sorted(Comparator.comparingLong(BlueprintLibrary::modifiedTime).reversed())
                    .map(path -> path.getFileName().toString())
                    .toList();
        }
    }

    public static CompoundTag load(String fileName) throws IOException {
        // getFileName keeps only the last path element, so a name like "sub/x.dat" looks up
        // "x.dat" directly in the folder.
        String safeName = Path.of(fileName).getFileName().toString();
        Path path = folder().resolve(safeName).normalize();
        if (!path.startsWith(folder()) || !Files.isRegularFile(path)) throw new IOException("Invalid blueprint path");
        // unlimitedHeap sets no size limit on the read.
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    private static long modifiedTime(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            // A file whose time cannot be read sorts as the oldest in listNames.
            return 0L;
        }
    }

    private static String sanitize(String text) {
        // Each run of other characters becomes one underscore; for example, "Fluid Tank!" becomes
        // "fluid_tank_". A blank result becomes "blueprint", and anything longer than 40
        // characters is cut to 40.
        String clean = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_");
        if (clean.isBlank()) return "blueprint";
        return clean.length() > 40 ? clean.substring(0, 40) : clean;
    }
}
