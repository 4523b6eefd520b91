package cyou.rimuru.shootingstardemo.client.render;

import java.util.function.Consumer;

/**
 * One post-process pass of a spell effect: the fragment shader {@code shader} (a {@code shaders/fx/<shader>.fsh}) and what
 * sets its uniforms before it draws.
 */
public record EffectPass(String shader, Consumer<UniformSetter> uniforms) {
}
