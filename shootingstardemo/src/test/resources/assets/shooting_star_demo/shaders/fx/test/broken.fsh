// A pass that does not compile (SpellEffectsRendererTest): it reads a variable nobody declares.
void main() {
    fragColor = undeclaredColor;
}
