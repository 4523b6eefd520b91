#version 150

// Prepended to every pass (ShaderProgram): the full-screen triangle's texture coordinate, the output, and the inputs
// every pass gets (SpellEffectsRenderer.setupPass).
in vec2 texCoord;
out vec4 fragColor;

uniform sampler2D DiffuseSampler;
uniform sampler2D DepthSampler;
uniform mat4 InvProj;
uniform mat4 InvView;
uniform mat4 ViewProj;
uniform vec2 OutSize;
uniform float GTime;

vec4 scene() {
    return texture(DiffuseSampler, texCoord);
}
