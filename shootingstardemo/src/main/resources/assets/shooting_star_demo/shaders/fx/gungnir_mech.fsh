// Gungnir: the spear's mechanism (ShootingStarSky.publishScene). Declares what the effect sets; draws the scene unchanged.
uniform vec3 CamPos;
uniform vec3 CamFwd;
uniform vec3 CamUp;
uniform vec3 CamRight;
uniform vec3 KeyDir;
uniform vec4 KeyCol;
uniform vec3 FillDir;
uniform vec4 FillCol;
uniform vec4 JupC;
uniform vec4 EarthC;
uniform vec3 RingU;
uniform vec3 RingV;
uniform vec3 RingN;
uniform vec4 N0;
uniform vec4 N1;
uniform vec4 N2;
uniform vec4 N3;
uniform vec4 N4;
uniform vec4 N5;
uniform vec4 N6;

void main() {
    fragColor = scene();
}
