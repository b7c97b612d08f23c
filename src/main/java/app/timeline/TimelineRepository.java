/*
 * Declares the timeline data source: suspending fetches for the timeline, a week's changes, a tree
 * by id and a week summary, plus an observable week-progress list.
 */
package app.timeline;

import com.altatix.client.timeline.TimelineResponse;
import com.altatix.client.timeline.TimelineTree;
import com.altatix.client.timeline.TimelineWeekChanges;
import com.altatix.client.timeline.WeekProgress;
import com.altatix.client.timeline.WeekSummary;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

public interface TimelineRepository {
    /**
     * Kotlin suspend convention: the Object returned is either the result or a suspension marker,
     * with the value then delivered through the continuation.
     */
    Object fetchTimeline(Continuation<? super TimelineResponse> continuation);

    Object fetchWeekChanges(String week, Continuation<? super TimelineWeekChanges> continuation);

    Object fetchTree(int treeId, Continuation<? super TimelineTree> continuation);

    Object fetchWeekSummary(String week, boolean refresh, Continuation<? super WeekSummary> continuation);

    /**
     * A StateFlow always holds a current value, so new collectors get the latest list at once.
     */
    StateFlow<List<WeekProgress>> observeWeekProgress();
}
