// Stand-in for Blaze3D's GpuBufferSlice: a part of a GPU buffer (the fog uniforms handed to the world renderer); it holds nothing here.
package com.mojang.blaze3d.buffers;

public final class GpuBufferSlice {
}
