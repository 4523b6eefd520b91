// Bloom pyramid, down: one level (AuxSampler: the scene).
uniform sampler2D AuxSampler;
uniform vec2 TexelSize;
uniform float Prefilter;
uniform float Synthetic;
uniform float MaskAlpha;

void main() {
    fragColor = scene();
}
