// The Shooting Star: the space scene (SkyMath.exportFrame). Declares what the effect sets; draws the scene unchanged.
uniform sampler2D EarthDay;
uniform sampler2D EarthAux;
uniform sampler2D MoonColor;
uniform sampler2D MilkyWay;
uniform sampler2D MilkyTop;
uniform sampler2D Planets;
uniform sampler2D Rings;
uniform vec3 CamFwd;
uniform vec3 CamUp;
uniform vec3 CamRight;
uniform vec3 EarthRel;
uniform vec3 MoonRel;
uniform vec3 SiteRel;
uniform vec3 ThreadRel;
uniform vec3 EarthX;
uniform vec3 EarthY;
uniform vec3 EarthZ;
uniform vec3 SunDir;
uniform vec3 SunRelS;
uniform vec3 Ecliptic;
uniform vec3 SaturnPole;
uniform vec3 CentreRel;
uniform vec3 SunRelG;
uniform vec3 GalaxyN;
uniform vec3 ToCentre;
uniform vec3 GunRel;
uniform vec4 Planet[8];
uniform vec4 S0;
uniform vec4 S1;
uniform vec4 S2;
uniform vec4 S3;
uniform vec4 S4;
uniform vec4 S5;

void main() {
    fragColor = scene();
}
