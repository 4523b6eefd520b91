// Stand-in for Minecraft's resource manager (intermediary class_3300): the assets of every namespace on the classpath (folders and jars); only the members this mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Looks up assets through the class loader, then lists them by walking each classpath root named
 * assets, as a folder tree or as jar entries, keeping only ids the predicate accepts. When two
 * roots hold the same id, the first root listed wins here, whereas in Minecraft a higher resource
 * pack overrides the same file in a lower one.
 */
public class class_3300 implements class_5912 {
    /** The file {@code assets/<namespace>/<path>} of the id. */
    @Override
    public java.io.InputStream open(class_2960 id) throws IOException {
        String file = "assets/" + id.method_12836() + "/" + id.method_12832();
        java.io.InputStream in = class_3300.class.getClassLoader().getResourceAsStream(file);
        if (in == null) throw new java.io.FileNotFoundException(file);
        return in;
    }

    /** Every file under {@code assets/<namespace>/<startingPath>/}, sub-folders included, whose id passes the predicate, by id. */
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, class_3298> found = new TreeMap<>(Comparator.comparing(class_2960::toString));
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("assets");
            for (URL root : Collections.list(roots)) {
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path namespace : namespaces.toList()) {
                            Path base = namespace.resolve(startingPath);
                            if (!Files.isDirectory(base)) continue;
                            try (Stream<Path> files = Files.walk(base)) {
                                for (Path file : files.filter(Files::isRegularFile).toList()) {
                                    String path = startingPath + "/" + base.relativize(file).toString().replace('\\', '/');
                                    add(found, namespace.getFileName().toString(), path, file.toUri().toURL(), allowedPathPredicate);
                                }
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    URLConnection connection = root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            String[] parts = entry.getName().split("/", 3);
                            if (entry.isDirectory() || parts.length < 3 || !parts[0].equals("assets") || !parts[2].startsWith(startingPath + "/")) continue;
                            add(found, parts[1], parts[2], URI.create("jar:" + root.getPath().replaceFirst("!/.*$", "") + "!/" + entry.getName()).toURL(), allowedPathPredicate);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void add(Map<class_2960, class_3298> found, String namespace, String path, URL url, Predicate<class_2960> allowed) {
        class_2960 id = class_2960.method_60655(namespace, path);
        if (allowed.test(id)) found.putIfAbsent(id, new class_3298(url));
    }
}
