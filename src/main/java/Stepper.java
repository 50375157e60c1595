/**
 * Progress callback that a long loading task invokes once per completed step.
 */
public interface Stepper {
    void advance() throws Throwable;
}
