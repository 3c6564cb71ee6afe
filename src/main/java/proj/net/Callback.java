package proj.net;

/**
 * Outcome of a download or request, reported by the connectors and stream processors.
 */
public interface Callback {
	void doSetup();

	void doRunning(int percent);

	void doCompleted();

	void doFailed();

	void doTimeout();

	/** Not enough storage for the data. */
	void doInsufficient();
}
