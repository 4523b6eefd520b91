// The last pass: the effects' result into the main target, with the frame's screen flash.
uniform sampler2D AuxSampler;
uniform sampler2D SceneSampler;
uniform sampler2D SceneLowSampler;
uniform sampler2D ExposureSampler;
uniform sampler2D HoldSampler;
uniform float AutoExposure;
uniform float Upscaled;
uniform vec4 Grade;
uniform float Bloom;
uniform vec4 Impact;
uniform float Shake;
uniform float Aberration;
uniform float Desaturate;
uniform float ZoomBlur;
uniform vec4 Flash;
uniform vec4 Vignette;

void main() {
    vec4 color = scene();
    fragColor = vec4(mix(color.rgb, Flash.rgb, clamp(Flash.a, 0.0, 1.0)), 1.0);
}
