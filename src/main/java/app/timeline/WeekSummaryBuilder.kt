package app.timeline

import com.altatix.client.timeline.ReadNext
import com.altatix.client.timeline.SummaryPoint
import com.altatix.client.timeline.WeekPerson
import com.altatix.client.timeline.WeekSummary
import com.altatix.git.history.GitCommit
import com.altatix.timeline.agent.SummaryDraft

/**
 * Checks a drafted [SummaryDraft] and turns it into a [WeekSummary], or explains why
 * it cannot.
 *
 * Cited commits are kept only if they resolve to one of this week's commits, cited
 * files only if this week touched them or they exist now, people only if they
 * committed this week, and reading suggestions only if the file exists now. Everything
 * that is dropped is recorded as a note on the summary.
 */
internal class WeekSummaryBuilder(
    /** The week's commits. */
    private val commits: List<GitCommit>,
    /** Whether a path is in the folder now. */
    private val pathFilter: (String) -> Boolean,
) {

    /**
     * Returns null when the draft is usable, otherwise the reason it is not. buildSummary relies
     * on a null result here, because it reads headline and story with !!.
     */
    fun validateDraft(draft: SummaryDraft?): String? {
        if (draft == null) return "The answer was not a readable JSON object of the shape asked for."
        if (draft.headline.isNullOrBlank()) return "The summary has no headline."
        if (draft.story.isNullOrBlank()) return "The summary has no story."
        return null
    }

    /** The full SHA of the one commit this week that starts with [ref], if [ref] has at least 7 characters. */
    fun resolveSha(ref: String): String? {
        val prefix = ref.trim().lowercase()
        // Fewer than 7 characters is rejected. singleOrNull also returns null when the prefix
        // matches no commit or several, so an ambiguous prefix is treated as unresolved.
        if (prefix.length < 7) return null
        return commitShas.singleOrNull { it.startsWith(prefix) }
    }

    /** The path without leading slashes, if this week touched it or it exists now. */
    fun resolvePath(path: String): String? {
        val p = path.trim().trimStart('/')
        return p.takeIf { it in touchedPaths || pathFilter(it) }
    }

    fun buildSummary(
        week: String,
        draft: SummaryDraft,
        generatedBy: String,
        generatedAt: Long,
    ): WeekSummary {
        val notes = mutableListOf<String>()

        fun points(section: String, drafted: List<SummaryPoint>): List<SummaryPoint> =
            drafted.mapNotNull { p ->
                // A point that cites nothing stays as drafted. One whose citations all
                // fail to resolve is dropped; one with only some failing keeps the rest.
                if (p.title.isBlank()) return@mapNotNull null

                val shas = p.shas.mapNotNull(::resolveSha)
                val files = p.files.mapNotNull(::resolvePath)
                // Counts raw citations before resolving, and kept ones before repeats are merged,
                // so only unresolved ones count as discarded. For example, 3 cited with 1
                // resolving gives discarded = 2 and the note "2 commits or files".
                val cited = p.shas.size + p.files.size
                val kept = shas.size + files.size
                // Only a point that cited something and kept nothing is dropped. A point with no
                // citations passes through.
                if (cited > 0 && kept == 0) {
                    notes += "\"${p.title}\" ($section) was left out: it cited no commit or file of this week."
                    null
                } else {
                    val discarded = cited - kept
                    if (discarded > 0) {
                        notes += "\"${p.title}\" ($section) cited $discarded commit${if (discarded == 1) "" else "s"} or file${if (discarded == 1) "" else "s"} this week does not have; ${if (discarded == 1) "it was" else "they were"} removed."
                    }
                    p.copy(title = p.title.trim(), why = p.why.trim(), shas = shas.distinct(), files = files.distinct())
                }
            }

        // Names must equal a commit author string exactly.
        val (committers, others) = draft.people.partition { it.name in authorsThisWeek }
        for (person in others) {
            notes += "${person.name} did not commit this week and was left out of who to ask."
        }
        val people = committers.map { WeekPerson(it.name, it.about.trim()) }

        // Uses the same normalising as resolvePath, but a path touched this week and gone now is
        // still left out.
        val (readable, unknown) = draft.readNext.partition { pathFilter(it.path.trim().trimStart('/')) }
        for (suggestion in unknown) {
            notes += "${suggestion.path} is not in the folder now, so it was left out of what to read next."
        }
        val readNext = readable
            .map { ReadNext(it.path.trim().trimStart('/'), it.why.trim()) }
            // Only the first suggestion of each file is kept.
            .distinctBy { it.path }

        // Safe only after validateDraft returned null for this draft.
        return WeekSummary(
            week = week,
            headline = draft.headline!!.trim(),
            story = draft.story!!.trim(),
            product = points("product", draft.product),
            engineering = points("engineering", draft.engineering),
            decisions = points("decisions", draft.decisions),
            concepts = points("concepts", draft.concepts),
            impact = points("impact", draft.impact),
            risks = points("risks", draft.risks),
            people = people,
            readNext = readNext,
            generatedBy = generatedBy,
            generatedAt = generatedAt,
            notes = notes,
        )
    }

    /**
     * Runs at construction, before any method can be called.
     */
    private val commitShas = commits.map { it.sha }

    /** Every path this week named, whether or not it survives to today. */
    private val touchedPaths = commits
        .flatMap { commit ->
            commit.files.flatMap { change -> listOfNotNull(change.path, change.oldPath) }
        }
        .toSet()

    /** Everyone who authored one of this week's commits. */
    private val authorsThisWeek = commits.map { it.author }.toSet()
}
