/**
 * Abstract base whose protected constructor lets only subclasses create instances.
 */
public abstract class Entity {
    protected Entity() {}
}
