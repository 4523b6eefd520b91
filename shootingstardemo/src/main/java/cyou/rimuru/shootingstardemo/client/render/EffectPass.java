package cyou.rimuru.shootingstardemo.client.render;

import java.util.function.Consumer;

/**
 * One post-process pass of a spell effect: the fragment shader {@code label} (a {@code shaders/fx/<label>.fsh}) and what
 * sets its uniforms before it draws.
 */
public record MenuButton(String label, Consumer<UniformSetter> onClick) {
}
