// The Shooting Star: the railgun's muzzle rays (SkyMath.exportGunFrame). Declares what the effect sets; draws the scene unchanged.
uniform vec3 CamPos;
uniform vec3 CamFwd;
uniform vec3 CamUp;
uniform vec3 CamRight;
uniform vec3 KeyDir;
uniform vec3 Muzzle;
uniform vec4 R0;

void main() {
    fragColor = scene();
}
