// Part of the stand-in host (for Minecraft/NeoForge): lists the classes a mod ships.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds the classes in the classpath entry (directory or jar) a resource was found in, loading each
 * without running its static initialisers.
 */
final class ClassScanner {
    private ClassScanner() {
    }

    static List<Class<?>> classesBeside(URL resource, String resourceName, ClassLoader loader) {
        List<String> names = new ArrayList<>();
        try {
            if (resource.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) resource.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    addIfClass(entry.getName(), names);
                }
            } else {
                Path root = Path.of(resource.toURI());
                for (int i = 0; i < resourceName.split("/").length; i++) {
                    root = root.getParent();
                }
                Path base = root;
                try (Stream<Path> files = Files.walk(base)) {
                    files.forEach(file -> addIfClass(base.relativize(file).toString().replace(java.io.File.separatorChar, '/'), names));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                // Each listed class is loaded, without initialising it, so that its annotations
                // can be read by reflection; FML reads annotations from the class files' bytes
                // without loading the classes.
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException("Listed class " + name + " can't be loaded", exception);
            }
        }
        return classes;
    }

    private static void addIfClass(String path, List<String> names) {
        if (path.endsWith(".class") && !path.endsWith("module-info.class") && !path.endsWith("package-info.class")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }
}
