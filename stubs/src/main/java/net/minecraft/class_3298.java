// Stand-in for Minecraft's resource (intermediary class_3298): one file of the assets, by its location on the classpath.
package net.minecraft;

import java.net.URL;

public class class_3298 {
    private final URL url;

    /** Host side: the resource at {@code url}. */
    public class_3298(URL url) {
        this.url = url;
    }

    /** Host side: where the file is. */
    public URL url() {
        return url;
    }
}
