/*
 * Lets the caller attach a cancellation observer to the current thread. using installs the
 * observer for the duration of one piece of work, checks it once before running, then restores
 * whatever was installed before, so calls can nest. The static check, opened and closed hooks
 * forward to the thread's current observer and do nothing when none is set.
 */
package de.brirolio.app;

import java.io.IOException;
import java.net.HttpURLConnection;

final class E2eeCancellation {
        interface Observer {
                void check() throws IOException;
                void opened(HttpURLConnection connection) throws IOException;
                void closed(HttpURLConnection connection);
        }

        private static final ThreadLocal<Observer> CURRENT = new ThreadLocal<>();

        interface Work<T> { T run() throws Exception; }

        static <T> T using(Observer observer, Work<T> work) throws Exception {
                Observer previous = CURRENT.get();
                CURRENT.set(observer);
                try {
                        check();
                        return work.run();
                } finally {
                        // remove rather than set(null) leaves the thread with no entry once the
                        // outermost using returns.
                        if (previous == null) CURRENT.remove();
                        else CURRENT.set(previous);
                }
        }

        static void check() throws IOException {
                Observer observer = CURRENT.get();
                if (observer != null) observer.check();
        }

        static void opened(HttpURLConnection connection) throws IOException {
                Observer observer = CURRENT.get();
                if (observer != null) observer.opened(connection);
        }

        static void closed(HttpURLConnection connection) {
                Observer observer = CURRENT.get();
                if (observer != null) observer.closed(connection);
        }
}
