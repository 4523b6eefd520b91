// Tesseract: the engine in the sky. Declares what the effect sets; draws the scene unchanged.
uniform sampler2D MilkyTop;
uniform vec4 S0;
uniform vec4 MouthC;
uniform vec4 EngC;
uniform vec3 EngX;
uniform vec3 EngY;
uniform vec3 EngZ;
uniform vec3 KeyDir;
uniform vec3 KeyCol;
uniform vec4 Eng[48];

void main() {
    fragColor = scene();
}
