/*
 * Defines five fixed skills, each pairing an id and description with the tool names it may use and
 * a playbook of reading instructions. The private skills list fixes their order, and both public
 * functions read only that list. playbookText renders each skill as a heading "## Skill: id
 * (description)" followed by its playbook, with sections joined by blank lines in list order.
 * toolNames flattens every skill's tools into a set, collapsing the names that several skills
 * share.
 */
package app.timeline

import com.altatix.timeline.agent.ChronicleSkill

/**
 * The skills the analyst reads a week with: each names the tools it uses and a playbook.
 */
object SkillCatalog {
    /**
     * Lists git tools only; its playbook sets which commits to read first and says the diff
     * outweighs the message. trimIndent drops the blank first and last lines; the body lines
     * already start at column 0, so no indent is removed.
     */
    private val readingHistorySkill = ChronicleSkill(
                id = "reading-history",
                description = "reading a week of commits and their diffs before saying anything about them",
                tools = listOf("git_show", "git_log", "git_history"),
                playbook = """
1. The input lists every commit of the week with its files and lines. Start with the commits that changed the most, touched files many others depend on (high fan-in), added or deleted files, or whose message says why (a bug, an incident, a decision, a revert).
2. Read their diffs with `git_show` (one file at a time; several in one step). Never describe a change you did not read or that the input does not show.
3. A commit message is the author's claim. The diff is the fact. When they disagree, say what the diff does.
4. Small commits that only rename, format or bump versions are background: mention them together, if at all.
                """.trimIndent(),
            )

    /**
     * Adds read_code and search_code to git_show, and points its findings at the answer's
     * `product` field, each citing commits and files.
     */
    private val productSkill = ChronicleSkill(
                    id = "product",
                    description = "the product manager's view: what changed for the people who use it, and why it matters",
                    tools = listOf("git_show", "read_code", "search_code"),
                    playbook = """
Read the week as a product manager would:
- What can a user do now that they could not, or what behaves differently (a screen, an API, a command, a limit, an error)?
- Which feature or problem was this work for? Name it the way a user would, not by class names.
- What was deliberately left out or changed in scope (a revert, a feature flag, a TODO)?
Put these in `product`, each citing the commits and files that show it.
                    """.trimIndent(),
                )

    /**
     * The only skill listing find_references; its playbook spreads findings over the `decisions`,
     * `concepts` and `impact` fields.
     */
    private val engineeringSkill = ChronicleSkill(
                    id = "engineering",
                    description = "the engineer's view: the structure, the abstractions, the data and the decisions behind the code",
                    tools = listOf("git_show", "read_code", "find_references", "search_code"),
                    playbook = """
Read the week as a senior engineer would:
- New modules, layers, abstractions, interfaces, data models, schemas, APIs or dependencies, and how they fit what was there (`find_references` shows who uses a new piece; `read_code` shows it as it is now).
- Decisions: an approach chosen over another, a pattern introduced, a trade-off (performance, safety, simplicity). Put the why in `decisions`.
- Concepts a newcomer must learn to read this code (a domain term, a pattern, a protocol) in `concepts`, each with the file that shows it best.
- Impact: what depends on what changed, how far a change reaches (`impact`).
                    """.trimIndent(),
                )

    /**
     * The only skill listing find_tests, used to check whether a changed function is tested;
     * changes to widely used or sensitive code with no test change go to `risks`.
     */
    private val riskSkill = ChronicleSkill(
                    id = "risk-and-tests",
                    description = "what could break, and what the tests pin",
                    tools = listOf("find_tests", "git_show", "read_code"),
                    playbook = """
- Fixes and reverts say where the code was fragile: name what broke and where it was fixed.
- Changes to code many files depend on, to money, permissions, data or concurrency, with no test changed beside them, are risks: say so in `risks`, citing them. `find_tests` shows whether a changed function is tested.
                    """.trimIndent(),
                )

    /**
     * Lists only read_code; its playbook covers the headline, story, people and readNext fields,
     * with readNext limited to files that still exist.
     */
    private val onboardingSkill = ChronicleSkill(
                    id = "onboarding",
                    description = "writing for someone who joined today and has to work on this code soon",
                    tools = listOf("read_code"),
                    playbook = """
Your reader joined the team today. Help them understand the codebase deeply and warm up fast:
- `headline`: what the week was about, in under twelve words a newcomer understands.
- `story`: three to five sentences: where the code stood, what the week changed, and why it matters for working on it now.
- `people`: who to ask about what, from the week's authors only, by what they shaped.
- `readNext`: two to five files, as they are now, that teach the most about what this week built, each with why to read it. Only files that still exist.
Plain words. No praise, no filler, no guessing about people's intent beyond what commits say.
                    """.trimIndent(),
                )

    /**
     * This order is the section order in playbookText. Over these five, toolNames yields seven
     * distinct names (git_show, git_log, git_history, read_code, search_code, find_references,
     * find_tests), because git_show and read_code repeat across skills.
     */
    private val skills = listOf(readingHistorySkill, productSkill, engineeringSkill, riskSkill, onboardingSkill)

    /** All skills as text, one section per skill. */
    fun playbookText(): String = skills.joinToString("\n\n") { "## Skill: ${it.id} (${it.description})\n${it.playbook}" }

    /** The union of every skill's declared tools. */
    fun toolNames(): Set<String> = skills.flatMap { it.tools }.toSet()
}
