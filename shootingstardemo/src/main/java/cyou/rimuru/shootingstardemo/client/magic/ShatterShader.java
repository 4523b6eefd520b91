package cyou.rimuru.shootingstardemo.client.magic;

/** Whether the shatter's shards can be drawn from the mirror texture: the last copy of the screen into it succeeded. */
final class ShatterShader {
    /** The result of the last {@link MirrorTexture#captureToMirror()}. */
    static boolean available;

    private ShatterShader() {
    }

    static boolean isAvailable() {
        return available;
    }
}
