package proj.unions;

/**
 * Marks the classes that belong to a union (channel) build.
 */
public interface IUnion {
}
