/**
 * Loops forever, taking Runnables from the front of TaskPool's shared queue. It waits on the queue
 * while it is empty and removes the first task under the queue's lock. It runs the task outside
 * the lock, catching any RuntimeException so the loop continues.
 */
final class TaskWorker extends Thread {
    private TaskPool pool;

    TaskWorker(TaskPool taskpool) {
        pool = taskpool;
    }

    public final void run() {
        do {
            Runnable runnable;
            synchronized (TaskPool.getQueue(pool)) {
                for (; TaskPool.getQueue(pool).isEmpty(); ) try {
                    TaskPool.getQueue(pool).wait();
                } catch (InterruptedException interruptedexception) {
                }

                runnable = (Runnable) TaskPool.getQueue(pool).elementAt(0);
                TaskPool.getQueue(pool).removeElementAt(0);
            }
            try {
                runnable.run();
            } catch (RuntimeException runtimeexception) {
            }
        } while (true);
    }

}
