package com.lantemex;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.lantemex.logging.Logger;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks ad impressions. Views passed to this manager are checked periodically in a background
 * service against their viewability rules; once a rule is met, all impression urls of the ad are
 * requested and the impression is registered through its sender.
 */
class ImpressionManager {

    /**
     * Keyed by ad, so an ad has at most one pending entry; the scheduler's thread iterates and
     * removes entries while addImpression inserts from the caller's thread.
     */
    Map<NativeAd, NativeImpression> pendingImpressions = new ConcurrentHashMap<NativeAd, NativeImpression>();
    /**
     * Ads are added here when tracking starts, not when it finishes, so isTracked is true while
     * requests are still in flight.
     */
    List<NativeAd> trackedAds = new CopyOnWriteArrayList<NativeAd>();
    Scheduler scheduler = new ImpressionScheduler();

    public ImpressionManager() {}

    /**
     * Add a view to the impression manager queue, to be checked and registered
     *
     * @param sender  Controller that registers the impression
     * @param ad      Native ad to be registered
     * @param view    View to be used as the context to be checked for impression
     * @param rule    ViewabilityRule containing all required fields to perform impression test
     */
    public synchronized void addImpression(BaseController sender, NativeAd ad, View view, ViewabilityRule rule) {
        // Check for NULLs and or invalid parameters
        if (ad == null || view == null) return;
        // Invalid ads are dropped silently without touching either collection.
        if (!ad.isValid()) return;
        // Check if this Ad is currently in the queue
        if (pendingImpressions.containsKey(ad)) return;
        // Check if this Ad has already been registered
        if (trackedAds.contains(ad)) return;

        // Create a new NativeImpression entry and start the service
        pendingImpressions.put(ad, new NativeImpression(sender, ad, view, rule));
        // Called on every add; start returns at once if the service is already running, so
        // repeated adds never schedule a second task.
        scheduler.start();
        Logger.log(Logger.LogLevel.INFO, "Added Native Ad in Impression Manager queue");
    }

    /**
     * Check if an Ad has already been tracked
     */
    boolean isTracked(NativeAd ad) {
        return trackedAds.contains(ad);
    }

    /**
     * This is the actual service responsible to perform the View checks and the Impression requests
     */
    class ImpressionScheduler implements Scheduler {

        /**
         * One thread runs every check, so passes of ImpressionTask never overlap each other.
         */
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        AtomicBoolean running = new AtomicBoolean(false);
        ScheduledFuture future = null;

        @Override
        public void start() {
            if (running.get()) return;
            // The get check is only a fast path; this compare-and-set is what keeps two concurrent
            // callers from both scheduling a task.
            if (!running.compareAndSet(false, true)) return;
            try {
                // Runs at once, then 500 ms after each pass finishes, so a slow pass delays the
                // next rather than overlapping it.
                this.future = executor.scheduleWithFixedDelay(new ImpressionTask(), 0, 500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // The running flag stays true after a failure here, so later start calls return
                // early.
                Logger.report(Logger.LogLevel.ERROR, "Could not start Impression Service", "ImpressionManager", e);
            }
        }

        @Override
        public void stop() {
            // Check if the service is currently running
            if (!running.get()) return;
            // Check whether the atomic lock can acquire a lock
            if (!running.compareAndSet(true, false)) return;
            // Attempt to stop the scheduler
            if (this.future != null) this.future.cancel(true);
        }

    }

    interface Scheduler {
        void start();
        void stop();
    }

    /**
     * Contains all the necessary information to register an impression for a native ad.
     */
    static class NativeImpression {

        BaseController sender;
        NativeAd ad;
        View view;
        ViewabilityRule rule;
        protected HashMap<String, TrackingRecord> statuses = new HashMap<String, TrackingRecord>();

        NativeImpression(BaseController sender, NativeAd ad, View view, ViewabilityRule rule) {
            this.sender = sender;
            this.ad = ad;
            this.view = view;
            this.rule = rule;

            // One record per tracker url; an ad with no trackers gets empty statuses, which
            // isFinished counts as finished.
            for (String url : ad.getImpressionTrackers())
                statuses.put(url, new TrackingRecord(TrackingState.IDLE, 0));
        }

        /**
         * Iterates through the Statuses of this impressions and tracks the target
         * url that's currently idle and with count less than 3
         */
        protected void track() {

            Set<Map.Entry<String, TrackingRecord>> entrySet = statuses.entrySet();
            for (Map.Entry<String, TrackingRecord> entry : entrySet) {
                final String url = entry.getKey();
                final TrackingRecord record = entry.getValue();

                // Check if we have reached the maximum retries and adjust accordingly
                if (record.count > 2) {
                    if (record.state.equals(TrackingState.IDLE))
                        record.state = TrackingState.TRACKED;
                    continue;
                }

                // Perform the url request if there is none in progress
                if (record.state.equals(TrackingState.IDLE)) {
                    // Callbacks only flip state back; a failure returns the record to idle so the
                    // next pass retries it.
                    ImpressionLoadTask task = new ImpressionLoadTask(new ImpressionLoadTask.ImpressionListener() {
                        @Override
                        public void onSuccess() {
                            record.state = TrackingState.TRACKED;
                        }

                        @Override
                        public void onFailure() {
                            record.state = TrackingState.IDLE;
                        }
                    }, HttpClientFactory.newClient());
                    // Marked tracking before execute so the next pass does not start a second
                    // request for the same url.
                    record.state = TrackingState.TRACKING;
                    record.count++;
                    task.execute(url);
                }

            }

        }

        /**
         * True only when every url is tracked (sent or out of retries); an empty map has nothing to
         * send, so it counts as finished.
         */
        protected boolean isFinished() {

            Set<Map.Entry<String, TrackingRecord>> entrySet = statuses.entrySet();
            for (Map.Entry<String, TrackingRecord> entry : entrySet) {
                TrackingRecord record = entry.getValue();
                if (record.state.equals(TrackingState.IDLE) || record.state.equals(TrackingState.TRACKING))
                    return false;
            }
            return true;
        }

        /**
         * True while any url still has a request in flight.
         */
        protected boolean isTracking() {

            if (!statuses.isEmpty()) {
                Set<Map.Entry<String, TrackingRecord>> entrySet = statuses.entrySet();
                for (Map.Entry<String, TrackingRecord> entry : entrySet) {
                    TrackingRecord record = entry.getValue();
                    if (record.state.equals(TrackingState.TRACKING)) return true;
                }
                return false;
            } else
                return false;
        }

        public ViewabilityRule getRule() {
            return rule;
        }

        public BaseController getSender() {
            return sender;
        }

        public View getView() {
            return view;
        }

        public NativeAd getAd() {
            return ad;
        }
    }

    static class TrackingRecord {
        public TrackingState state;
        public int count;

        public TrackingRecord(TrackingState state, int count) {
            this.state = state;
            this.count = count;
        }
    }

    enum TrackingState {
        IDLE,
        TRACKING,
        TRACKED
    }

    /**
     * This runnable task is called by the scheduler to check all pending views during the specified intervals.
     */
    class ImpressionTask implements Runnable {

        /**
         * Checks if the view is visible enough given the visibility percentage required from the rule.
         *
         * @param view     View instance to be checked
         * @param required Percentage of the total area that should be visible
         * @return true if the view is visible enough
         */
        boolean isVisibleEnough(View view, double required) {
            // Hidden or gone views count as zero visible area.
            if (view == null || view.getVisibility() != View.VISIBLE) return false;

            // Calculate the view's visible portion depending on its current visibility
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);

            int visible = rect.width() * rect.height();
            int total = view.getWidth() * view.getHeight();
            // Integer percentage: a 100x50 visible part of a 100x100 view gives 5000*100/10000 =
            // 50. A view of zero size reads as 0.
            long percentage = total > 0 ? (visible * 100) / total : 0;

            return percentage >= required;
        }

        boolean isDue(NativeImpression impression) {

            // A pass that finds the view not visible enough clears the timer.
            if (!isVisibleEnough(impression.getView(), impression.getRule().getRequiredVisibility())) {
                impression.getRule().setVisibleSince(-1);
                return false;
            }
            // The start time lives on the rule, so the timer persists across passes of this task.
            long visibleSince = impression.getRule().getVisibleSince();
            // A value of -1 means the timer has not been started
            if (visibleSince == -1) {
                // The view has met its visible portion required, so the timer starts now
                visibleSince = SystemClock.uptimeMillis();
                impression.getRule().setVisibleSince(visibleSince);
            }
            // Both times come from uptimeMillis, so the difference does not jump with wall
            // clock changes.
            long elapsed = StrictMath.abs(SystemClock.uptimeMillis() - visibleSince);
            return elapsed >= impression.getRule().getRequiredDuration();
        }

        @Override
        public void run() {

            // The service stops when the queue is empty, and addImpression restarts it; this pass
            // still runs to its end over the empty map. Holding the manager's lock keeps an add
            // from slipping in between the check and the stop.
            synchronized (ImpressionManager.this) {
                if (pendingImpressions.isEmpty())
                    scheduler.stop();
            }
            Iterator<Map.Entry<NativeAd, NativeImpression>> pendingIterator = pendingImpressions.entrySet().iterator();
            while (pendingIterator.hasNext()) {

                Map.Entry<NativeAd, NativeImpression> entry = pendingIterator.next();
                NativeImpression impression = entry.getValue();
                // An ad is registered with its sender only once it has been due, every url is settled
                // and none is in flight.
                if (isTracked(impression.getAd()) && !impression.isTracking() && impression.isFinished()) {
                    try {
                        impression.getSender().onViewBound(impression.getView(), impression.getAd());
                        Logger.log(Logger.LogLevel.INFO, "Registered Native Ad impression successfully");

                        // Removing through the iterator keeps the loop valid; the concurrent map
                        // lets addImpression insert from another thread meanwhile.
                        pendingIterator.remove();
                    } catch (ConcurrentModificationException e) {
                        Logger.log(Logger.LogLevel.WARN, "Could not remove View from Impression Manager Queue" + e.toString());
                    }
                } else {
                    // Only check for due views if we are not currently tracking
                    if (isDue(impression) && !impression.isTracking()) {
                        if (!isTracked(impression.getAd()))
                            trackedAds.add(impression.getAd());
                        impression.track();
                    }
                }
            }
        }
    }

}
