package app.timeline;

import com.altatix.client.timeline.TimelineResponse;
import com.altatix.client.timeline.TimelineTree;
import com.altatix.client.timeline.TimelineWeekChanges;
import com.altatix.client.timeline.WeekProgress;
import com.altatix.client.timeline.WeekSummary;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

/**
 * Source of timeline data: the timeline itself, per-week changes and summaries,
 * the timeline tree and a stream of weekly progress.
 */
public interface TimelineApi {

    /**
     * Kotlin suspend convention: returns the result directly, or the COROUTINE_SUSPENDED marker
     * and later resumes the continuation.
     */
    Object fetchTimeline(Continuation<? super TimelineResponse> continuation);

    Object fetchWeekChanges(String weekId, Continuation<? super TimelineWeekChanges> continuation);

    Object fetchTree(int index, Continuation<? super TimelineTree> continuation);

    Object fetchWeekSummary(String weekId, boolean generate, Continuation<? super WeekSummary> continuation);

    /**
     * A StateFlow always holds a current list, so new collectors get it immediately.
     */
    StateFlow<List<WeekProgress>> getWeekProgressFlow();
}
