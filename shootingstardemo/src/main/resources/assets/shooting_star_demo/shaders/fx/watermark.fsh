// The frame mark over its box: DiffuseSampler is the scene behind the box, AuxSampler the mark, blended by Strength.
uniform sampler2D AuxSampler;
uniform vec4 Box;
uniform float Strength;

void main() {
    vec4 mark = texture(AuxSampler, vec2(texCoord.x, 1.0 - texCoord.y));
    fragColor = vec4(mix(scene().rgb, mark.rgb, mark.a * Strength), 1.0);
}
