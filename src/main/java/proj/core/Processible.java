package proj.core;

/**
 * A task that ThreadPool's workers run.
 */
public interface Processible {
	void process();
}
