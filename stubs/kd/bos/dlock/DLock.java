// Host stand-in: a named lock shared by all threads of the host.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public static DLock create(String name, String description) {
        return new DLock(name);
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void lock() {
        lock.lock();
    }

    /** Releasing a lock this thread does not hold fails, as on the host. */
    public void unlock() {
        lock.unlock();
    }

    @Override
    public void close() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
