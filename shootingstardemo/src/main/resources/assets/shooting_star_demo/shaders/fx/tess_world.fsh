// Tesseract: the cells in the world. Declares what the effect sets; draws the scene unchanged.
uniform vec4 Pts[16];
uniform vec4 Cubes[64];
uniform vec3 Grid;
uniform vec4 P0;
uniform vec4 P1;
uniform vec4 P2;
uniform vec4 P3;
uniform vec4 P4;

void main() {
    fragColor = scene();
}
