/*
 * A cutscene is an ordered list of timeline segments plus title text, a colour and playback
 * settings. It is driven by calling advance once per tick and sampling poseAt and getAlpha each
 * frame. Progress accumulates speed each tick and is offset by delay, so timeline time is progress
 * + partialTicks * speed - delay, and negative values mean it has not started. poseAt picks the
 * active segment, eases within it and cross-fades from the previous segment's end pose. The fluent
 * setters mutate this instance and return it.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

public final class Cutscene {
    static final int DEFAULT_BLEND_TICKS = 6;
    /**
     * Length of the fade-out appended after the last segment; it is also the grace period before a
     * skipped cutscene counts as finished.
     */
    static final int FADE_TICKS = 14;

    final CinematicView subject;
    final String title;
    final String subtitle;
    final int color;
    final int delay;
    final List<TimelineSegment> segments;
    int blendTicks = DEFAULT_BLEND_TICKS;
    int priority = 1;
    boolean skippable;
    float speed = 1.0f;
    /** Camera modifier applied over the base pose when this cutscene plays. */
    CameraModifier modifier;

    /**
     * Real ticks since creation, independent of speed; skip timing is measured in these.
     */
    int ticks;
    /**
     * Sum of speed over all advance calls, so at speed 0.5 it grows by 0.5 per tick.
     */
    float progress;
    /**
     * Timeline tick at which the cutscene ends, e.g. a last segment ending at 475 gives 489.
     */
    final int endTick;

    boolean skipRequested;
    int skipTick;

    public Cutscene(CinematicView subject, String title, String subtitle, int color,
                    int delay, List<TimelineSegment> segments) {
        this.subject = subject;
        this.title = title;
        this.subtitle = subtitle;
        this.color = color;
        this.delay = delay;
        this.segments = segments;
        // The segment list must be non-empty, because getLast throws otherwise, and its last
        // segment is taken to end latest.
        this.endTick = segments.getLast().end() + FADE_TICKS;
    }

    /** Clone of this cutscene with extra segments appended, preserving all settings. */
    public Cutscene appendSegments(List<TimelineSegment> extra) {
        // A new list is built so the original cutscene's segments stay as they were, and the
        // constructor recomputes endTick from the new last segment.
        List<TimelineSegment> all = new ArrayList<>(this.segments);
        all.addAll(extra);
        Cutscene copy = new Cutscene(this.subject, this.title, this.subtitle, this.color, this.delay, all);
        copy.priority = this.priority;
        copy.blendTicks = this.blendTicks;
        copy.skippable = this.skippable;
        copy.speed = this.speed;
        copy.modifier = this.modifier;
        return copy;
    }

    /** Attaches a camera modifier to this cutscene. */
    public Cutscene withModifier(CameraModifier modifier) {
        this.modifier = modifier;
        return this;
    }

    /** Plays without a fade-in blend. */
    public Cutscene instant() {
        this.blendTicks = 0;
        return this;
    }

    /** Total timeline length in ticks. */
    public int getDuration() {
        return this.segments.getLast().end();
    }

    /** Renders the cutscene without letterbox, only with a small skip hint. */
    public Cutscene skippable() {
        this.skippable = true;
        return this;
    }

    /** Sets the priority used when cutscenes overlap. */
    public Cutscene withPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Sets the timeline speed multiplier. */
    public Cutscene withSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    void advance() {
        this.ticks++;
        this.progress += this.speed;
    }

    /**
     * Example: progress 10, partialTicks 0.5, speed 1 and delay 20 give -9.5, still before the
     * start.
     */
    float progressAt(float partialTicks) {
        return this.progress + partialTicks * this.speed - this.delay;
    }

    boolean hasStarted() {
        return this.progress >= this.delay;
    }

    /**
     * Ends once timeline time passes endTick, or 15 real ticks after a skip, which lets the 8-tick
     * skip fade reach zero first.
     */
    boolean isFinished() {
        return progressAt(0.0f) > this.endTick
                || (this.skipRequested && this.ticks - this.skipTick > FADE_TICKS);
    }

    /** Master blend: fades in, holds fully, then fades out again at the end. */
    float getAlpha(float partialTicks) {
        // Fade-in uses blendTicks and fade-out starts at endTick - FADE_TICKS, i.e. the last
        // segment's end. With blendTicks 6, t = 3 gives smoothstep(0.5) = 0.5, and the smaller of
        // fade-in and fade-out wins.
        float t = progressAt(partialTicks);
        if (t < 0.0f) {
            return 0.0f;
        }
        float in = this.blendTicks <= 0 ? 1.0f : smoothstep(t / this.blendTicks);
        float out = 1.0f - smoothstep((t - (this.endTick - FADE_TICKS)) / FADE_TICKS);
        if (this.skipRequested) {
            out = Math.min(out, 1.0f - smoothstep((this.ticks + partialTicks - this.skipTick) / 8.0f));
        }
        return Math.max(0.0f, Math.min(in, out));
    }

    /**
     * The last segment whose start is at or before t wins, which assumes segments are sorted by
     * start; a t before the first start yields index 0.
     */
    int segmentIndexAt(float t) {
        int index = 0;
        for (int i = 0; i < this.segments.size(); i++) {
            if (t >= this.segments.get(i).start()) {
                index = i;
            }
        }
        return index;
    }

    CameraPose poseAt(float partialTicks) {
        float t = progressAt(partialTicks);
        int index = segmentIndexAt(t);
        TimelineSegment segment = this.segments.get(index);
        CameraPose pose = poseInSegment(segment, t, partialTicks);

        // Smooth hand-over from the previous shot for a few ticks.
        if (index > 0 && segment.blend() > 0 && t - segment.start() < segment.blend()) {
            // The previous shot is sampled at its end (eased fraction 1), and for a blend of 3
            // ticks, t = start + 1.5 gives an ease of 0.5, halfway between the two poses.
            TimelineSegment previous = this.segments.get(index - 1);
            CameraPose tail = poseInSegment(previous, previous.end(), partialTicks);
            float ease = smoothstep((t - segment.start()) / segment.blend());
            pose = tail.lerp(pose, ease);
        }
        return pose;
    }

    private CameraPose poseInSegment(TimelineSegment segment, float t, float partialTicks) {
        // The length is floored at 1 so a zero-length segment cannot divide by zero.
        float length = Math.max(1.0f, segment.end() - segment.start());
        float u = Mth.clamp((t - segment.start()) / length, 0.0f, 1.0f);
        // The raw fraction is clamped to 0..1 and passed through easeInOutCubic, so posers receive
        // an eased value rather than linear time.
        return segment.poser().pose(this.subject, partialTicks, easeInOutCubic(u));
    }

    /**
     * Computes 3t² - 2t³ on the clamped input: 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    static float smoothstep(float value) {
        float t = Mth.clamp(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * This is symmetric around 0.5: 0.25 maps to 0.0625 and 0.75 maps to 0.9375.
     */
    static float easeInOutCubic(float t) {
        if (t < 0.5f) {
            return 4.0f * t * t * t;
        }
        return 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3.0) / 2.0f;
    }
}
