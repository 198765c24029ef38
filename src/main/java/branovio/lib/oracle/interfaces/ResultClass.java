/*
 * Every callback has an empty body, so a subclass that overrides only onResult drops errors and
 * lost connections without notice.
 */
package branovio.lib.oracle.interfaces;

/**
 * Result callback that does nothing, for calls whose answer is not needed and for callers that
 * override only the methods they use.
 */
public class ResultClass implements ResultInterface {
    @Override
    public void onBefore() {
    }

    @Override
    public void onResult(String result) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onConnection() {
    }

    @Override
    public void onRetry() {
    }
}
