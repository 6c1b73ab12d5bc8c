/*
 * Drives LibraryDiscovery with a recording scheduler, a settable clock and an Access that allows
 * every owner, is never busy and records each start, so the tests fire timers by hand. Each
 * scheduled task lands in queued with a false flag in cancelled at the same index. The fields now
 * and startResult are changed between calls to steer when a repeat scan is due and whether a start
 * counts.
 */
package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LibraryDiscoveryTest {
  private final List<Runnable> queued = new ArrayList<>();
  private final List<Boolean> cancelled = new ArrayList<>();
  private final List<InventoryJobs.Owner> started = new ArrayList<>();
  private long now = 1_000_000;
  private boolean startResult = true;

  /** Scheduled the way BrirolioApp does it: a 60 s timer whose cancel leaves a run task alone. */
  private final LibraryDiscovery discovery = new LibraryDiscovery((delay, task) -> {
    // Every timer must ask for exactly the one-minute delay; any other delay fails the test inside
    // the scheduler.
    assertEquals(LibraryDiscovery.DELAY_MS, delay);
    int index = queued.size();
    queued.add(task);
    cancelled.add(false);
    // Cancelling only flips this timer's flag and leaves its task in queued, so a test can still
    // run it.
    return () -> cancelled.set(index, true);
  }, () -> now, new LibraryDiscovery.Access() {
    @Override public boolean allowed(InventoryJobs.Owner owner) { return true; }
    @Override public boolean busy() { return false; }
    @Override public boolean start(InventoryJobs.Owner owner) { started.add(owner); return startResult; }
  });

  @Test
  public void anOwnerIsScannedAMinuteAfterReadyAndNotAgainForHalfAnHour() {
    var owner = new InventoryJobs.Owner("token", "p1", 1);
    discovery.ready(owner);
    discovery.ready(owner);
    assertEquals(1, queued.size());
    queued.get(0).run();
    assertEquals(List.of(owner), started);
    // One millisecond short of the interval, ready queues nothing; the last millisecond makes the
    // owner due again and adds the second timer.
    now += LibraryDiscovery.INTERVAL_MS - 1;
    discovery.ready(owner);
    assertEquals(1, queued.size());
    now += 1;
    discovery.ready(owner);
    assertEquals(2, queued.size());
  }

  @Test
  public void aSupersededTimerDoesNothingAndAScanNotStartedMayBeRetried() {
    var first = new InventoryJobs.Owner("token", "p1", 1);
    var second = new InventoryJobs.Owner("token", "p1", 2);
    discovery.ready(first);
    discovery.ready(second);
    assertTrue(cancelled.get(0));
    // A timer that already fired when it was cancelled still runs, and must start nothing.
    queued.get(0).run();
    assertEquals(List.of(), started);
    // A start that returns false leaves the owner unscanned, so the next ready queues a timer at
    // once without waiting out the interval.
    startResult = false;
    queued.get(1).run();
    assertEquals(List.of(second), started);
    discovery.ready(second);
    assertEquals(3, queued.size());
  }
}
