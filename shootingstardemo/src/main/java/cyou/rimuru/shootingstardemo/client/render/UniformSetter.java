/*
 * Sets named shader uniforms. Implementers must supply the float, vector, array and string forms.
 * setUniformVec3 turns the three double fields of a class_243 (field_1352, field_1351, field_1350,
 * in that order) into floats and hands them to setUniform3f.
 */
package cyou.rimuru.shootingstardemo.client.render;

import net.minecraft.class_243;

public interface UniformSetter {

    void setUniform1f(String name, float value);

    void setUniform2f(String name, float v0, float v1);

    void setUniform3f(String name, float v0, float v1, float v2);

    void setUniform4f(String name, float v0, float v1, float v2, float v3);

    void setUniformArray(String name, float[] values);

    void setUniformString(String name, String value);

    default void setUniformInt(String name, int value) {
    }

    default void setUniformFloat(String name, float value) {
    }

    default void setUniformVec3(String name, class_243 value) {
        setUniform3f(name, (float) value.field_1352, (float) value.field_1351, (float) value.field_1350);
    }
}
