// Seven Stars: the stars and craters in the world. Declares what the effect sets; draws the scene unchanged.
uniform vec4 Pts[16];
uniform vec3 Target;
uniform vec4 P0;
uniform vec4 P1;
uniform vec4 P2;
uniform vec4 P3;

void main() {
    fragColor = scene();
}
