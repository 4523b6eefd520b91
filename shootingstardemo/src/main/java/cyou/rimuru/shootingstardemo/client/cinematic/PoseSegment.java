/*
 * Pairs a tick range with a pose function. create sets steps to zero, createSteps passes a step
 * count through, and PoseFunction turns a source, time and progress into a CameraPose.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

public record PoseSegment(int start, int end, int steps, PoseFunction pose) {
    public static PoseSegment create(int start, int end, PoseFunction pose) {
        return new PoseSegment(start, end, 0, pose);
    }

    public static PoseSegment createSteps(int start, int end, int steps, PoseFunction pose) {
        return new PoseSegment(start, end, steps, pose);
    }

    @FunctionalInterface
    public interface PoseFunction {
        CameraPose pose(PoseSource source, float time, float progress);
    }
}
