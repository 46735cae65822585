/*
 * Stand-in for SpringForce of the support library "support-dynamic-animation", which the package
 * registry does not serve: a damped spring of unit mass.
 */
package android.support.animation;

public final class SpringForce {
    /** Smallest change that shows on a scale or alpha, as the library takes it. */
    private static final float VALUE_THRESHOLD = 0.002f * 0.75f;
    private static final float VELOCITY_THRESHOLD = VALUE_THRESHOLD * 62.5f;

    private float stiffness = 1500f;
    private float dampingRatio = 0.5f;
    private float finalPosition;

    public SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    public SpringForce setStiffness(float stiffness) {
        if (stiffness <= 0) {
            throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        }
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        if (dampingRatio < 0) {
            throw new IllegalArgumentException("Damping ratio must be non-negative");
        }
        this.dampingRatio = dampingRatio;
        return this;
    }

    public float getFinalPosition() {
        return finalPosition;
    }

    float acceleration(float value, float velocity) {
        float damping = 2 * dampingRatio * (float) Math.sqrt(stiffness);
        return -stiffness * (value - finalPosition) - damping * velocity;
    }

    boolean isAtEquilibrium(float value, float velocity) {
        return Math.abs(velocity) < VELOCITY_THRESHOLD && Math.abs(value - finalPosition) < VALUE_THRESHOLD;
    }
}
