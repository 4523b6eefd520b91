// The rewind: the stored frame (DiffuseSampler) over the main target. R0 = (time, mix, seconds back, 0).
uniform vec4 R0;

void main() {
    fragColor = scene();
}
