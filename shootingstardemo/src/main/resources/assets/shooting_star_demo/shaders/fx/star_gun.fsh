// The Shooting Star: the railgun in orbit (SkyMath.exportOrbitFrame). Declares what the effect sets; draws the scene unchanged.
uniform sampler2D MilkyTop;
uniform vec3 CamPos;
uniform vec3 CamFwd;
uniform vec3 CamUp;
uniform vec3 CamRight;
uniform vec3 GunX;
uniform vec3 GunY;
uniform vec3 GunZ;
uniform vec3 CentreRel;
uniform vec3 SunRelG;
uniform vec3 GalaxyN;
uniform vec3 ToCentre;
uniform vec4 S0;
uniform vec4 S1;

void main() {
    fragColor = scene();
}
