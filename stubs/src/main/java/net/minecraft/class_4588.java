// Stand-in for Minecraft's vertex consumer (intermediary class_4588): the vertex calls this mod makes and implements; the host's recorder keeps the vertices (position after the pose, colour), not rasterised.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

public interface class_4588 {
    /** Starts a vertex at (x, y, z) transformed by {@code pose}. */
    class_4588 method_22918(Matrix4fc pose, float x, float y, float z);

    /** Starts a vertex at (x, y, z). */
    class_4588 method_22912(float x, float y, float z);

    /** Starts a GUI vertex at (x, y) transformed by the 2D {@code pose}. */
    default class_4588 method_70815(Matrix3x2fc pose, float x, float y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        return method_22912(at.x, at.y, 0.0F);
    }

    /** The vertex's colour, ARGB. */
    class_4588 method_39415(int argb);

    /** The vertex's colour from components. */
    class_4588 method_1336(int r, int g, int b, int a);

    /** The vertex's texture coordinates. */
    class_4588 method_22913(float u, float v);

    /** The vertex's overlay coordinates. */
    class_4588 method_60796(int u, int v);

    /** The vertex's light coordinates. */
    class_4588 method_22921(int u, int v);

    /** The vertex's normal. */
    class_4588 method_22914(float x, float y, float z);

    /** The vertex's line width or depth bias. */
    class_4588 method_75298(float depth);

    /** Host side: records each vertex's position and colour. */
    final class Recorder implements class_4588 {
        /** One vertex: where it went and its colour. */
        public record Vertex(Vector3f position, int color) {
        }

        private final List<Vertex> vertices = new ArrayList<>();

        @Override
        public class_4588 method_22918(Matrix4fc pose, float x, float y, float z) {
            vertices.add(new Vertex(pose.transformPosition(x, y, z, new Vector3f()), 0xFFFFFFFF));
            return this;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            vertices.add(new Vertex(new Vector3f(x, y, z), 0xFFFFFFFF));
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            vertices.add(new Vertex(vertices.removeLast().position(), argb));
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            return method_39415(a << 24 | r << 16 | g << 8 | b);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public class_4588 method_75298(float depth) {
            return this;
        }

        /** The vertices recorded. */
        public List<Vertex> vertices() {
            return List.copyOf(vertices);
        }
    }
}
