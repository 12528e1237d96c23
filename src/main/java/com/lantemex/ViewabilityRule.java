package com.lantemex;

/**
 * How much of a view must be visible, and for how long, before its impression counts.
 */
class ViewabilityRule {
    private final int requiredVisibility;
    private final int requiredDuration;
    private long visibleSince = -1;

    /**
     * @param requiredVisibility visible share of the view, in percent
     * @param requiredDuration   time it must stay visible, in ms
     */
    ViewabilityRule(int requiredVisibility, int requiredDuration) {
        this.requiredVisibility = requiredVisibility;
        this.requiredDuration = requiredDuration;
    }

    int getRequiredVisibility() {
        return requiredVisibility;
    }

    int getRequiredDuration() {
        return requiredDuration;
    }

    /**
     * SystemClock uptime in ms since when the view has been visible enough; -1 until started.
     */
    long getVisibleSince() {
        return visibleSince;
    }

    void setVisibleSince(long visibleSince) {
        this.visibleSince = visibleSince;
    }

    @Override
    public String toString() {
        return "ViewabilityRule{requiredVisibility=" + requiredVisibility + "%, requiredDuration=" + requiredDuration + "ms}";
    }
}
