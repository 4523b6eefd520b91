// Tesseract: the space scene. Declares what the effect sets; draws the scene unchanged.
uniform sampler2D EarthDay;
uniform sampler2D EarthAux;
uniform sampler2D MoonColor;
uniform sampler2D MilkyWay;
uniform sampler2D MilkyTop;
uniform sampler2D Planets;
uniform sampler2D Rings;

void main() {
    fragColor = scene();
}
