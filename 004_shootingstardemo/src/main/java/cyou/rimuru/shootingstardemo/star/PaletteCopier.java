/*
 * Holds one static helper that copies a paletted container by serializing the source into a Netty
 * buffer and reading that data into a newly built container. The class has no instances, and the
 * buffer is released in every case.
 */
package cyou.rimuru.shootingstardemo.star;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2841;

/**
 * Deep-copies a block-state paletted container by writing it to a buffer and reading it back.
 */
public final class PaletteCopier {
    private PaletteCopier() {}

    public static class_2841<class_2680> copyPalette(class_2841<class_2680> source) {
        // The value from method_12327 only sets the buffer's initial capacity, since a Netty
        // buffer grows when a write needs more room.
        var buf = new class_2540(Unpooled.buffer(source.method_12327()));
        try {
            source.method_12325(buf);
            var fresh = new class_2841<class_2680>(class_2248.field_10651, class_2246.field_10124.method_9564(),
                class_2841.class_6563.field_34569);
            fresh.method_12326(buf);
            return fresh;
        } finally {
            // Releasing in finally frees the buffer even when the write or the read throws.
            buf.release();
        }
    }

}
