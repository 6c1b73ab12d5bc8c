/*
 * Runs one background file check at a time on an executor and lets the UI poll, adopt or cancel it
 * by check id. request either reports on an existing job when a check_id is given, or starts a new
 * Job, first adopting or cancelling one that is still running. The Job is the Progress handed to
 * the Work: each update or details call throws once the job is cancelled, which ends the work
 * early. FileCheckJobs methods lock this object and Job methods lock the job, so snapshot reads
 * and worker writes do not interleave.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs at most one cancellable file check at a time and reports its progress. */
final class FileCheckJobs {
  /**
   * A check can only be polled or cancelled by the owner that started it; records compare by
   * token, profile and generation.
   */
  static final record Owner(String token, String profile, long generation) {}
  @FunctionalInterface interface Work { JSONArray run(Progress progress) throws Exception; }
  interface Progress {
    void check() throws IOException; void update(int checked, int total) throws IOException;
    default void checkCancelled() throws IOException { check(); }
    default void details(JSONObject value) throws IOException {}
  }

  private final Executor executor;
  /**
   * The single current job; it stays set after finishing so its result can still be polled.
   */
  private Job job;
  private final String failureMessage;

  FileCheckJobs(Executor executor) { this(executor, "Die Dateiprüfung konnte nicht abgeschlossen werden. Bitte prüfe die Verbindung und versuche es erneut."); }
  FileCheckJobs(Executor executor, String failureMessage) { this.executor=executor; this.failureMessage=failureMessage; }

  synchronized JSONObject request(Owner owner, JSONObject command, Work work) throws Exception {
    return request(owner, command, "", work);
  }
  /**
   * A check_id in the command means poll or cancel; owner and target must match the current job,
   * otherwise the caller must start over.
   */
  synchronized JSONObject request(Owner owner, JSONObject command, String target, Work work)
      throws Exception {
    String id=command.optString("check_id");
    if(!id.isEmpty()) {
      if(job==null || !job.id.equals(id) || !job.owner.equals(owner) || !job.target.equals(target))
        throw new IOException("Die Prüfung ist nicht mehr verfügbar. Bitte erneut starten.");
      if(command.optBoolean("cancel")) job.cancel();
      return job.snapshot();
    }
    if(job!=null && job.running()) {
      // A running check for the same owner and target is adopted; any other running check is cancelled.
      if(job.owner.equals(owner) && job.target.equals(target) && !job.snapshot().optBoolean("cancelled")) {
        return job.snapshot();
      }
      job.cancel();
      // With an empty target or another owner the caller must retry later; the same owner with a
      // different non-empty target gets a new job right away while the old one winds down.
      if(target.isEmpty() || !job.owner.equals(owner)) {
        throw new IOException("Die vorherige Prüfung wird beendet. Bitte versuche es gleich erneut.");
      }
    }
    Job created=new Job(owner, failureMessage, target);
    job=created;
    try { executor.execute(() -> created.run(work)); }
    catch(RuntimeException startup) { job=null; throw new IOException("Die Dateiprüfung konnte nicht gestartet werden.", startup); }
    return created.snapshot();
  }

  synchronized boolean busy() { return job!=null && job.running() && !job.cancelled(); }
  synchronized JSONObject backgroundState(Owner owner, String checkId) {
    if(job==null || !job.owner.equals(owner) || !job.id.equals(checkId)) return Json.object("working",false);
    // Locks the job as well so checked and total are read as one pair, as in "12 / 40 Dateien".
    synchronized(job) { return Json.object("working", job.running() && !job.cancelled,
        "phase", job.checked+" / "+job.total+" Dateien"); }
  }
  synchronized void cancelRun(Owner owner, String checkId) {
    if(job!=null && job.owner.equals(owner) && job.id.equals(checkId)) job.cancel();
  }
  synchronized void close() { if(job!=null) job.cancel(); }

  private static final class Job implements Progress {
    private final String id=java.util.UUID.randomUUID().toString();
    private final Owner owner; private final String failureMessage; private final String target;
    private boolean finished; private boolean cancelled; private int checked; private int total;
    private JSONArray entries; private String error; private org.json.JSONObject details;
    Job(Owner owner,String failureMessage,String target){this.owner=owner;this.failureMessage=failureMessage;this.target=target;}
    /**
     * Each progress call passes through here, so a cancelled job makes the work's next update fail
     * with an IOException.
     */
    @Override public synchronized void check() throws IOException { if(cancelled) throw new IOException("Dateiprüfung beendet."); }
    @Override public synchronized void update(int newChecked,int newTotal) throws IOException {
      check(); checked=newChecked; total=newTotal;
    }
    @Override public synchronized void details(JSONObject value) throws IOException {
      // Stored as a copy made by reparsing the text, so later changes to the caller's object do
      // not show up.
      check(); details=Json.parse(value.toString());
    }
    synchronized boolean cancelled(){return cancelled;}
    /**
     * Drops any entries already stored, so a cancelled job never reports results.
     */
    synchronized void cancel(){cancelled=true; entries=null;}
    synchronized boolean running(){return !finished;}
    synchronized JSONObject snapshot() throws org.json.JSONException {
      JSONObject object=Json.object("ok",true,"check_id",id,"complete",finished,"cancelled",cancelled,
          "checked",checked,"total",total);
      if(!target.isEmpty()) object.put("target",target);
      if(details!=null) object.put("progress",Json.parse(details.toString()));
      // Results or the error appear only once the job has finished without being cancelled; an
      // error replaces the entries and sets ok to false.
      if(finished && !cancelled) {
        if(error!=null) return object.put("ok",false).put("error",error);
        object.put("entries",entries);
      }
      return object;
    }
    void run(Work work) {
      // Checks for cancellation before starting the work, and stores the result only if the job
      // was not cancelled meanwhile; any exception, including the cancellation IOException,
      // records the fixed failure message, and finished is set in every case.
      try { check(); JSONArray result=work.run(this); synchronized(this) { if(!cancelled) entries=result; } }
      catch(Exception fault) { synchronized(this) {error=failureMessage;} }
      finally { synchronized(this) { finished=true; } }
    }
  }
}
