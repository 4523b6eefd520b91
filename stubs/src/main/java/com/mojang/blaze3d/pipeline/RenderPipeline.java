// Stand-in for Blaze3D's render pipeline: a pipeline known by its location; the stand-in records drawing, it does not rasterise.
package com.mojang.blaze3d.pipeline;

import net.minecraft.class_2960;

public class RenderPipeline {
    private final class_2960 location;

    public RenderPipeline(class_2960 location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
