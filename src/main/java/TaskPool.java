import java.util.Vector;

/** A fixed set of TaskWorker threads that run the submitted tasks in order. */
public final class TaskPool {

    private final Vector queue = new Vector();

    public TaskPool(int threads) {
        for (int i = 0; i < threads; i++) new TaskWorker(this).start();
    }

    public final void submit(Runnable task) {
        synchronized (queue) {
            queue.addElement(task);
            queue.notify();
        }
    }

    static Vector getQueue(TaskPool pool) {
        return pool.queue;
    }
}
