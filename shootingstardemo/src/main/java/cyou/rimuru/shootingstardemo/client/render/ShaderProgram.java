/*
 * Builds GL programs from a fixed vertex shader and fragment sources loaded from the classpath.
 * readShaderSource puts common.glsl in front and expands one level of #include lines. It adds
 * #line directives so that compile errors point at lines of the .fsh file. compileProgram compiles
 * both stages, links them, deletes the stage objects, and throws IllegalStateException with the GL
 * log on failure.
 */
package cyou.rimuru.shootingstardemo.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class ShaderProgram {
	/**
	 * Vertices (-1,-1), (3,-1) and (-1,3) form one triangle covering the whole clip square.
	 * texCoord maps -1..1 to 0..1, for example (3,-1) gives (2,0), so on-screen values stay within
	 * 0..1.
	 */
	static final String vertexSource = "#version 150\n\n"
		+ "out vec2 texCoord;\n\n"
		+ "void main() {\n"
		+ "    vec2 positions[3] = vec2[](vec2(-1.0, -1.0), vec2(3.0, -1.0), vec2(-1.0, 3.0));\n"
		+ "    vec2 position = positions[gl_VertexID];\n"
		+ "    gl_Position = vec4(position, 0.0, 1.0);\n"
		+ "    texCoord = position * 0.5 + 0.5;\n"
		+ "}\n";

	private static final String shaderDir = "/assets/shooting_star_demo/shaders/fx/";

	final int programId;
	private final Map<String, Integer> uniformCache = new HashMap<>();

	private ShaderProgram(final int programId) {
		this.programId = programId;
	}

	int uniformLocation(final String name) {
		// Locations are cached per program, including -1 for names GL does not find, so repeated
		// lookups cost no GL call. A current context is required.
		return this.uniformCache.computeIfAbsent(name, uniform -> GL20.glGetUniformLocation(this.programId, uniform));
	}

	void delete() {
		GL20.glDeleteProgram(this.programId);
	}

	static String readShaderSource(final String name) throws IOException {
		return readResource("common.glsl") + "\n#line 1 1\n" + expandIncludes(readResource(name + ".fsh"));
	}

	private static String expandIncludes(final String source) throws IOException {
		final StringBuilder builder = new StringBuilder();
		// Limit -1 keeps trailing empty lines so that line indices match the file.
		final String[] lines = source.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			final String trimmed = lines[i].trim();
			// `#include "` is 10 characters, and length above 11 requires a non-empty name. After
			// line index i, the next line is numbered i+2. Included text is not itself expanded.
			if (trimmed.startsWith("#include \"") && trimmed.endsWith("\"") && trimmed.length() > 11) {
				builder.append(readResource(trimmed.substring(10, trimmed.length() - 1))).append("\n#line ").append(i + 2).append(" 1\n");
			} else {
				builder.append(lines[i]).append('\n');
			}
		}
		return builder.toString();
	}

	private static String readResource(final String path) throws IOException {
		try (InputStream stream = ShaderProgram.class.getResourceAsStream(shaderDir + path)) {
			if (stream == null) throw new IOException("missing shader " + path);
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static ShaderProgram compileProgram(final String name, final String fragmentSource) {
		final int vertexShader = compileShader(GL20.GL_VERTEX_SHADER, vertexSource, name + ".vsh");
		final int fragmentShader;
		try {
			fragmentShader = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource, name + ".fsh");
		} catch (IllegalStateException error) {
			GL20.glDeleteShader(vertexShader);
			throw error;
		}

		final int program = GL20.glCreateProgram();
		GL20.glAttachShader(program, vertexShader);
		GL20.glAttachShader(program, fragmentShader);
		// The fragColor output is bound to colour 0, which must be done before linking.
		GL30.glBindFragDataLocation(program, 0, "fragColor");
		GL20.glLinkProgram(program);

		final int linkStatus = GL20.glGetProgrami(program, GL20.GL_LINK_STATUS);
		// The log is read before cleanup. Shaders are detached and deleted whatever the result,
		// since a linked program no longer needs them.
		final String infoLog = GL20.glGetProgramInfoLog(program, 32 * 1024);
		GL20.glDetachShader(program, vertexShader);
		GL20.glDetachShader(program, fragmentShader);
		GL20.glDeleteShader(vertexShader);
		GL20.glDeleteShader(fragmentShader);

		if (linkStatus == GL20.GL_FALSE) {
			GL20.glDeleteProgram(program);
			throw new IllegalStateException(name + " link failed: " + infoLog);
		}
		return new ShaderProgram(program);
	}

	private static int compileShader(final int shaderType, final String source, final String name) {
		final int shader = GL20.glCreateShader(shaderType);
		GL20.glShaderSource(shader, source);
		GL20.glCompileShader(shader);
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL20.GL_FALSE) {
			final String infoLog = GL20.glGetShaderInfoLog(shader, 32 * 1024);
			GL20.glDeleteShader(shader);
			throw new IllegalStateException(name + " compile failed: " + infoLog);
		}
		return shader;
	}
}
