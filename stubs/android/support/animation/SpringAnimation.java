/*
 * Stand-in for SpringAnimation of the support library "support-dynamic-animation", which the
 * package registry does not serve: drives a property with a spring towards its final position.
 */
package android.support.animation;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {
    private final SpringForce spring;

    public <K> SpringAnimation(K object, FloatPropertyCompat<K> property, float finalPosition) {
        super(object, property);
        spring = new SpringForce(finalPosition);
    }

    public SpringForce getSpring() {
        return spring;
    }

    @Override
    boolean updateValue(long deltaMs) {
        // Steps of 1 ms keep the integration stable for the stiffest springs in use.
        for (long i = 0; i < deltaMs; i++) {
            velocity += spring.acceleration(value, velocity) * 0.001f;
            value += velocity * 0.001f;
        }
        if (spring.isAtEquilibrium(value, velocity)) {
            value = spring.getFinalPosition();
            velocity = 0;
            return true;
        }
        return false;
    }
}
