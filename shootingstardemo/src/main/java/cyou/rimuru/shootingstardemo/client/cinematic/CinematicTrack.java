/*
 * Holds one cutscene's camera timeline: pose segments keyed by spell age, plus the fade, priority
 * and skip state that CinematicController advances and reads. timeAt measures age as progress
 * minus castThreshold, so age is negative during the cast phase, and progress grows by speed each
 * tick. The setters change the same instance and return it, while appendSegments returns a new
 * track.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3532;

public final class CinematicTrack {
    final PoseSource subject;
    final String title;
    final String subtitle;
    final int accentColor;
    final int castThreshold;
    final int endTick;
    final List<PoseSegment> segments;
    int priority = 1;
    int fadeInTicks = DEFAULT_FADE_IN_TICKS;
    boolean skippable;
    float speed = 1;

    /**
     * ticks counts real ticks and drives the skip timing; progress is scaled by speed and drives
     * the timeline.
     */
    int ticks;
    float progress;
    boolean skipRequested;
    int skipTick;

    PoseModifier poseModifier;

    static final int DEFAULT_FADE_IN_TICKS = 6;
    static final int FADE_OUT_TICKS = 14;

    public CinematicTrack(PoseSource subject, String title, String subtitle, int accentColor, int castThreshold,
                          List<PoseSegment> segments) {
        this.subject = subject;
        this.title = title;
        this.subtitle = subtitle;
        this.accentColor = accentColor;
        this.castThreshold = castThreshold;
        this.segments = segments;
        // segments must be non-empty, and the last one must end latest, because getLast sets
        // endTick.
        this.endTick = segments.getLast().end() + FADE_OUT_TICKS;
    }

    /**
     * Returns a copy with {@code extra} segments appended after the existing ones. The copy keeps
     * this track's priority, fade-in, skippability, speed and pose modifier.
     */
    public CinematicTrack appendSegments(List<PoseSegment> extra) {
        List<PoseSegment> merged = new ArrayList<>(segments);
        merged.addAll(extra);
        // The copy starts fresh, with zero ticks and progress and no skip.
        CinematicTrack track = new CinematicTrack(subject, title, subtitle, accentColor, castThreshold, merged);
        track.priority = priority;
        track.fadeInTicks = fadeInTicks;
        track.skippable = skippable;
        track.speed = speed;
        track.poseModifier = poseModifier;
        return track;
    }

    public CinematicTrack setPoseModifier(PoseModifier poseModifier) {
        this.poseModifier = poseModifier;
        return this;
    }

    /** Snaps the view to this track at full blend instead of ramping in over a few ticks. */
    public CinematicTrack withoutFadeIn() {
        this.fadeInTicks = 0;
        return this;
    }

    public int getEndTick() {
        // This is the bare end of the last segment, 14 less than the endTick field, which includes
        // the fade-out.
        return segments.getLast().end();
    }

    public CinematicTrack makeSkippable() {
        this.skippable = true;
        return this;
    }

    public CinematicTrack setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public CinematicTrack setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    void advance() {
        this.ticks++;
        this.progress += speed;
    }

    float timeAt(float partialTick) {
        // With castThreshold 20, progress 22, speed 1 and partialTick 0.5, the age is 2.5.
        return this.progress + partialTick * speed - castThreshold;
    }

    boolean isCastComplete() {
        return progress >= castThreshold;
    }

    boolean isFinished() {
        // A track finishes once its age passes endTick, or 15 real ticks after a skip, by which
        // point the 8-tick skip fade has reached zero.
        return timeAt(0) > endTick || skipRequested && ticks - skipTick > FADE_OUT_TICKS;
    }

    float getAlpha(float partialTick) {
        float spellAge = timeAt(partialTick);
        if (spellAge < 0) {
            return 0;
        }
        float fadeIn = fadeInTicks <= 0 ? 1 : smoothStep(spellAge / fadeInTicks);
        // The fade-out runs from the last segment's end up to endTick. The fade-in reaches 0.5 at
        // half of fadeInTicks, for example age 3 with 6 ticks.
        float fadeOut = 1 - smoothStep((spellAge - (endTick - FADE_OUT_TICKS)) / FADE_OUT_TICKS);
        if (skipRequested) {
            fadeOut = Math.min(fadeOut, 1 - smoothStep((ticks + partialTick - skipTick) / 8F));
        }
        return Math.max(0, Math.min(fadeIn, fadeOut));
    }

    int findSegmentIndex(float spellAge) {
        int index = 0;
        for (int i = 0; i < segments.size(); i++) {
            // Picks the highest-index segment whose start has been reached, or 0 before the first
            // one. With starts 0, 10 and 25 and age 12, it returns 1.
            if (spellAge >= segments.get(i).start()) {
                index = i;
            }
        }
        return index;
    }

    CameraPose poseAt(float partialTick) {
        float spellAge = timeAt(partialTick);
        int index = findSegmentIndex(spellAge);
        PoseSegment segment = segments.get(index);
        CameraPose pose = segmentPose(segment, spellAge, partialTick);
        // Blend the first `transitionSteps` ticks of a segment from the previous segment's exit pose.
        if (index > 0 && segment.steps() > 0 && spellAge - segment.start() < segment.steps()) {
            PoseSegment previous = segments.get(index - 1);
            CameraPose previousPose = segmentPose(previous, previous.end(), partialTick);
            float t = smoothStep((spellAge - segment.start()) / segment.steps());
            pose = previousPose.interpolate(pose, t);
        }
        return pose;
    }

    private CameraPose segmentPose(PoseSegment segment, float spellAge, float partialTick) {
        // span is at least 1, so zero-length segments don't divide by zero. t is clamped and then
        // eased.
        float span = Math.max(1.0F, segment.end() - segment.start());
        float t = class_3532.method_15363((spellAge - segment.start()) / span, 0, 1);
        return segment.pose().pose(subject, partialTick, easeInOutCubic(t));
    }

    static float smoothStep(float t) {
        t = class_3532.method_15363(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    static float easeInOutCubic(float t) {
        // 0.25 maps to 0.0625 and 0.75 maps to 0.9375, so motion is slow at both ends.
        return t < 0.5F ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }
}
