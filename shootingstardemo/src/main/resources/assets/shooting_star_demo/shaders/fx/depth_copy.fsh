// Copies the main target's depth into the snapshot's.
void main() {
    gl_FragDepth = texture(DepthSampler, texCoord).r;
    fragColor = vec4(0.0);
}
