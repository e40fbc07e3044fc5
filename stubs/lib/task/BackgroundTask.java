// Stand-in for lib.task's BackgroundTask: the work that TaskRunner runs off the UI thread.
package lib.task;

public interface BackgroundTask<T> {

    T call() throws Exception;

}
