package cyou.rimuru.shootingstardemo.client.cinematic;

/**
 * Applied once per client frame to the pose produced by a track's segments.
 */
public interface PoseModifier {
    /**
     * @param base     the pose produced by the track segments (world space)
     * @param spellAge age in ticks including partial tick
     * @return the adjusted pose
     */
    CameraPose modify(CinematicTrack track, CameraPose base, float spellAge, float partialTick);
}
