#version 150

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// The vertex colour packs the quad's type and parameters, its alpha in the last byte (blue):
// the plainest form draws the texture (the noise, or the mirror for the shards) at that alpha.
void main() {
    fragColor = vec4(texture(Sampler0, texCoord0).rgb, vertexColor.b);
}
