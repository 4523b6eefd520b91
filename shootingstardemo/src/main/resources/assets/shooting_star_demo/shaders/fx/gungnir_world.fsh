// Gungnir: the strike in the world. Declares what the effect sets; draws the scene unchanged.
uniform vec3 Target;
uniform vec4 P0;
uniform vec4 P1;
uniform vec4 P2;
uniform vec4 P3;
uniform vec4 P4;
uniform vec4 P5;

void main() {
    fragColor = scene();
}
