package cyou.rimuru.shootingstardemo.client.render;

import net.minecraft.world.phys.Vec3;

/**
 * Receiver of shader uniform writes, so code that fills uniforms can target different shader
 * backends through one interface.
 */
public interface UniformSink {

    void setFloat(String name, float value);

    void setVec2(String name, float x, float y);

    void setVec3(String name, float x, float y, float z);

    void setVec4(String name, float x, float y, float z, float w);

    /** Writes an array of floats. */
    void setFloatArray(String name, float[] values);

    void setSampler(String name, String sampler);

    /**
     * The empty default means a backend that does not override it drops the write.
     */
    default void setIntIfSupported(String name, int value) {
    }

    default void setFloatIfSupported(String name, float value) {
    }

    /**
     * Doubles are narrowed to float.
     */
    default void setVec3(String name, Vec3 value) {
        setVec3(name, (float) value.x, (float) value.y, (float) value.z);
    }
}
