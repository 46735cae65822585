/*
 * Stand-in for FloatPropertyCompat of the support library "support-dynamic-animation", which the
 * package registry does not serve: a named float property of an object.
 */
package android.support.animation;

public abstract class FloatPropertyCompat<T> {
    final String mPropertyName;

    public FloatPropertyCompat(String name) {
        mPropertyName = name;
    }

    public abstract float getValue(T object);

    public abstract void setValue(T object, float value);
}
