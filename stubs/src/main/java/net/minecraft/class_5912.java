// Stand-in for Minecraft's resource factory (intermediary class_5912): opens a resource by id; only the members this mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public interface class_5912 {
    InputStream open(class_2960 id) throws IOException;
}
