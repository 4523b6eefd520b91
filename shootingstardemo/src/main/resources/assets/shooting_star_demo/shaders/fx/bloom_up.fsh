// Bloom pyramid, up: one level (AuxSampler: the level below).
uniform sampler2D AuxSampler;
uniform vec2 TexelSize;
uniform float Radius;

void main() {
    fragColor = scene();
}
