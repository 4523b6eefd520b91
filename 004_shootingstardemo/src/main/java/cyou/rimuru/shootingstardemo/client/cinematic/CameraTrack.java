package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3532;

/**
 * A cutscene timeline: keyframes with timing and easing, plus title, fades, priority and hold state.
 *
 * <p>Keyframes are posed relative to the track's {@link CameraAnchor}.</p>
 */
public final class CameraTrack {

    /**
     * Fade lengths in timeline ticks. The fade-out is also added past the last keyframe to form
     * endTick.
     */
    static final int FADE_IN_TICKS = 6;
    static final int FADE_OUT_TICKS = 14;

    int fadeIn = FADE_IN_TICKS;
    final CameraAnchor origin;
    final List<CameraKeyframe2> keyframes;
    final String title;
    final String subtitle;
    final int color;
    final int startTick;
    final int endTick;
    int priority = 1;
    boolean skippable = false;
    /** Per-cutscene playback speed */
    float speed = 1.0f;
    float elapsed;

    /** Set by the cutscene key: the track then winds down quickly */
    boolean holding;
    int holdTick;
    int ticks;

    /** Optional custom pose transform, used instead of the wall clipping */
    CameraTransition transition;

    public CameraTrack(CameraAnchor origin, String title, String subtitle, int color, int startTick,
                       List<CameraKeyframe2> keyframes) {
        this.origin = origin;
        this.title = title;
        this.subtitle = subtitle;
        this.color = color;
        this.startTick = startTick;
        this.keyframes = keyframes;
        // Needs at least one keyframe, since an empty list throws here. The list is stored as
        // given, and keyframes are expected in start order.
        this.endTick = keyframes.get(keyframes.size() - 1).endTime() + FADE_OUT_TICKS;
    }

    /** Returns a copy of this track with extra keyframes appended */
    public CameraTrack extended(List<CameraKeyframe2> extra) {
        // Builds a new list, so this track's keyframes are left untouched. Playback state
        // (elapsed, ticks, holding) isn't copied, so the copy starts from zero.
        List<CameraKeyframe2> extended = new ArrayList<>(keyframes);
        extended.addAll(extra);
        CameraTrack track = new CameraTrack(origin, title, subtitle, color, startTick, extended);
        track.priority = priority;
        track.fadeIn = fadeIn;
        track.skippable = skippable;
        track.speed = speed;
        track.transition = transition;
        return track;
    }

    public CameraTrack setTransition(CameraTransition transition) {
        this.transition = transition;
        return this;
    }

    /** Instant pose instead of a fade */
    public CameraTrack withoutFadeIn() {
        this.fadeIn = 0;
        return this;
    }

    /** End tick of the last keyframe */
    public int getDuration() {
        return keyframes.get(keyframes.size() - 1).endTime();
    }

    /** Plays without bars or title, showing only the skip prompt */
    public CameraTrack setSkippable() {
        this.skippable = true;
        return this;
    }

    /** Higher priority may preempt a lower-priority track already in flight */
    public CameraTrack setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Timeline speed multiplier */
    public CameraTrack setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    // ======================== timeline ========================

    void tick() {
        ticks++;
        // elapsed advances by speed while ticks counts real ticks. The hold wind-down uses ticks,
        // so it takes the same time at any speed.
        elapsed += speed;
    }

    /** Timeline time in ticks relative to the start tick */
    float elapsedAt(float partialTick) {
        // For example, elapsed 30, speed 2, partialTick 0.5 and startTick 10 give 21.
        return elapsed + partialTick * speed - startTick;
    }

    /** True once the elapsed time has reached the start tick */
    boolean isStarted() {
        return elapsed >= startTick;
    }

    /**
     * A held track ends once more than 14 real ticks have passed since the hold. Its weight
     * already reaches zero 8 ticks in.
     */
    boolean isOver() {
        // Holding has its own quick exit
        return elapsedAt(0f) > endTick || (holding && ticks - holdTick > 14);
    }

    /** 0 → 1 → 0 envelope: fade in, hold, fade out */
    float weightAt(float partialTick) {
        float t = elapsedAt(partialTick);
        if (t < 0) return 0;
        float in = fadeIn <= 0 ? 1 : smoothstep(t / fadeIn);
        // Falls from 1 to 0 over the last FADE_OUT_TICKS before endTick. With endTick 114, t = 100
        // gives 1 and t = 114 gives 0.
        float out = 1 - smoothstep((t - (endTick - CameraTrack.FADE_OUT_TICKS)) / CameraTrack.FADE_OUT_TICKS);
        if (holding) {
            // Quick wind-down from wherever the camera was
            float hold = smoothstep((ticks + partialTick - holdTick) / 8f);
            out = Math.min(out, 1 - hold);
        }
        return Math.max(0, Math.min(in, out));
    }

    int keyframeIndexAt(float time) {
        int i = 0;
        for (int k = 0; k < keyframes.size(); k++) {
            // Keeps the last keyframe whose start is at or before time. Times before the first
            // keyframe still map to index 0.
            if (time >= keyframes.get(k).startTime()) i = k;
        }
        return i;
    }

    CameraKeyframe poseAt(float partialTick) {
        float t = elapsedAt(partialTick);
        int i = keyframeIndexAt(t);
        CameraKeyframe2 key = keyframes.get(i);
        CameraKeyframe pose = keyframePose(key, t, partialTick);
        // Entering a shot blends from the old shot instead of hard-cutting
        if (i > 0 && key.blendTicks() > 0 && t - key.startTime() < key.blendTicks()) {
            CameraKeyframe2 previous = keyframes.get(i - 1);
            pose = keyframePose(previous, previous.endTime(), partialTick).blend(pose,
                    smoothstep((t - key.startTime()) / (float) key.blendTicks()));
        }
        return pose;
    }

    private CameraKeyframe keyframePose(CameraKeyframe2 key, float t, float partialTick) {
        // Math.max(1, ...) avoids dividing by zero for zero-length keyframes. The local progress
        // is clamped to 0..1 before easing.
        float local = class_3532.method_15363(
                (t - key.startTime()) / Math.max(1f, key.endTime() - key.startTime()), 0f, 1f);
        return key.target().pose(origin, partialTick, easeInOutCubic(local));
    }

    // ===== easings =======================================================================

    static float smoothstep(float x) {
        x = class_3532.method_15363(x, 0f, 1f);
        // For example, 0.25 gives 0.15625, 0.5 gives 0.5, and 1 gives 1.
        return x * x * (3f - 2f * x);
    }

    static float easeInOutCubic(float x) {
        // For example, 0.25 gives 0.0625 and 0.75 gives 0.9375. Both halves meet at 0.5 with value
        // 0.5.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
    }
}
