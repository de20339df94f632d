/*
 * Converts elapsed time into a frame index, a next frame and a blend fraction. update adds
 * timeDelta / seconds to progress, and setPercentageComplete wraps or clamps the result. getFrame,
 * getNextFrame and getBlend all read that one value through position(), so they always agree with
 * each other.
 */
package valrarix._engine20;

/** Plays frames firstFrame..lastFrame over a number of seconds. A looping player blends the last
 *  frame back into the first; a one-shot one stops on the last. */
public class AnimPlayer {
    private final int firstFrame;
    private final int frameCount;
    private final float seconds;
    private final boolean loop;
    private float progress;     // 0..1 through the animation

    public AnimPlayer(int firstFrame, int lastFrame, float seconds, boolean loop) {
        this.firstFrame = firstFrame;
        // Inclusive count, so frames 4..7 give 4.
        this.frameCount = lastFrame - firstFrame + 1;
        this.seconds = seconds;
        this.loop = loop;
    }

    public void update(float timeDelta) {
        setPercentageComplete(progress + timeDelta / seconds);
    }

    public void randomizeCurrentFrame() {
        progress = GlobalRand.floatRange(0f, 1f);
    }

    public void setPercentageComplete(float p) {
        // A looping player keeps only the fractional part, so 1.25 becomes 0.25 and -0.25 becomes
        // 0.75. A one-shot player clamps to 0..1, so it holds at 1 once it has finished.
        progress = loop ? p - (float) Math.floor(p) : Math.min(Math.max(p, 0f), 1f);
    }

    private float position() {
        // A looping player spreads progress over frameCount steps, so the last step blends into
        // the first. A one-shot player uses frameCount - 1 steps, so progress 1 lands exactly on
        // the last frame. With frames 4..7 and progress 0.9, looping gives 3.6 and one-shot gives
        // 2.7.
        return progress * (loop ? frameCount : frameCount - 1);
    }

    public int getFrame() {
        // The min keeps the index on the last frame if position ever reaches frameCount.
        return firstFrame + Math.min((int) position(), frameCount - 1);
    }

    public int getNextFrame() {
        int next = getFrame() + 1;
        if (next < firstFrame + frameCount) {
            return next;
        }
        // Past the end, a looping player wraps to firstFrame and a one-shot player repeats its
        // last frame. With frames 4..7, frame 7 pairs with 4 when looping and with 7 otherwise.
        return loop ? firstFrame : next - 1;
    }

    public float getBlend() {
        float pos = position();
        // Fraction of the way from getFrame to getNextFrame; a position of 3.6 gives 0.6.
        return pos - (int) pos;
    }
}
